package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.ScanResultNonUPCFragment;

/**
 * Hosts ScanResultNonUPCFragment, which reads the SCAN_RESULT_NON_UPC_BARCODE_* extras of this
 * activity's intent. Back leaves through the fragment's interstitial ad, which finishes the screen.
 */
public class ScanBarcodeResultNonUPCActivity extends SherlockFragmentActivity {

	private static final String FRAGMENT_TAG = "SCAN_RESULT_NON_UPC_FRAGMENT";

	private ScanResultNonUPCFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			fragment = new ScanResultNonUPCFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} else {
			fragment = (ScanResultNonUPCFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	@Override
	public void onBackPressed() {
		fragment.showInterstitialAd();
	}
}

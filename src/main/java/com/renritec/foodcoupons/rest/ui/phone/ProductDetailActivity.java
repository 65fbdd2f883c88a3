package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.ProductDetailFragment;

/**
 * Hosts ProductDetailFragment, which reads the productdetail* extras of this activity's intent.
 * Back leaves through the fragment's interstitial ad, which finishes the screen.
 */
public class ProductDetailActivity extends SherlockFragmentActivity {

	private static final String FRAGMENT_TAG = "PRODUCT_DETAIL_FRAGMENT";

	private ProductDetailFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = new ProductDetailFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} else {
			fragment = (ProductDetailFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	@Override
	public void onBackPressed() {
		fragment.showInterstitialThenFinish();
	}
}

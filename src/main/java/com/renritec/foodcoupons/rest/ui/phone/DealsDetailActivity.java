package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.DealsDetailFragment;

/**
 * Hosts DealsDetailFragment, which reads the deal_* extras or the /deals/<id> link of this
 * activity's intent. Back leaves through the fragment's interstitial ad, which finishes the
 * screen; Up (handled by the fragment) goes home.
 */
public class DealsDetailActivity extends SherlockFragmentActivity {

	private static final String FRAGMENT_TAG = "DEALS_DETAIL_FRAGMENT";

	private DealsDetailFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = new DealsDetailFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} else {
			fragment = (DealsDetailFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	@Override
	public void onBackPressed() {
		fragment.showInterstitialAd();
	}
}

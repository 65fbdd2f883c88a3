package com.renritec.foodcoupons.rest.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.LocalDealsDetailFragment;

/**
 * Hosts the coupons of one local store. Back leaves through the fragment's interstitial ad, which
 * finishes the screen.
 */
public class LocalDealsDetailActivity extends SherlockFragmentActivity {

	private static final String FRAGMENT_TAG = "LOCAL_DEALS_DETAIL_FRAGMENT";

	private LocalDealsDetailFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			fragment = new LocalDealsDetailFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
		} else {
			fragment = (LocalDealsDetailFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment also sets this result in onPause, but that runs after finish, too late to
		// reach the list.
		Intent result = new Intent();
		result.putExtra("downloadMode", fragment.downloadMode);
		setResult(Activity.RESULT_OK, result);
		fragment.showInterstitialAd();
	}
}

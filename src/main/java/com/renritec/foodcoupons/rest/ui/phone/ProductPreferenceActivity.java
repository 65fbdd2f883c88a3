package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.VendorPreferenceFragment;

/**
 * Deal preferences: shows VendorPreferenceFragment and finishes with result 30 once the choices are
 * saved.
 */
public class ProductPreferenceActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new VendorPreferenceFragment()).commit();
		}
	}

	/**
	 * Called by VendorPreferenceFragment once the server has stored the choices.
	 */
	public void onPreferencesSaved() {
		setResult(30);
		finish();
	}
}

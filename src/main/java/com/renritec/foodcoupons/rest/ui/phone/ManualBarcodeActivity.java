package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.ui.ManualBarcodeFragment;

/**
 * Hosts ManualBarcodeFragment, reached from the scanner by the MIME type
 * vnd.android.cursor.item/vnd.foodcoupons.manualbarcodeactivity. The fragment handles Up.
 */
public class ManualBarcodeActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new ManualBarcodeFragment()).commit();
		}
	}
}

/*
 * Builds the store detail screen on first creation. It looks up the tapped store's row in the
 * store location table and copies its address fields and phone onto the activity's own intent.
 * Only then does it add the detail fragment as the whole content view.
 */
package com.renritec.foodcoupons.rest.ui.phone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.rest.data.provider.StoreLocationTable;
import com.renritec.foodcoupons.rest.ui.StoreLocationDetailFragment;

/**
 * Hosts StoreLocationDetailFragment, reached from a local offer by the MIME type
 * vnd.android.cursor.item/vnd.foodcoupons.store_location_activity with store_id, store_name and
 * store_icon. The address and phone of that store come from the store locations the local offers
 * request stored, and are handed on as the extras the fragment reads.
 */
public class StoreLocationActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A restored instance already has its fragment back from the fragment manager, so adding
		// it again would stack a second copy.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// A null projection returns every column, and the id is bound as a selection argument
			// rather than joined into the SQL.
			Cursor cursor = getContentResolver().query(StoreLocationTable.CONTENT_URI, null,
					StoreLocationTable.STORE_ID + "=?", new String[] { intent.getStringExtra("store_id") }, null);
			if (cursor != null) {
				// Only the first matching row is used. With no row no store extras are added, but
				// the fragment is still shown.
				if (cursor.moveToFirst()) {
					intent.putExtra("store_address", cursor.getString(cursor.getColumnIndex(StoreLocationTable.ADDRESS)));
					intent.putExtra("store_city", cursor.getString(cursor.getColumnIndex(StoreLocationTable.CITY)));
					intent.putExtra("store_state", cursor.getString(cursor.getColumnIndex(StoreLocationTable.STATE)));
					intent.putExtra("store_zip_code", cursor.getString(cursor.getColumnIndex(StoreLocationTable.ZIP_CODE)));
					intent.putExtra("store_phone_no", cursor.getString(cursor.getColumnIndex(StoreLocationTable.PHONE)));
				}
				cursor.close();
			}
			// This runs after the extras are put, so the fragment finds them on the intent.
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new StoreLocationDetailFragment()).commit();
		}
	}
}

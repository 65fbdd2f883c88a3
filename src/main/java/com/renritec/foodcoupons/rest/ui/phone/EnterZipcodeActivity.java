package com.renritec.foodcoupons.rest.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.util.ToastUtils;

/**
 * The zip code entry. The zip is saved as the preference user_entered_zip and handed back with
 * result 22; leaving with Back hands back an empty zip.
 */
public class EnterZipcodeActivity extends SherlockActivity {

	public static final int RESULT_ZIP_CODE_ENTERED = 22;

	private EditText zipcodeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_zipcode);
		zipcodeEdit = (EditText) findViewById(R.id.EditText_zipcode);
		zipcodeEdit.setText(AppPreferences.getPreferences(this).getString("user_entered_zip", ""));
		findViewById(R.id.Button_zipcode_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String zip = zipcodeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(zip)) {
					ToastUtils.showToast(R.string.dialog_no_zipcode_set, EnterZipcodeActivity.this, false);
					return;
				}
				AppPreferences.getPreferences(EnterZipcodeActivity.this).edit().putString("user_entered_zip", zip).commit();
				finishWithZip(zip);
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishWithZip("");
	}

	private void finishWithZip(String zip) {
		setResult(RESULT_ZIP_CODE_ENTERED, new Intent().putExtra("user_entered_zip", zip));
		finish();
	}
}

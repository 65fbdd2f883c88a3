package com.renritec.foodcoupons.rest.ui.phone;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.ToastUtils;

/**
 * Form for a new e-mail address. It is sent to the server, and once the server has it, it is stored
 * as the verified address the More screen shows.
 */
public class ChangeEmailActivity extends SherlockFragmentActivity implements View.OnClickListener,
		RequestListener {

	private EditText emailEdit;
	private RequestManager requestManager;
	private Handler handler;
	private int requestId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_email);
		emailEdit = (EditText) findViewById(R.id.editText_change_email);
		((Button) findViewById(R.id.button_change_email)).setOnClickListener(this);
		handler = new Handler();
		requestManager = RequestManager.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		String email = emailEdit.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			return;
		}
		Bundle params = new Bundle();
		params.putString("change_email", email);
		HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, this);
		requestManager.addListener(this);
		requestId = requestManager.requestEmailChange(params);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		if (requestId != this.requestId) {
			return;
		}
		requestManager.removeListener(this);
		HandlerUtils.dismissProgress(handler);
		if (resultCode == 0 && "Success".equalsIgnoreCase(payload.getString("response_status"))) {
			AppPreferences.getPreferences(this).edit()
					.putString("JANRAIN_VERIFIED_EMAIL", emailEdit.getText().toString().trim()).commit();
			finish();
		} else if (payload != null && !TextUtils.isEmpty(payload.getString("error_msg"))) {
			emailEdit.setError(payload.getString("error_msg"));
		} else {
			ToastUtils.showToast(R.string.toast_response_error, this, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestManager.removeListener(this);
	}
}

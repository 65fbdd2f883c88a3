package com.renritec.foodcoupons.rest.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.ShoppingAlertCategoryFragment;
import com.renritec.foodcoupons.rest.util.AlertJson;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.renritec.foodcoupons.rest.util.ToastUtils;

/**
 * The new shopping alert form, prefilled from the extras (keyword and price are typed when
 * empty). Started with the pick-category extra, it hosts ShoppingAlertCategoryFragment instead,
 * which returns result 24 with the chosen category.
 */
public class CreateAlertActivity extends SherlockFragmentActivity implements RequestListener {
	private static final String EXTRA = "com.renritec.foodcoupons.rest.ui.";
	private static final String EXTRA_PICK_CATEGORY = EXTRA + "pickcategory";

	private Handler uiHandler;
	private RequestManager requestManager;
	private int pendingRequestId = -1;
	private String categoryId;
	private EditText keywordText;
	private EditText priceText;
	private TextView categoryText;
	private CheckBox emailCheck;
	private CheckBox pushCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra(EXTRA_PICK_CATEGORY, false)) {
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new ShoppingAlertCategoryFragment()).commit();
			}
			return;
		}
		setContentView(R.layout.activity_create_alert);
		uiHandler = new Handler();
		requestManager = RequestManager.getInstance(this);

		keywordText = (EditText) findViewById(R.id.editText_alert_keyword);
		priceText = (EditText) findViewById(R.id.editText_alert_price);
		categoryText = (TextView) findViewById(R.id.textView_alert_category);
		emailCheck = (CheckBox) findViewById(R.id.checkBox_alert_email);
		pushCheck = (CheckBox) findViewById(R.id.checkBox_alert_push);
		if (savedInstanceState == null) {
			keywordText.setText(getIntent().getStringExtra(EXTRA + "keyword"));
			priceText.setText(getIntent().getStringExtra(EXTRA + "targetprice"));
			categoryId = getIntent().getStringExtra(EXTRA + "categoryid");
		} else {
			categoryId = savedInstanceState.getString(EXTRA + "categoryid");
		}
		if (!TextUtils.isEmpty(categoryId)) {
			categoryText.setText(CategoryIndexes.getCategoryName(this, categoryId));
		}

		categoryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateAlertActivity.this, CreateAlertActivity.class);
				intent.putExtra(EXTRA_PICK_CATEGORY, true);
				startActivityForResult(intent, 24);
			}
		});
		findViewById(R.id.button_alert_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlert();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA + "categoryid", categoryId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 24) {
			categoryId = data.getStringExtra("alert_category_id");
			categoryText.setText(data.getStringExtra("alert_category_name"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (requestManager != null) {
			requestManager.removeListener(this);
		}
	}

	/**
	 * Keyword and price are required: AlertJson writes the price as a bare number.
	 */
	private void saveAlert() {
		String keyword = keywordText.getText().toString().trim();
		String price = priceText.getText().toString().trim();
		if (TextUtils.isEmpty(keyword)) {
			ToastUtils.showToast(R.string.alert_enter_keyword, this, true);
			return;
		}
		if (TextUtils.isEmpty(price)) {
			ToastUtils.showToast(R.string.alert_enter_price, this, true);
			return;
		}
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastUtils.showToast(R.string.network_not_available_msg, this, true);
			return;
		}
		Intent intent = getIntent();
		Bundle alert = new Bundle();
		alert.putString("keyword", keyword);
		alert.putString("price", price);
		alert.putString("alertType", intent.getStringExtra(EXTRA + "alerttype"));
		alert.putString("manuPartNumber", intent.getStringExtra(EXTRA + "manupartnum"));
		alert.putString("upc", intent.getStringExtra(EXTRA + "upc"));
		alert.putString("imageURL", intent.getStringExtra(EXTRA + "imageurl"));
		// AlertJson writes the category id unquoted; without one it writes null.
		if (!TextUtils.isEmpty(categoryId)) {
			alert.putString("category", categoryId);
		}
		alert.putString("emailOn", emailCheck.isChecked() ? "1" : "0");
		alert.putString("pushOn", pushCheck.isChecked() ? "1" : "0");
		alert.putString("localDealsOn", "0");

		Bundle requestParams = new Bundle();
		requestParams.putByte("alertworkermode", (byte) 1);
		requestParams.putString("alertworkerjsondata", AlertJson.toJson(new Bundle[] { alert }));
		HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler, this);
		requestManager.addListener(this);
		pendingRequestId = requestManager.requestAlert(requestParams);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		if (requestId != pendingRequestId) {
			return;
		}
		requestManager.removeListener(this);
		pendingRequestId = -1;
		HandlerUtils.dismissProgress(uiHandler);
		if ((resultCode != -1) && "Success".equalsIgnoreCase(payload.getString("response_status"))) {
			ToastUtils.showToast(R.string.alert_saved, this, false);
			finish();
		} else {
			ToastUtils.showToast(R.string.toast_response_error, this, true);
		}
	}
}

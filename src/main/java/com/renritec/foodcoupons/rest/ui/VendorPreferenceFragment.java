package com.renritec.foodcoupons.rest.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.CategoryTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.ToastUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The deal preference choices: product categories (from CategoryTable), vendors (a string-array)
 * and e-mail-only notifications. The saved choices are loaded from the server and saved there; once
 * saved, the host ProductPreferenceActivity is told.
 */
public class VendorPreferenceFragment extends SherlockFragment implements View.OnClickListener,
		RequestListener {

	/**
	 * Set when the choices are saved with e-mail-only notifications. AlertJson reads it for the next
	 * alert and resets it.
	 */
	public static boolean emailOnly = false;

	private LinearLayout categoriesLayout, vendorsLayout;
	private CheckBox emailOnlyCheck;

	private RequestManager requestManager;
	private Handler handler;
	private SharedPreferences prefs;

	private int categoryRequestId = -1, loadRequestId = -1, saveRequestId = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vendor_preference, container, false);
		categoriesLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_categories);
		vendorsLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_vendors);
		emailOnlyCheck = (CheckBox) rootView.findViewById(R.id.checkBox_email_only);
		((Button) rootView.findViewById(R.id.button_save_preferences)).setOnClickListener(this);

		String[] vendorNames = getResources().getStringArray(R.array.vendor_preference_names);
		String[] vendorIds = getResources().getStringArray(R.array.vendor_preference_ids);
		for (int i = 0; i < vendorNames.length; i++) {
			addChoice(vendorsLayout, vendorIds[i], vendorNames[i]);
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		handler = new Handler();
		prefs = AppPreferences.getPreferences(getActivity());
		requestManager = RequestManager.getInstance(getActivity());
		requestManager.addListener(this);

		// The categories come from the category sync; it is run here if it has not run yet.
		if (prefs.getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false)) {
			showCategories();
		} else {
			categoryRequestId = requestManager.requestCategories(new Bundle());
		}

		HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getActivity());
		Bundle params = new Bundle();
		params.putByte("expresspreferencesworkermode", (byte) 2);
		loadRequestId = requestManager.requestExpressPreferences(params);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (requestManager != null) {
			requestManager.removeListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		emailOnly = emailOnlyCheck.isChecked();

		Bundle params = new Bundle();
		params.putByte("expresspreferencesworkermode", (byte) 1);
		params.putString("categories", checkedIds(categoriesLayout));
		params.putString("vendors", checkedIds(vendorsLayout));
		params.putString("emailOn", emailOnly ? "1" : "0");
		params.putString("pushOn", emailOnly ? "0" : "1");

		HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getActivity());
		saveRequestId = requestManager.requestExpressPreferences(params);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		boolean success = resultCode == 0 && payload != null
				&& "Success".equalsIgnoreCase(payload.getString("response_status"));
		if (requestId == categoryRequestId) {
			showCategories();
			applySelections();
		} else if (requestId == loadRequestId) {
			HandlerUtils.dismissProgress(handler);
			if (success) {
				storeSelections(payload.getString("categories"), payload.getString("vendors"),
						payload.getString("emailOn"));
			}
			applySelections();
		} else if (requestId == saveRequestId) {
			HandlerUtils.dismissProgress(handler);
			if (success) {
				storeSelections(checkedIds(categoriesLayout), checkedIds(vendorsLayout),
						emailOnly ? "1" : "0");
				prefs.edit().putBoolean("PRODUCT_PREFERENCE_SHOWN", true).commit();
				((ProductPreferenceActivity) getActivity()).onPreferencesSaved();
			} else {
				ToastUtils.showToast(R.string.toast_response_error, getActivity(), true);
			}
		}
	}

	private void storeSelections(String categories, String vendors, String emailOn) {
		prefs.edit().putString("PRODUCT_IDS_SELECTED", categories)
				.putString("VENDOR_IDS_SELECTED", vendors)
				.putString("EMAIL_SELECTED", emailOn).commit();
	}

	private void showCategories() {
		categoriesLayout.removeAllViews();
		// Column 1 is the category id and column 2 its name.
		Cursor cursor = getActivity().getContentResolver().query(CategoryTable.CONTENT_URI, null,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				addChoice(categoriesLayout, cursor.getString(1), cursor.getString(2));
			}
			cursor.close();
		}
	}

	private void addChoice(LinearLayout layout, String id, String name) {
		CheckBox choice = new CheckBox(getActivity());
		choice.setTag(id);
		choice.setText(name);
		layout.addView(choice);
	}

	/**
	 * Checks the choices stored in the preferences.
	 */
	private void applySelections() {
		check(categoriesLayout, prefs.getString("PRODUCT_IDS_SELECTED", ""));
		check(vendorsLayout, prefs.getString("VENDOR_IDS_SELECTED", ""));
		emailOnlyCheck.setChecked("1".equals(prefs.getString("EMAIL_SELECTED", "")));
	}

	private static void check(LinearLayout layout, String ids) {
		List<String> selected = Arrays.asList(TextUtils.isEmpty(ids) ? new String[0] : ids.split(","));
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox choice = (CheckBox) layout.getChildAt(i);
			choice.setChecked(selected.contains(choice.getTag()));
		}
	}

	private static String checkedIds(LinearLayout layout) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < layout.getChildCount(); i++) {
			CheckBox choice = (CheckBox) layout.getChildAt(i);
			if (choice.isChecked()) {
				ids.append(ids.length() > 0 ? "," : "").append(choice.getTag());
			}
		}
		return ids.toString();
	}
}

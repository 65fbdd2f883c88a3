/*
 * Shows one store's name, icon, address, city/state/zip and phone number, with a tappable map
 * image. The store fields are read from the host activity's intent extras on first creation and
 * from the saved-state bundle after that; onSaveInstanceState writes them under the same keys.
 * onCreateView finds the views, and onResume fills them from the fields. openMap builds an address
 * query and sends it to an external geo: handler or, when none exists, to StoreOnMapActivity;
 * without a network it shows a dialog instead.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StoreLocationDetailFragment extends SherlockFragment {

	private ViewGroup rootView;

	/**
	 * Created in onCreate, which runs before onCreateView and onResume, so it is set before the
	 * icon is displayed.
	 */
	private BitmapManager imageLoader;

	private TextView addressTextView;

	private TextView cityStateZipCodeTextView;

	private TextView phoneNumberTextView;

	private TextView mapLabelTextView;

	private ImageView mapImageView;

	private TextView storeNameTextView;

	private ImageView storeIcon;

	private ImageView belowPhoneNumberIcon;

	private String storeId;

	private String storeName;

	private String storeAddress;

	private String storeCity;

	private String storeState;

	private String storeZipCode;

	private String storePhoneNo;

	private String storeIconURL;

	/**
	 * Both error strings are loaded from resources just before the no-network dialog is built.
	 */
	private String networkErrorMessage;

	private String networkErrorTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this onOptionsItemSelected, and so the Up button, is never reached.
		setHasOptionsMenu(true);
		// With a null parent the XML root's layout params are not applied, which is why
		// MATCH_PARENT params are set on the next statement.
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_store_location_detail, null);

		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		addressTextView = (TextView) rootView
				.findViewById(R.id.textview_address);
		cityStateZipCodeTextView = (TextView) rootView
				.findViewById(R.id.textView_city_state_zipcode);
		phoneNumberTextView = (TextView) rootView
				.findViewById(R.id.textView_phone_number);
		mapLabelTextView = (TextView) rootView
				.findViewById(R.id.textView_map_label);
		mapImageView = (ImageView) rootView.findViewById(R.id.imageView_map);
		belowPhoneNumberIcon = (ImageView) rootView
				.findViewById(R.id.imageView_below_phone_number);
		storeNameTextView = (TextView) rootView
				.findViewById(R.id.textview_local_store_name);
		storeIcon = (ImageView) rootView
				.findViewById(R.id.imageView_local_store_icon);

		// On tablets the map label, image and icon are GONE, so the click listener below can never
		// fire there.
		if (DeviceUtils.isTablet()) {

			mapLabelTextView.setVisibility(View.GONE);
			mapImageView.setVisibility(View.GONE);
			belowPhoneNumberIcon.setVisibility(View.GONE);

		} else {
			mapLabelTextView.setVisibility(View.VISIBLE);
			mapImageView.setVisibility(View.VISIBLE);
			belowPhoneNumberIcon.setVisibility(View.VISIBLE);
		}

		// Map
		mapImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMap();
			}
		});

		// Return the root view
		return rootView;

	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Up button: return to the home tab.
			intent = new Intent(getActivity(), HomeTabActivity.class);
			// CLEAR_TOP finishes any activities above an existing HomeTabActivity in the task
			// instead of stacking a new copy on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

		// The superclass result is returned even after the Up button has been handled.
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means first creation, so the values come from the host activity's intent;
		// afterward they come from the keys saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			this.storeId = getSherlockActivity().getIntent().getStringExtra(
					"store_id");
			this.storeName = getSherlockActivity().getIntent()
					.getStringExtra("store_name");
			this.storeAddress = getSherlockActivity().getIntent()
					.getStringExtra("store_address");
			this.storeCity = getSherlockActivity().getIntent().getStringExtra(
					"store_city");
			this.storeState = getSherlockActivity().getIntent().getStringExtra(
					"store_state");
			this.storeZipCode = getSherlockActivity().getIntent()
					.getStringExtra("store_zip_code");
			this.storePhoneNo = getSherlockActivity().getIntent()
					.getStringExtra("store_phone_no");
			this.storeIconURL = getSherlockActivity().getIntent()
					.getStringExtra("store_icon");
		} else {
			this.storeId = savedInstanceState.getString("store_id");
			this.storeName = savedInstanceState.getString("store_name");
			this.storeAddress = savedInstanceState.getString("store_address");
			this.storeCity = savedInstanceState.getString("store_city");
			this.storeState = savedInstanceState.getString("store_state");
			this.storeZipCode = savedInstanceState.getString("store_zip_code");
			this.storePhoneNo = savedInstanceState.getString("store_phone_no");
			this.storeIconURL = savedInstanceState.getString("store_icon");
		}

		// Create Image Loader
		imageLoader = new BitmapManager(getActivity());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// rootView is null when the view was never created, so the unbind is skipped.
		if (rootView != null) {

			View rootViewV;

			rootViewV = rootView.findViewById(R.id.root_view_store_location_detail);

			DeviceUtils.unbindDrawables(rootViewV);

			System.gc();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Populates the store details.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Store icon
		imageLoader.display(this.storeIconURL, storeIcon, this.getResources()
				.getInteger(R.integer.image_width_offerlist), this
				.getResources().getInteger(R.integer.image_height_offerlist));

		// Store name
		if (!TextUtils.isEmpty(this.storeName)) {
			storeNameTextView.setText(this.storeName);
		}

		// Address
		if (!TextUtils.isEmpty(this.storeAddress)) {
			addressTextView.setText(this.storeAddress);
		}

		// Phone number
		if (!TextUtils.isEmpty(this.storePhoneNo)) {
			phoneNumberTextView.setText(this.storePhoneNo);
		}

		// City, state, zip
		StringBuilder cityStateZip = new StringBuilder();
		if (!TextUtils.isEmpty(this.storeCity)) {
			cityStateZip.append(this.storeCity);
			cityStateZip.append(", ");
		}
		if (!TextUtils.isEmpty(this.storeState)) {
			cityStateZip.append(this.storeState);
			cityStateZip.append(", ");
		}
		if (!TextUtils.isEmpty(this.storeZipCode)) {
			cityStateZip.append(this.storeZipCode);
		} else if (cityStateZip.length() > 0) {
			// Without a zip the last ", " is dropped.
			cityStateZip.setLength(cityStateZip.length() - 2);
		}
		if (!TextUtils.isEmpty(cityStateZip.toString())) {
			cityStateZipCodeTextView.setText(cityStateZip.toString());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate, or restored fragments show empty
		// fields.
		outState.putString("store_id", this.storeId);
		outState.putString("store_name", this.storeName);
		outState.putString("store_address", this.storeAddress);
		outState.putString("store_city", this.storeCity);
		outState.putString("store_state", this.storeState);
		outState.putString("store_zip_code", this.storeZipCode);
		outState.putString("store_phone_no", this.storePhoneNo);
		outState.putString("store_icon", this.storeIconURL);
		super.onSaveInstanceState(outState);
	}

	public final void openMap() {

		// The network is checked first; without it no intent is started.
		if (NetworkUtils.isNetworkAvailable(getActivity())) {

			// Unlike the on-screen text, this address keeps a trailing ", " when the zip is
			// missing. For example, 1 Main St, Austin and TX give "1 Main St, Austin, TX, ".
			StringBuilder address = new StringBuilder();

			// Address
			if (!TextUtils.isEmpty(this.storeAddress)) {
				address.append(this.storeAddress).append(", ");
			}

			// City
			if (!TextUtils.isEmpty(this.storeCity)) {
				address.append(this.storeCity).append(", ");
			}

			// State
			if (!TextUtils.isEmpty(this.storeState)) {
				address.append(this.storeState).append(", ");
			}

			// Zip
			if (!TextUtils.isEmpty(this.storeZipCode)) {
				address.append(this.storeZipCode);
			}

			// If encoding throws, the unencoded address is used in the URI.
			String encodedAddress = address.toString();
			try {
				encodedAddress = URLEncoder.encode(address.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				AppLog.error("StoreLocationDetailFragment",
						"URLEncoder.encode()", e);
			}

			Context context = getActivity();
			// A geo URI with coordinates 0,0 and a q parameter asks the map app to search for the
			// address text.
			String uriString = "geo:0,0?q=" + encodedAddress;
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			PackageManager packageManager = context.getPackageManager();
			// When no activity resolves the geo intent, it is replaced by an explicit intent for
			// StoreOnMapActivity; the extras below are put on whichever intent is used.
			if (packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
				// Use in app map to show the location.
				i = new Intent(context, StoreOnMapActivity.class);
			}

			i.putExtra(StoreOnMapActivity.EXTRA_ADDRESS, this.storeAddress);
			i.putExtra(StoreOnMapActivity.EXTRA_CITY, this.storeCity);
			i.putExtra(StoreOnMapActivity.EXTRA_STATE, this.storeState);
			i.putExtra(StoreOnMapActivity.EXTRA_ZIP_CODE, this.storeZipCode);
			startActivity(i);

		} else {
			// network not available

			networkErrorMessage = getResources().getString(
					R.string.network_not_available_msg);
			networkErrorTitle = getResources().getString(
					R.string.network_not_available_title);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());

			// Consume search key presses.
			alertDialogBuilder
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Only the first press of the search key is consumed; repeats and all
						// other keys fall through to the default handling.
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {

								return true;
							}
							return false;
						}
					});

			// The dialog is not cancelable, so only the OK button closes it.
			alertDialogBuilder
					.setIcon(R.drawable.icon)
					.setTitle(networkErrorTitle)
					.setMessage(networkErrorMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
			alertDialogBuilder.show();

		}

	}

}

/*
 * Lets the user type a 12 or 13 digit barcode and opens the product detail screen for it, for
 * devices that use manual entry instead of camera scanning. The keyboard search action and the
 * search icon container share the same check. They reject input by length first and then by
 * DeviceUtils.isValidUpc, and a valid code is passed to ProductDetailActivity as intent extras. A
 * failed check stores a title and message in fields and then calls showErrorDialog, which reads
 * them, so they must be set before each call.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.util.DeviceUtils;

public class ManualBarcodeFragment extends SherlockFragment {

	/**
	 * Written by the input handlers right before showErrorDialog reads them.
	 */
	String dialogTitle , dialogMessage;

	/**
	 * Kept so that onDestroy can find the inner root view and release its drawables.
	 */
	private ViewGroup rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		ViewGroup localRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_manual_barcode_screen, null);
		localRootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = localRootView;

		Resources res=getResources();
		DeviceUtils.setActionBarTitle(
				res
						.getString(R.string.manual_barcode_screen_title),
				getSherlockActivity());		

		final EditText searchText = (EditText) localRootView
				.findViewById(R.id.editText_search_text);
		searchText.setHint(res.getString(
				R.string.hint_text_manual_scan_barcode));

		// Restricts the soft keyboard to digits, although pasted or hardware input still goes
		// through the length and UPC checks.
		searchText.setInputType(InputType.TYPE_CLASS_NUMBER); // only numbers to
																// enter

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only the keyboard's search action is handled and consumed; any other action
				// returns false so the default behaviour runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String searchTerm = searchText.getText().toString().trim();					
					DeviceUtils.hideKeyboard(getActivity(), searchText);
					Resources res = getResources();					

					// Accepts only 12 or 13 characters after trimming. For example, "012345678905"
					// (12) proceeds to isValidUpc, while 11 or 14 characters go straight to the
					// length error.
					if (searchTerm != null && searchTerm.length() > 11
							&& searchTerm.length() < 14) {

						// validate the UPC
						if (DeviceUtils
								.isValidUpc(searchTerm)) { 

							// The detail screen gets the code text and a type value that marks it
							// as a barcode lookup.
							Intent barcodeScreenIntent = new Intent(
									getActivity(),
									ProductDetailActivity.class);
							barcodeScreenIntent.putExtra(
									"productdetailtext",
									searchTerm);							
							barcodeScreenIntent
									.putExtra(
											"productdetailtype",
											"productdetailbarcode");
							startActivity(barcodeScreenIntent);

						} else {

							dialogTitle = res
									.getString(R.string.invalid_upc_title);
							dialogMessage = res
									.getString(R.string.invalid_barcode_msg);

							showErrorDialog();
						}
					} else {
						// A length failure uses the invalid-barcode title with the invalid-UPC
						// message, the reverse pairing of the checksum branch above.
						dialogTitle = res
								.getString(R.string.invalid_barcode_title);
						dialogMessage = res
								.getString(R.string.invalid_upc_msg);

						showErrorDialog();
					}

					return true;
				}

				return false;
			}
		});

		LinearLayout searchIcContainer = (LinearLayout) localRootView
				.findViewById(R.id.search_ic_container);
		// The search icon repeats the same length and UPC checks as the keyboard action, so both
		// paths must be changed together.
		searchIcContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String searchTerm = searchText.getText().toString().trim();	
				DeviceUtils.hideKeyboard(getActivity(), searchText);
				Resources res = getResources();
				if (searchTerm != null && searchTerm.length() > 11
						&& searchTerm.length() < 14) {

					// validate the UPC
					if (DeviceUtils
							.isValidUpc(searchTerm)) { 

						Intent barcodeScreenIntent = new Intent(
								getActivity(),
								ProductDetailActivity.class);
						barcodeScreenIntent.putExtra(
								"productdetailtext",
								searchTerm);						
						barcodeScreenIntent
								.putExtra(
										"productdetailtype",
										"productdetailbarcode");
						startActivity(barcodeScreenIntent);

					} else {
						dialogTitle = res
								.getString(R.string.invalid_upc_title);
						dialogMessage = res
								.getString(R.string.invalid_barcode_msg);

						showErrorDialog();
					}
				} else {
					dialogTitle = res
							.getString(R.string.invalid_barcode_title);
					dialogMessage = res
							.getString(R.string.invalid_upc_msg);

					showErrorDialog();
				}

			}
		});
		DeviceUtils.hideKeyboard(getActivity(), searchText);

		return localRootView;
	}

	/**
	 * 
	 * This method is used to show Error dialog
	 */
	void showErrorDialog() {
		// Builds a dismissible alert from the current dialogTitle and dialogMessage. The key
		// listener consumes a first search-key press while the dialog is open.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true; // Capture
				} else {
					return false; // Propagate
				}
			}
		});

		builder.setIcon(R.drawable.icon).setTitle(dialogTitle)
				.setMessage(dialogMessage).setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Home reopens HomeTabActivity with CLEAR_TOP, which clears any activities stacked above
		// an existing instance.
		case android.R.id.home:
			Intent dealsintent = new Intent(getActivity(),
					HomeTabActivity.class);
			dealsintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dealsintent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// rootView is null when no view was ever created, so the cleanup is skipped then.
		if (rootView != null) {
			View localRootView = rootView
					.findViewById(R.id.root_view_manual_barcode_screen);
			DeviceUtils.unbindDrawables(localRootView);
			System.gc();
		}

	}

	@Override	
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}

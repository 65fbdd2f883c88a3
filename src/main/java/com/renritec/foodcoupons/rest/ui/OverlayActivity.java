/*
 * Shows a full-screen overlay, closes it on a tap or on back, and records in default preferences
 * that it has been seen. When launched from the More screen (an intent extra), it also shows a
 * non-cancelable congratulations dialog on each resume until OK is pressed. The launch flag and
 * the OK state are saved in the instance state, so a recreated activity neither shows the dialog
 * again nor loses its origin. Closing returns result 30 to a More-screen caller, and otherwise
 * starts HomeTabActivity.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.R;

public class OverlayActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	private Button transparentButton;
	private boolean fromMoreScreen = false; // Whether this activity is
											// launched from More screen.
	private final String fromMoreKey = "SAVE_KEY_NAME_IS_FROM_MORE";

	private final String okClickedKey = "SAVE_KEY_NAME_IS_OK_CLICKED";
	/**
	 * Set only by the dialog's OK button; once true, onResume stops showing the dialog.
	 */
	boolean okClicked = false;

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_overlay);
		transparentButton = (Button) findViewById(R.id.transparent_button_overlay);
		transparentButton.setOnClickListener(this);
		// A recreated activity takes both flags from the saved bundle; only a first launch reads
		// the intent extra and starts with okClicked false.
		if (savedInstanceState != null) {
			fromMoreScreen = savedInstanceState.getBoolean(fromMoreKey);
			okClicked = savedInstanceState.getBoolean(okClickedKey);
		} else {
			// It comes from intent for only first time it appears.
			fromMoreScreen = getIntent().getBooleanExtra(
					"KEY_NAME_IS_FROM_MORE_SCREEN", false);
			okClicked = false;
		}

		// Remember that the overlay screen has been viewed.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Written on every create, including recreation; commit writes synchronously.
		preferences.edit()
				.putBoolean("viewed_overlay_screen", true)
				.commit();

	}

	@Override
	protected void onResume() {

		super.onResume();
		if (fromMoreScreen && !okClicked) {
			// Dismisses any earlier dialog first so resuming never stacks a second one.
			dismissDialog();
			AlertDialog.Builder builder = null;
			// The themed constructor needs API 11 (Honeycomb); older versions use the default
			// theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			Resources res = getResources();
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// A first search-key press and a long menu press are consumed while the dialog
					// shows.
					if ((keyCode == KeyEvent.KEYCODE_SEARCH && event
							.getRepeatCount() == 0)
							|| (keyCode == KeyEvent.KEYCODE_MENU && event
									.isLongPress())) {
						return true; // Capture
					} else {
						return false; // Propagate
					}
				}
			});

			builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
			builder.setMessage(res
					.getString(R.string.congratulations_message));

			// Not cancelable, so only OK closes it and sets okClicked; pausing closes it without
			// setting okClicked, so it returns on the next resume.
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							okClicked = true;
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		// Closes the dialog before the activity leaves the foreground; onResume rebuilds it when
		// still needed.
		dismissDialog();
		super.onPause();
	}

	/**
	 * Dismisses the dialog if it is showing.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(fromMoreKey, fromMoreScreen);
		outState.putBoolean(okClickedKey, okClicked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		finishOverlay();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflates the layout for the new configuration and must rebind the click listener on
		// the new button.
		setContentView(R.layout.activity_overlay);
		transparentButton = (Button) findViewById(R.id.transparent_button_overlay);
		transparentButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finishOverlay();
	}

	private void finishOverlay() {
		// Both paths close the overlay. A More-screen launch reports result 30 to its caller,
		// while any other launch continues to the home tabs.
		if (fromMoreScreen) {
			// launched from more screen
			setResult(30);
			finish();
		} else {
			startActivity(new Intent(this, HomeTabActivity.class));
			finish();
		}
	}
}

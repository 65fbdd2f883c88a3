/*
 * Runs the settings and account screen as a fragment. It wires rows, two toggles and a miles field
 * to shared preferences, and also opens other screens and web pages. Account work goes through the
 * RequestManager singleton: sign-in, account delete, alert subscription, alert-status sync and
 * preference download. Each caller sets workerMode and requestId and registers this fragment as a
 * listener. onRequestFinished then picks out its own reply, unregisters, and posts successRunnable
 * or failureRunnable to the handler, and both runnables branch on workerMode. After sign-in, the
 * chain 16, then 23, then 26 ends in proceedAfterLogin, which runs the action stored in
 * pendingAction. Dialogs come from showDialog, which reads the shared errorTitle and errorMessage
 * fields, so callers set those first.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.ChangeEmailActivity;
import com.renritec.foodcoupons.rest.ui.phone.CreateAlertActivity;
import com.renritec.foodcoupons.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.foodcoupons.rest.ui.phone.HistoryActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MainApplication.TrackerName;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import signin.SignInDialog;

/**
 * Implements both listener interfaces, so this one instance takes every widget click and every
 * request result it registered for.
 */
public class MoreFragment extends SherlockFragment implements View.OnClickListener,
		RequestListener {

	/**
	 * Kept so that onDestroy can unbind drawables from the inflated layout.
	 */
	private ViewGroup rootView;

	private TextView historyText, aboutText,
			versionText, helpText, rateUsText, sendFeedbackText,
			zipcodeValueText, localDealsText, alertsText,
			dealPreferencesText, createAccountText, loginLogoutText,
			changeEmailText, emailAddressText,
			deleteAccountText, createNewAlertText,
			displayShoppingListText, shareAppText, websiteText, facebookText,
			twitterText, privacyPolicyText, termsOfUseText, informationText,
			optionsText, accountText, shoppingAlertText, shareText, legalText;

	ToggleButton soundsToggle, alertsToggle;

	EditText milesEdit;

	private RelativeLayout zipcodeLayout, changeEmailLayout;

	Handler handler;

	/**
	 * -1 means no request of ours is in flight. onRequestFinished compares incoming ids against
	 * this and ignores the rest, since other listeners share the same manager.
	 */
	int requestId = -1;

	RequestManager requestManager;

	/**
	 * This is static, so every instance shares it. It names the request in flight and both
	 * runnables dispatch on it, so it must be set before each request starts: 9 categories, 16
	 * login, 17 account delete, 18 to 21 alert modes 1 to 4, 23 alert status sync, 26 express preferences.
	 */
	static byte workerMode;

	/**
	 * Set in onRequestFinished before successRunnable is posted, and read only by that runnable;
	 * each later reply replaces it.
	 */
	Bundle responseBundle;

	/**
	 * Action the user asked for before sign-in. -1 means none. onClick sets 1 for the shopping
	 * list, 2 for create account, 4 for a new alert, 5 for login and 6 for change email. It
	 * survives recreation through onSaveInstanceState and onCreate.
	 */
	private byte pendingAction = -1;

	SharedPreferences prefs;

	/**
	 * Inputs for showDialog(1). showDialog clears errorTitle after each show, so every caller sets
	 * both values again right before calling it.
	 */
	String errorMessage, errorTitle;

	/**
	 * Alert modes for setAlertMode. Each value goes into the request as its mode byte, and the
	 * toggle uses only 1 and 2.
	 */
	private final int subscribeAlertsMode = 1;

	private final int unsubscribeAlertsMode = 2;

	private final int subscribeNewsletterMode = 3;

	private final int unsubscribeNewsletterMode = 4;

	/**
	 * Bundle key under which pendingAction is saved and restored.
	 */
	private final String authForKey = "JAINRAIN_AUTH_FOR";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created on the thread that runs onCreate. Runnables posted to it from onRequestFinished
		// therefore run on that thread and may touch the views.
		handler = new Handler();

		requestManager = RequestManager.getInstance(getActivity());

		/*
		 * If we are restoring, restore.
		 */
		if (savedInstanceState != null) {
			// Restores the action tapped before recreation, so a sign-in that finishes later still
			// knows what to run.
			pendingAction = savedInstanceState.getByte(authForKey);
		}
		prefs = AppPreferences.getPreferences(getActivity().getApplicationContext());
	}

	/**
	 * Inflates the layout, looks up every widget, makes this fragment the click listener for each
	 * of them, and sets the miles field's Done handling. It ends by drawing the logged-in or
	 * logged-out state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* Show Action Bar Menu Items */
		setHasOptionsMenu(true);

		/*
		 * Initialize Fragment Root View
		 */
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more_screen,
				null);

		// The layout is inflated without a parent, so fill-parent params are set here by hand.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		/*
		 * Set Action bar title
		 */
		DeviceUtils.setActionBarTitle(getResources().getString(R.string.title_preferences),
				getSherlockActivity());

		/*
		 * Get references to Widgets
		 */
		
		historyText = (TextView) rootView.findViewById(R.id.textView_history);
		aboutText = (TextView) rootView.findViewById(R.id.textView_about);
		alertsText = (TextView) rootView.findViewById(R.id.textView_alerts);
		createAccountText = (TextView) rootView.findViewById(R.id.textView_create_account);
		createNewAlertText = (TextView) rootView
				.findViewById(R.id.textView_create_new_alert);
		deleteAccountText = (TextView) rootView.findViewById(R.id.textView_delete_account);
		displayShoppingListText = (TextView) rootView
				.findViewById(R.id.textView_display_shopping_list);
		emailAddressText = (TextView) rootView.findViewById(R.id.textView_email_address);
		facebookText = (TextView) rootView.findViewById(R.id.textView_facebook);
		helpText = (TextView) rootView.findViewById(R.id.textView_help);
		rateUsText = (TextView) rootView.findViewById(R.id.textView_rate_us);
		localDealsText = (TextView) rootView
				.findViewById(R.id.textView_local_deals);
		loginLogoutText = (TextView) rootView
				.findViewById(R.id.textView_login_logout);
		dealPreferencesText = (TextView) rootView
				.findViewById(R.id.textView_deal_preferences);
		privacyPolicyText = (TextView) rootView
				.findViewById(R.id.textView_privacy_policy);
		sendFeedbackText = (TextView) rootView
				.findViewById(R.id.textView_send_feedback);
		shareAppText = (TextView) rootView.findViewById(R.id.textView_share_app);
		termsOfUseText = (TextView) rootView.findViewById(R.id.textView_terms_of_use);
		twitterText = (TextView) rootView.findViewById(R.id.textView_twitter);
		versionText = (TextView) rootView.findViewById(R.id.textView_version_id);
		websiteText = (TextView) rootView.findViewById(R.id.textView_website);
		zipcodeValueText = (TextView) rootView.findViewById(R.id.textView_zipcode_value);

		/*
		 * new text bottom section
		 */
		informationText = (TextView) rootView.findViewById(R.id.textView_information);
		optionsText = (TextView) rootView.findViewById(R.id.textView_options);
		accountText = (TextView) rootView.findViewById(R.id.textView_account);
		shoppingAlertText = (TextView) rootView.findViewById(R.id.textView_shopping_alert);
		shareText = (TextView) rootView.findViewById(R.id.textView_share);
		legalText = (TextView) rootView.findViewById(R.id.textView_legal);

		/*
		 * Get ToggleButtons
		 */

		changeEmailText = (TextView) rootView.findViewById(R.id.textView_change_email);
		soundsToggle = (ToggleButton) rootView
				.findViewById(R.id.toggle_button_sounds);
		alertsToggle = (ToggleButton) rootView
				.findViewById(R.id.toggle_button_alerts);
		milesEdit = (EditText) rootView.findViewById(R.id.editText_miles);

		zipcodeLayout = (RelativeLayout) rootView
				.findViewById(R.id.relative_layout_zipcode);
		changeEmailLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_change_email);

		/*
		 * Set OnClick Listeners
		 */
		historyText.setOnClickListener(this);
		aboutText.setOnClickListener(this);
		alertsText.setOnClickListener(this);
		createAccountText.setOnClickListener(this);
		createNewAlertText.setOnClickListener(this);
		deleteAccountText.setOnClickListener(this);
		displayShoppingListText.setOnClickListener(this);
		facebookText.setOnClickListener(this);
		helpText.setOnClickListener(this);
		rateUsText.setOnClickListener(this);
		localDealsText.setOnClickListener(this);
		loginLogoutText.setOnClickListener(this);
		dealPreferencesText.setOnClickListener(this);
		privacyPolicyText.setOnClickListener(this);
		sendFeedbackText.setOnClickListener(this);
		shareAppText.setOnClickListener(this);
		termsOfUseText.setOnClickListener(this);
		twitterText.setOnClickListener(this);
		websiteText.setOnClickListener(this);
		soundsToggle.setOnClickListener(this);
		alertsToggle.setOnClickListener(this);
		zipcodeLayout.setOnClickListener(this);
		changeEmailLayout.setOnClickListener(this);
		
		// Limits the keyboard to digits. A long digit string can still overflow int, and that case
		// is handled below.
		milesEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		milesEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Other editor actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String milesText = milesEdit.getText().toString().trim();

					DeviceUtils.hideKeyboard(getActivity(), milesEdit);

					if (!TextUtils.isEmpty(milesText)) {
						// Starts at 0, so if parsing fails the value stays out of the 3 to 97
						// range and leads to the error dialog instead of a save.
						int newMiles = 0;

						try {
							newMiles = Integer.parseInt(milesText);
						} catch (Exception ex) {
							AppLog.error("MoreFragment", "onEditorAction()", ex);
						}
						// The range is inclusive and the trimmed text itself is stored. For
						// example, "5" is saved, while "2" or "120" shows dialog 15, whose OK
						// button puts the stored value back in the field.
						if (newMiles >= 3 && newMiles <= 97) {
							prefs.edit().putString("local_deals_miles", milesText).commit();
						} else {
							showDialog(15);
						}
					}
					// Done counts as handled even for empty input: the keyboard is hidden and
					// nothing is saved.
					handled = true;
				}
				return handled;
			}
		});
		// The presence of the login id preference decides the initial state. updateUiLoggedOut
		// also removes the login-related preference keys.
		if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
			updateUiLoggedIn();
		} else {
			updateUiLoggedOut();
		}

		return rootView;
	}


	/**
	 * Downloads categories on first use (workerMode 9). Both outcomes of that download go on to an
	 * alert-status sync when logged in; if categories are already present, the sync runs directly.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/*
		 * Check if category data is downloaded. If no then call server.
		 */
		if (!prefs.getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false)) {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				errorMessage = getResources().getString(R.string.network_not_available_msg);
			    errorTitle = getResources().getString(R.string.network_not_available_title);
				showDialog(1);
			} else {
				
				// The progress dialog shown here is dismissed by whichever runnable handles the
				// reply.
				HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getActivity());
				
				Bundle downloadParams = new Bundle();
				
				// Set before the request starts, because the reply is routed purely by this static
				// value.
				workerMode = 9;
				requestManager.addListener(this);
				requestId = requestManager.requestCategories(downloadParams);
			}
		}else{
			if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
				syncAlertStatus();
			}
		}
	}

	/**
	 * Unregisters from the shared manager and frees drawables held by the view tree.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reply still due goes to no fragment once this one is gone.
		requestManager.removeListener(this);

		/*
		 * frees up memory used by rootview
		 */

		if (rootView != null) {
			// Drops drawable references under the root view, then asks the VM for a collection.
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_fragment_more_screen));
			System.gc();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The listener stays registered while a progress dialog is up, so a reply can still come
		// here during pause. Without a progress dialog and with a request id set, it is removed,
		// and onResume does not add it back.
		if (!HandlerUtils.isProgressShowing() && requestId != -1) {
            requestManager.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		// Refreshes every label and value from preferences each time the fragment returns. Changes
		// made in other screens, such as the zip code or alert state, then show here.
		super.onResume();

		/*
		 * Set text to all the fields
		 */

		
		
		informationText.setText(getResources().getString(R.string.information));
		optionsText.setText(getResources().getString(R.string.options));
		accountText.setText(getResources().getString(R.string.account));
		shoppingAlertText.setText(getResources().getString(R.string.shopping_alert));
		shareText.setText(getResources().getString(R.string.share));
		legalText.setText(getResources().getString(R.string.legal));
		
		
		
		String appVersionText = getResources().getString(
				R.string.client_version);

		versionText.setText(appVersionText);

		boolean isAlertEnabled = prefs.getBoolean(
				"enable_ALERT", false);
		alertsToggle.setChecked(isAlertEnabled);

		String defaultMiles = getResources().getString(R.string.localdeals_default_miles);
		// Uses the resource default when no miles value has been stored yet.
		milesEdit.setText(prefs.getString("local_deals_miles", defaultMiles));

		/* Update zipcode */

		String zipcode = prefs.getString("user_entered_zip", "");
		// An empty stored zip code leaves the layout's own text in place.
		if (!TextUtils.isEmpty(zipcode)) {
			zipcodeValueText.setText(zipcode);
		}

		if (prefs.getBoolean("enable_sound", true)) {
			soundsToggle.setChecked(true);
		} else {
			soundsToggle.setChecked(false);
		}

		updateAlertToggle();

		/* Update miles */

		String miles = prefs.getString("local_deals_miles", "");
		if (!TextUtils.isEmpty(miles)) {
			milesEdit.setText(miles);
		}

		/* Adding color to the text in the about section */

		websiteText.setText(Html
				.fromHtml("Website:&#160<font color=#9B9B9B>(www.exampleshop.example)"));
		facebookText
				.setText(Html
						.fromHtml("Facebook:&#160<font color=#9B9B9B>(www.facebook.com/ExampleShop)"));
		twitterText
				.setText(Html
						.fromHtml("Twitter:&#160<font color=#9B9B9B>(@ExampleShop)"));

		// The email address is shown only when logged in and non-empty.
		if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
			String verifiedEmailAddress = prefs.getString("JANRAIN_VERIFIED_EMAIL", "");
			if (!TextUtils.isEmpty(verifiedEmailAddress)) {
				emailAddressText.setText(verifiedEmailAddress);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored before the super call, together with the rest of the saved state.
		outState.putByte(authForKey, pendingAction);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Mirrors the "enable_ALERT" preference onto the toggle, treating a missing value as off.
	 */
	final void updateAlertToggle() {
		if (prefs.getBoolean("enable_ALERT", false)) {
			alertsToggle.setChecked(true);
		} else {
			alertsToggle.setChecked(false);
		}
	}

	/**
	 * Dispatches on the view id. Actions that need an account set pendingAction and call
	 * handlePendingAction, which signs the user in first when needed.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_history:

			startActivity(new Intent(getSherlockActivity(),
					HistoryActivity.class));

			break;

		case R.id.textView_create_new_alert:

			// Action 4 ends in startPendingActivity, which opens the create-alert screen.
			pendingAction = 4;

			handlePendingAction();

			// Google analytics event.

			AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_create_new_alert_clicked);

			Resources res = getActivity().getResources();

			Tracker tracker = MainApplication.instance
					.getTracker(TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(
							res.getString(R.string.analytics_event_create_new_alert_clicked))
					.setAction(
							res.getString(R.string.analytics_event_create_new_alert_clicked))
					.build());

			break;

		case R.id.textView_display_shopping_list:

			// Action 1 ends in proceedAfterLogin opening the shopping alert list.
			pendingAction = 1;

			handlePendingAction();

			/* Google Analytics */

			AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_display_shopping_alert_clicked);

			res = getActivity().getResources();

			tracker = MainApplication.instance
					.getTracker(TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(
							res.getString(R.string.analytics_event_display_shopping_alert_clicked))
					.setAction(
							res.getString(R.string.analytics_event_display_shopping_alert_clicked))
					.build());

			break;

		case R.id.toggle_button_alerts:
			// The toggle has already flipped when onClick runs, so isChecked is the new state.
			// Unchecked sends an unsubscribe (workerMode 19), checked sends a subscribe
			// (workerMode 18).
			if (!alertsToggle.isChecked()) {
			    setAlertMode(unsubscribeAlertsMode);
			} else {
				setAlertMode(subscribeAlertsMode);
			}

			break;

		/* Open WebView */
		case R.id.textView_about:

			openUrl("https://www.exampleshop.example/mobile/app-about.php");

			break;

		/* Open WebView */
		case R.id.textView_help:

			openUrl("https://www.exampleshop.example/mobile/app-help.php");

			break;

		case R.id.textView_rate_us:

			AppShareUtils.rateApp(getActivity());

			break;

		case R.id.textView_send_feedback:

			AppShareUtils.initialize(getActivity());

			AppShareUtils.sendFeedback(getActivity());

			break;

		case R.id.toggle_button_sounds:

			// The sound preference simply follows the toggle's new state.
			if (soundsToggle.isChecked()) {
				prefs.edit().putBoolean("enable_sound", true).commit();
			} else {
				prefs.edit().putBoolean("enable_sound", false).commit();
			}

			break;

		case R.id.relative_layout_zipcode:
			startActivity(new Intent(getSherlockActivity(),
					EnterZipcodeActivity.class));
			break;

		case R.id.textView_create_account:

			pendingAction = 2;

			handlePendingAction();
			/* Google Analytics */

			AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_create_account_clicked);

			res = getActivity().getResources();

			tracker = MainApplication.instance
					.getTracker(TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(
							res.getString(R.string.analytics_event_create_account_clicked))
					.setAction(
							res.getString(R.string.analytics_event_create_account_clicked))
					.build());

			break;

		case R.id.textView_login_logout:

			// Logged out, this row signs in with action 5. Logged in, it shows the logout
			// confirmation, dialog 30, but only when online.
			if (prefs.getString("JANRAIN_LOGIN_ID", null) == null) {

				pendingAction = 5;

				handlePendingAction();

			} else {

				/*
				 * Show Logout dialog Only when network is available else
				 * display the network error.
				 */

				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					errorMessage = getResources().getString(R.string.network_not_available_msg);
				    errorTitle = getResources().getString(R.string.network_not_available_title);
					showDialog(1);
				} else {
					showDialog(30);
				}
			}

			/* Google Analytics */

			AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_login_logout_clicked);

			res = getActivity().getResources();

			tracker = MainApplication.instance
					.getTracker(TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory(
							res.getString(R.string.analytics_event_login_logout_clicked))
					.setAction(
							res.getString(R.string.analytics_event_login_logout_clicked))
					.build());

			break;

		case R.id.textView_deal_preferences:

			startActivity(new Intent(getActivity(),
					ProductPreferenceActivity.class));

			break;

		case R.id.relative_layout_change_email:

			// Logged in, dialog 38 confirms and then opens ChangeEmailActivity. Logged out, the
			// user signs in first with action 6.
			if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
				showDialog(38);
			} else {
				pendingAction = 6;
				handlePendingAction();
			}

			break;

		case R.id.textView_delete_account:

			// A tap while logged out does nothing, even though the row keeps its click listener.
			if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {

				/* Google Analytics */

				AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_delete_account_clicked);

				res = getActivity().getResources();

				tracker = MainApplication.instance
						.getTracker(TrackerName.APP_TRACKER);

				tracker.send(new HitBuilders.EventBuilder()
						.setCategory(
								res.getString(R.string.analytics_event_delete_account_clicked))
						.setAction(
								res.getString(R.string.analytics_event_delete_account_clicked))
						.build());

				showDialog(31);
			}

			break;

		case R.id.textView_share_app:

			AppShareUtils.initialize(getActivity());

			AppShareUtils.shareApp(getActivity());

			break;

		case R.id.textView_website:

			openUrl("https://www.exampleshop.example");

			break;

		case R.id.textView_facebook:

			openUrl("https://www.facebook.com/ExampleShop");

			break;

		case R.id.textView_twitter:

			openUrl("https://twitter.com/ExampleShop");

			break;

		case R.id.textView_privacy_policy:

			openUrl("https://www.exampleshop.example/mobile/app-privacy.php");

			break;

		case R.id.textView_terms_of_use:

			openUrl("https://www.exampleshop.example/mobile/app-terms.php");

			break;

		}
	}

	/**
	 * Sends an alert subscription request. Mode n is sent as byte n and sets workerMode to 17 + n;
	 * for example unsubscribe 2 gives 19, which the runnables use to put the toggle back on
	 * failure. Offline, the toggle is unchecked and an error dialog is shown.
	 */
	private void setAlertMode(int alertMode) {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
		    errorMessage = getResources().getString(R.string.network_not_available_msg);
		    errorTitle = getResources().getString(R.string.network_not_available_title);
			showDialog(1);
		    alertsToggle.setChecked(false);
		} else {
			HandlerUtils.showProgress(R.string.progress_bar_please_wait,
					handler, getActivity());

			Bundle params = new Bundle();

			switch (alertMode) {
			case 1:
				params.putByte("janrainworkermode",
						(byte) 1);
				workerMode = 18;
				requestManager.addListener(this);
				break;

			case 2:
				params.putByte("janrainworkermode",
						(byte) 2);
				workerMode = 19;
				requestManager.addListener(this);
				break;

			case 3:
				params.putByte("janrainworkermode",
						(byte) 3);
				workerMode = 20;
				requestManager.addListener(this);
				break;

			case 4:
				params.putByte("janrainworkermode",
						(byte) 4);
				workerMode = 21;
				requestManager.addListener(this);
				break;
			}
			requestId = requestManager.requestJanrainAlerts(params);
		}
	}

	/**
	 * Opens the given URL in a browser; PDF links are shown through a
	 * document viewer.
	 * 
	 * @param url
	 */

	private void openUrl(String url) {
		// A null url is ignored.
		if (url != null) {

			if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				url = "http://" + url;
			}

			// Matches ".pdf" anywhere in the string. The whole url is encoded as a query parameter
			// to an external document viewer.
			if (url.contains(".pdf")) {

				url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			}

			// startActivity throws when no app can handle the view intent; that exception is
			// logged here and not raised again.
			try {

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(i);

			} catch (Exception ex) {

				AppLog.error("MoreFragment", "ShowWebBrowser()", ex);
			}
		}
	}

	/**
	 * Builds and shows one AlertDialog. The title comes from errorTitle, the message is chosen by
	 * dialogId, and the buttons depend on dialogId (30, 31 and 38 get Yes/No, the others a single
	 * OK).
	 */
	final void showDialog(final int dialogId) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				// Consumes the first press of the search key and a long press of menu, so neither
				// acts while the dialog is open.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0)
						|| (keyCode == KeyEvent.KEYCODE_MENU && event
								.isLongPress())) {
					return true;
				}
				return false;
			}
		});

		/*
		 * Get the error title condition. If title is null, set default icon and
		 * title. Otherwise display specified icon and title.
		 */

		if (TextUtils.isEmpty(errorTitle)) {
			// An empty title gets the logo icon and a single-space title.
			dialogBuilder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
		} else {
			dialogBuilder.setIcon(R.drawable.icon).setTitle(errorTitle);
		}
		switch (dialogId) {
		case 1:

			// Needs a non-null errorMessage. A server connection error gets its own "unable to
			// connect" title in place of the one set above.
			if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
				errorTitle = getResources().getString(R.string.unable_to_connect_label);
				dialogBuilder.setTitle(errorTitle);
			}
			dialogBuilder.setMessage(errorMessage);
			break;

		case 30:
			dialogBuilder
			.setMessage(getActivity().getResources().getString(
					R.string.logout_user_account_message));
			break;

		case 31:
			dialogBuilder
			.setMessage(getActivity().getResources().getString(
					R.string.delete_user_account_message));
			break;
			
		case 38:
			dialogBuilder
			.setMessage(getActivity().getResources().getString(
					R.string.change_email_address));
			break;
			
		
		case 15:

			dialogBuilder
					.setMessage(getActivity().getResources().getString(
							R.string.enter_valid_local_deals_miles_text));

			break;

		}

		// All dialogs can be dismissed with back.
		dialogBuilder.setCancelable(true);

		// Logout is local only, with no request sent. It clears history, resets the login-screen
		// launch counter, and lets updateUiLoggedOut remove the stored login keys.
		if (dialogId == 30) {

			dialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							AppLog.debug("MoreFragment", "Logout pressed()");

							deleteHistoryData();

							prefs.edit().putInt("app_launch_count_login_screen", 0)
							.commit();

							updateUiLoggedOut();

							deleteHistoryData();

							dialog.dismiss();
						}
					});
			dialogBuilder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
						}
					});

		} else if (dialogId == 31) {

			// Deleting sends an account request with mode byte 2 under workerMode 17. On success,
			// successRunnable does the same local cleanup as logout.
			dialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							/*
							 * Sync the delete user data with the server
							 */

							if (!NetworkUtils.isNetworkAvailable(getActivity())) {
								errorMessage = getResources().getString(R.string.network_not_available_msg);
								errorTitle = getResources().getString(R.string.network_not_available_title);
								showDialog(1);
							} else {
								HandlerUtils.showProgress(R.string.progress_bar_please_wait,
										handler, getActivity());

								Bundle params = new Bundle();
								params.putByte("janrainworkermode",
										(byte) 2);

								workerMode = 17;
								requestManager.addListener(MoreFragment.this);
								requestId = requestManager.requestJanrainAccount(params);
							}

							dialog.dismiss();
						}
					});
			dialogBuilder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
						}
					});
		} else if (dialogId == 38) {

			dialogBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							startActivity(new Intent(getSherlockActivity(),
									ChangeEmailActivity.class));

							dialog.dismiss();
						}
					});
			dialogBuilder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {

							dialog.dismiss();
						}
					});
		} else {
			
			// Dialogs 1 and 15 get a single OK button. For 15 it restores the stored miles, or the
			// default, so the rejected entry does not stay in the field.
			dialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (dialogId == 15) {
								String defaultMiles = getResources().getString(R.string.localdeals_default_miles);
								milesEdit
										.setText(prefs.getString("local_deals_miles", defaultMiles));
							}
							dialog.dismiss();
						}
					});
		}
		dialogBuilder.show();

		// The title is already applied to the builder. Clearing it makes the next dialog fall back
		// to the default unless its caller sets a new title.
		errorTitle = null;
	}

	/**
	 * Handles only the reply whose id matches ours, then stops listening. It hands the rest of the
	 * work to the handler, so UI updates happen in the runnables.
	 */
	@Override
	public final void onRequestFinished(int requestId, int resultCode,
			Bundle results) {
		if (requestId == this.requestId) {
			responseBundle = results;

			requestManager.removeListener(this);

			this.requestId = -1;

			// -1 means failure. The error type picks the message: 2 is a parse error, 1 is a
			// connection error (which later gets its own title), and anything else, or no bundle
			// at all, is the generic response error.
			if (resultCode != -1) {
				handler.post(successRunnable);
			} else {
				if(results != null){
					int errorType = results.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);
					
					if (errorType == 2) {
						errorMessage = getResources().getString(R.string.toast_parsing_error);
					} else if (errorType == 1) {
						errorMessage = getResources().getString(R.string.toast_server_connection_error);
					} else {
						errorMessage = getResources().getString(R.string.toast_response_error);
					}
				} else {
					errorMessage = getResources().getString(R.string.toast_response_error);
				}
				
				handler.post(failureRunnable);
			}

		}

	}

	/*
	 * Success Runnable
	 */

	private final Runnable successRunnable = new Runnable() {

		@Override
		public void run() {

			HandlerUtils.dismissProgress(handler);

			// Status is compared without case. A null status or any value other than "Success" or
			// "Failure" skips both branches and reaches only the final preference write.
			String status = responseBundle.getString("response_status");

			if (status != null && status.equalsIgnoreCase("Success")) {

				// A successful account delete does the same local cleanup as the logout dialog.
				if (workerMode == 17) {
				
					/* Handle Delete Account Response */

					deleteHistoryData();

					prefs.edit().putInt("app_launch_count_login_screen", 0)
							.commit();

					updateUiLoggedOut();

					deleteHistoryData();
					
				} else if (workerMode == 23) {

					// A missing "alert_status" reads as false.
					boolean resultValue = responseBundle
							.getBoolean("alert_status");
					
					// preferencesPending is set only on the workerMode 16 path, so after that alert sync
					// a preferences download is chained here. It replaces workerMode and
					// requestId, so the 26 result is what ends the chain in proceedAfterLogin.
					if (preferencesPending) {
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
							errorMessage = getResources().getString(
									R.string.network_not_available_msg);
							errorTitle = getResources()
									.getString(
											R.string.network_not_available_title);
							showDialog(1);
						} else {
							if (!HandlerUtils.isProgressShowing())
								HandlerUtils.showProgress(
										R.string.progress_bar_downloading_deals_server,
										handler, getSherlockActivity());

							Bundle params = new Bundle();
							params.putByte("expresspreferencesworkermode",
									(byte) 2);

							workerMode = 26;
							requestManager.addListener(MoreFragment.this);
							requestId = requestManager.requestExpressPreferences(params);
						}
					}

					// Stores the server's alert state and redraws the toggle. This runs even when
					// a preferences request was just started, because that request finishes later.
					prefs.edit()
							.putBoolean("enable_ALERT", resultValue)
							.commit();
					// Need to update the alert toggle.
					updateAlertToggle();
					// Cleared here, so the next alert-status reply does not chain another
					// preferences download.
					preferencesPending = false;
				
				} else if (workerMode == 26) {

					// Copies the server's vendor, category and email-opt-in strings into the
					// selection preferences, then runs the pending action.
					String vendorIds = responseBundle.getString("vendors");
					String productIds = responseBundle.getString("categories");
					String emailSelected = responseBundle.getString("emailOn");

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("PRODUCT_IDS_SELECTED",
							productIds);
					editor.putString("VENDOR_IDS_SELECTED", vendorIds);
					editor.putString("EMAIL_SELECTED",
							emailSelected);
					editor.commit();

					proceedAfterLogin();

				} else if (workerMode == 9) {

					// After the category download, a logged-in user's alert status is synced next.
					if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {

						syncAlertStatus();

					}

				} else if (workerMode == 16) {
					// A login reply continues only when the login id preference is set by then. It
					// marks the preference download as pending, so the next alert-status reply
					// chains into workerMode 26.
					if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
						preferencesPending = true;
						syncAlertStatus();

					}
				}
			} else if (status != null && status.equalsIgnoreCase("Failure")) {
				
				// Even when alert sync fails, the stored alert value is kept and the pending
				// preferences download still starts.
				if (workerMode == 23) {
					boolean resultValue = prefs.getBoolean(
							"enable_ALERT", false);
					
					if (preferencesPending) {
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
							errorMessage = getResources().getString(
									R.string.network_not_available_msg);
							errorTitle = getResources()
									.getString(
											R.string.network_not_available_title);
							showDialog(1);
						} else {
							if (!HandlerUtils.isProgressShowing())
								HandlerUtils.showProgress(
										R.string.progress_bar_downloading_deals_server,
										handler, getSherlockActivity());

							Bundle params = new Bundle();
							params.putByte("expresspreferencesworkermode",
									(byte) 2);

							workerMode = 26;
							requestManager.addListener(MoreFragment.this);
							requestId = requestManager.requestExpressPreferences(params);
						}
					}
					prefs.edit()
							.putBoolean("enable_ALERT", resultValue)
							.commit();
					// Need to update the alert toggle.
					updateAlertToggle();
					preferencesPending = false;
					
				}else if (workerMode == 9) {

					if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {

						syncAlertStatus();

					}

				} else {
					// Any other reported failure shows the server's message. For 18 and 19 the
					// toggle goes back to where it was before the tap.
					errorTitle = getResources().getString(R.string.dialog_error_title);

					// The dialog shows the server's "error_msg" text, or the generic response message
					// when there is none. Dialog 1 needs a non-null message.
					errorMessage = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
					showDialog(1);

					if (workerMode == 18) {
						// setting toggle button to false

						alertsToggle.setChecked(false);

					} else if (workerMode == 19) {

						alertsToggle.setChecked(true);
					}
					
				}
			}
			/*
			 * When user is logged in, whenever alert is on/off/ON- or alert
			 * value received is ON- from the server
			 */

			if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {
				// Runs after every branch above. When logged in, the toggle's final state is saved
				// as the alert preference.
				prefs.edit()
						.putBoolean("enable_ALERT",
								alertsToggle.isChecked()).commit();
			}
		}
	};

	/**
	 * True only from a successful login reply (16) until the next alert-status reply (23) is
	 * handled. If that sync cannot start because the device is offline, the flag stays true.
	 */
	boolean preferencesPending = false;
	/*
	 * Failure Runnable
	 */

	private final Runnable failureRunnable = new Runnable() {

		// Handles transport or parse failures reported by onRequestFinished. A failed category
		// download still syncs alerts, and a failed alert sync keeps the stored value and still
		// chains the preferences download. Other modes show errorMessage and, for 18 and 19, reset
		// the toggle.
		@Override
		public void run() {

			HandlerUtils.dismissProgress(handler);
			
				if (workerMode == 9) {
	
					if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {

						syncAlertStatus();

					}
				}else if (workerMode == 23) {
					boolean resultValue = prefs.getBoolean(
							"enable_ALERT", false);
					
					if (preferencesPending) {
						if (!NetworkUtils.isNetworkAvailable(getActivity())) {
							errorMessage = getResources().getString(
									R.string.network_not_available_msg);
							errorTitle = getResources()
									.getString(
											R.string.network_not_available_title);
							showDialog(1);
						} else {
							if (!HandlerUtils.isProgressShowing())
								HandlerUtils.showProgress(
										R.string.progress_bar_downloading_deals_server,
										handler, getSherlockActivity());

							Bundle params = new Bundle();
							params.putByte("expresspreferencesworkermode",
									(byte) 2);

							workerMode = 26;
							requestManager.addListener(MoreFragment.this);
							requestId = requestManager.requestExpressPreferences(params);
						}
					}
					prefs.edit()
							.putBoolean("enable_ALERT", resultValue)
							.commit();
					// Need to update the alert toggle.
					updateAlertToggle();
					preferencesPending = false;
				}
				else if (!TextUtils.isEmpty(errorMessage) && workerMode != 9) {
					errorTitle =getResources().getString(R.string.dialog_error_title);
			
					showDialog(1);
			
					if (workerMode == 18) {
						// setting toggle button to false
			
						alertsToggle.setChecked(false);
			
					} else if (workerMode == 19) {
			
						alertsToggle.setChecked(true);
					} else if (workerMode == 26) {
			
						// A failed preferences download still runs the pending action, but without
						// new selections.
						proceedAfterLogin();
					}
			
					/*
					 * Store the current alert toggle state
					 */
			
					prefs.edit()
							.putBoolean("enable_ALERT",
									alertsToggle.isChecked()).commit();
				}
		}
	};

	/**
	 * Draws the logged-in state, then runs pendingAction. Action 1 opens the shopping alert list
	 * and marks preferences as shown; 2 through 6 go through checkProductPreferences.
	 */
	final void proceedAfterLogin() {

		updateUiLoggedIn();

		switch (pendingAction) {

		case 1:

			/* Display shopping alert list */

			startActivity(new Intent(getSherlockActivity(),
					ShoppingAlertListActivity.class));
			prefs.edit()
					.putBoolean("PRODUCT_PREFERENCE_SHOWN", true)
					.commit();
			break;

		case 2:

			/* Create Account */

			checkProductPreferences();

			break;

		case 3:

			checkProductPreferences();

			break;

		case 4:

			/* Create new Alert */

			checkProductPreferences();

			break;

		case 5:

			/* Login */

			checkProductPreferences();

			break;

		case 6:

			/* Change Email Address */

			checkProductPreferences();

		}
	}

	/**
	 * Shows the account rows for a signed-in user: change-email visible, create-account greyed,
	 * logout label, and the stored verified email. It also enables the alert toggle and deal
	 * preferences.
	 */
	private void updateUiLoggedIn() {

		Resources res = getResources();

		changeEmailText.setVisibility(View.VISIBLE);

		createAccountText.setTextColor(res.getColor(R.color.color_gray));

		loginLogoutText
				.setText(res.getString(R.string.label_log_out));

		emailAddressText.setText(prefs.getString("JANRAIN_VERIFIED_EMAIL", ""));

		deleteAccountText.setTextColor(res.getColor(android.R.color.white));
		deleteAccountText.setOnClickListener(MoreFragment.this);

		alertsText.setTextColor(res.getColor(android.R.color.white));
		alertsToggle.setEnabled(true);
		// The toggle shows the stored "enable_ALERT".
		updateAlertToggle();

		dealPreferencesText.setClickable(true);
		dealPreferencesText.setTextColor(getResources().getColor(
				android.R.color.white));
		
	}

	/**
	 * Besides greying out the account rows and clearing the alert toggle, it removes the login id,
	 * existing-user flag, preference-shown flag and verified email from preferences. So every
	 * logged-out onCreateView also clears those keys.
	 */
	final void updateUiLoggedOut() {

		AppLog.debug("MoreFragment", "updateUiIfLoggedOut()");

		Resources res = getResources();

		createAccountText.setTextColor(res.getColor(android.R.color.white));

		loginLogoutText
				.setText(res.getString(R.string.login_logout));

		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("JANRAIN_LOGIN_ID");
		editor.remove("JANRAIN_IS_EXISTING_USER");
		editor.remove("PRODUCT_PREFERENCE_SHOWN");
		editor.remove("JANRAIN_VERIFIED_EMAIL");
		editor.commit();

		changeEmailText.setVisibility(View.GONE);

		emailAddressText.setText(res.getString(R.string.email_address));

		deleteAccountText.setTextColor(res.getColor(R.color.color_gray));
		deleteAccountText.setOnClickListener(MoreFragment.this);

		alertsText.setTextColor(res.getColor(R.color.color_gray));
		alertsToggle.setEnabled(false);
		alertsToggle.setChecked(false);

		// Disable the deal preferences option

		dealPreferencesText.setClickable(false);
		dealPreferencesText.setTextColor(getResources().getColor(
				R.color.color_gray));
	}

	private void handlePendingAction() {

		// Offline, the action stays pending and nothing runs. When logged out the user signs in
		// first, and the login result (workerMode 16) goes on to the pending action.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
		    errorMessage = getResources().getString(R.string.network_not_available_msg);
		    errorTitle = getResources().getString(R.string.network_not_available_title);
			showDialog(1);
		} else {

			/* Check if user is logged in */

			if (prefs.getString("JANRAIN_LOGIN_ID", null) == null) {

				/* Normal Login */

				SignInDialog.show(getActivity(), new SignInDialog.Listener() {

					// Saves the four sign-in values, then sends the account request with mode byte
					// 1 under workerMode 16. Its reply starts the chain that ends in
					// proceedAfterLogin.
					@Override
					public void onSignedIn(String email, String identifier,
							String provider, String token) {

						// JanrainWorker mode 1 registers the user with these values.
						prefs.edit().putString("JANRAIN_VERIFIED_EMAIL", email)
								.putString("JANRAIN_IDENTIFIRE", identifier)
								.putString("JANRAIN_PROVIDER_NAME", provider)
								.putString("JANRAIN_TOKEN", token).commit();

						HandlerUtils.showProgress(R.string.progress_bar_please_wait,
								handler, getActivity());

						Bundle params = new Bundle();
						params.putByte("janrainworkermode", (byte) 1);

						workerMode = 16;
						requestManager.addListener(MoreFragment.this);
						requestId = requestManager.requestJanrainAccount(params);
					}
				});

			} else {

				// A signed-in user who is an existing user, or who has already seen preferences,
				// goes straight to the action. Anyone else first sees ProductPreferenceActivity
				// under request code 29.
				if (prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false)
						|| prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {

					proceedAfterLogin();

				} else {

					/* Show Dialog asking for product and vendor preferences */

					Intent i = new Intent(getActivity(),
							ProductPreferenceActivity.class);
					startActivityForResult(i, 29);
				}
			}
		}

	}

	/**
	 * This method check whether product preferences need to be shown after
	 * normal login and show it if conditions are passed.
	 */

	private void checkProductPreferences() {

		// Opens the preference screen only for a signed-in user who is neither an existing user
		// nor has seen preferences yet; everyone else goes to startPendingActivity.
		if (prefs.getString("JANRAIN_LOGIN_ID", null) != null
				&& !prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false) && !prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {

			Intent i = new Intent(getActivity(),
					ProductPreferenceActivity.class);

			startActivityForResult(i, 29);
		} else {

			startPendingActivity();
		}
	}

	/**
	 * This method is called from onActivityResult, known tasks will be executed
	 * depending upon the value of pendingAction.
	 */

	private void startPendingActivity() {

		// Only action 4 starts a screen here; every other value ends without doing anything.
		switch (pendingAction) {

		case 4:

			/* Create new Alert */

			Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
			// Blank extras open the create screen for a keyword alert with no values filled in.
			intent.putExtra("com.renritec.foodcoupons.rest.ui.alerttype", "Keyword");
			intent.putExtra("com.renritec.foodcoupons.rest.ui.keyword", "");
			intent.putExtra("com.renritec.foodcoupons.rest.ui.targetprice", "");
			intent.putExtra("com.renritec.foodcoupons.rest.ui.manupartnum", "");
			intent.putExtra("com.renritec.foodcoupons.rest.ui.upc", "");

			getActivity().startActivity(intent);

			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 30 from the preference screen (request 29) runs the pending action; any
		// other result, including back, leaves it unrun.
		if (requestCode == 29) {
			if (resultCode == 30) {
				startPendingActivity();
			}
		}
	}

	/**
	 * Asks the server for the alert status with mode byte 5 under workerMode 23. The reply sets
	 * the alert preference and may chain the preferences download.
	 */
	final void syncAlertStatus() {

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
		    errorTitle = getResources().getString(R.string.network_not_available_title);
			showDialog(1);
		} else {
			HandlerUtils.showProgress(R.string.progress_bar_please_wait,
					handler, getSherlockActivity());

			Bundle params = new Bundle();

			params.putByte("janrainworkermode",
					(byte) 5);

			workerMode = 23;
			requestManager.addListener(this);
			requestId = requestManager.requestJanrainAlerts(params);
		}
	}

    /**
     * Deletes history data from database and resets the history
     * SharedPreferences.
     */
    
    private void deleteHistoryData(){

		// Resets the two history flags and deletes the rows at HistoryContract.CONTENT_URI with no
		// selection or arguments.
		AppLog.debug("MoreFragment", "deleteHistoryData()");

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("SEND_ALL_HISTORY_ONCE", false);
		editor.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);
		editor.commit();

		getActivity().getContentResolver().delete(
				HistoryContract.CONTENT_URI, null, null);

    }
}

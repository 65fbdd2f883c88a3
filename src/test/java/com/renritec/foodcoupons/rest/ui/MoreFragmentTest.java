/*
 * Hosts MoreFragment in a plain SherlockFragmentActivity and drives the More tab's controls.
 * AndroidHost.runServices completes the requests they make before the screen or the stored
 * preferences are read. Sign-in goes through the alert dialog that the login row opens, and most
 * later steps need a logged-in user, so tests call openMore and then login. Calling openMore again
 * builds a new host and fragment, which shows the state the fragment reads back rather than what
 * was last set. Addresses built from the nanosecond clock keep the users of different tests apart.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.ui.phone.ChangeEmailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.util.HistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The More tab against the backend stand-in: sign-in, alerts, deal preferences, account and miles. */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Replaced on every openMore call; nextStarted reads whichever host is current.
	 */
	private ActivityController<SherlockFragmentActivity> host;
	private MoreFragment more;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = AppPreferences.getPreferences(context);
		AndroidHost.startBackend();
	}

	private void openMore() {
		host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		more = new MoreFragment();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commit();
		// executePendingTransactions attaches the fragment at once, so getView works right after
		// openMore, and runServices then completes what the fragment asked for on start.
		host.get().getSupportFragmentManager().executePendingTransactions();
		AndroidHost.runServices();
	}

	private View view(int id) {
		return more.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps the positive button of the dialog on top; its listener runs from the main looper. */
	private static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String unique(String name) {
		// nanoTime makes each address different, so every call gives an address that has not been
		// registered before.
		return name + System.nanoTime() + "@mail.example";
	}

	/** Login through the sign-in stand-in, then the registration at the stand-in. */
	private void login(String email) {
		// The login row opens a dialog with a text field; the email is typed there and the
		// positive button submits it.
		view(R.id.textView_login_logout).performClick();
		AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) signIn.findViewById(android.R.id.edit)).setText(email);
		signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.runServices();
	}

	private Intent nextStarted() {
		return shadowOf(host.get()).getNextStartedActivity();
	}

	private static CheckBox choice(Activity screen, String name) {
		for (int id : new int[] { R.id.linearLayout_categories, R.id.linearLayout_vendors }) {
			ViewGroup group = (ViewGroup) screen.findViewById(id);
			for (int i = 0; i < group.getChildCount(); i++) {
				if (((CheckBox) group.getChildAt(i)).getText().toString().equals(name)) {
					return (CheckBox) group.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no choice " + name);
	}

	@Test
	public void loginRegistersAtTheStandInAndASecondLoginIsAnExistingUser() {
		openMore();
		String email = unique("login");
		login(email);
		assertEquals("Log out", text(R.id.textView_login_logout));
		assertEquals(email, text(R.id.textView_email_address));
		// The default of true makes a missing key fail, so this proves the first login of an
		// address stored false.
		assertFalse(prefs.getBoolean("JANRAIN_IS_EXISTING_USER", true));
		// a new user is asked for the deal preferences
		assertEquals(ProductPreferenceActivity.class.getName(), nextStarted().getComponent().getClassName());

		view(R.id.textView_login_logout).performClick();
		// Log out is confirmed before logging in again with the same address.
		yes();
		login(email);
		assertTrue(prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false));
		// An existing user is not sent to the deal preferences again.
		assertNull(nextStarted());
	}

	@Test
	public void alertsToggleSubscribesAndUnsubscribesAtTheStandIn() {
		openMore();
		login(unique("alerts"));
		// a login subscribes the user: the switch and the stand-in agree
		assertTrue(((ToggleButton) view(R.id.toggle_button_alerts)).isChecked());
		// Starting from subscribed, the loop turns alerts off and then on again. Each time it
		// rebuilds the fragment, so the checked state comes from what the fragment loads, not from
		// the toggle itself.
		for (boolean on : new boolean[] { false, true }) {
			openMore();
			ToggleButton toggle = (ToggleButton) view(R.id.toggle_button_alerts);
			assertEquals(!on, toggle.isChecked());
			toggle.performClick();
			AndroidHost.runServices();
			openMore();
			// the status shown comes from the stand-in
			assertEquals(on, ((ToggleButton) view(R.id.toggle_button_alerts)).isChecked());
		}
	}

	@Test
	public void dealPreferencesSaveAndComeBackFromTheStandIn() {
		openMore();
		login(unique("prefs"));
		Intent asked = nextStarted();
		ProductPreferenceActivity screen = Robolectric.buildActivity(ProductPreferenceActivity.class, asked).setup().get();
		AndroidHost.runServices();
		choice(screen, "Produce").setChecked(true);
		choice(screen, "Green Grocer").setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkBox_email_only)).setChecked(true);
		screen.findViewById(R.id.button_save_preferences).performClick();
		AndroidHost.runServices();
		assertTrue(screen.isFinishing());
		// 30 is the result code the screen sets after a successful save.
		assertEquals(30, shadowOf(screen).getResultCode());
		assertTrue(prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false));

		// Clearing the local selections makes the reopened screen depend on what it loads, so the
		// checked boxes show that the saved choices came back.
		prefs.edit().remove("PRODUCT_IDS_SELECTED").remove("VENDOR_IDS_SELECTED").remove("EMAIL_SELECTED").commit();
		screen = Robolectric.buildActivity(ProductPreferenceActivity.class).setup().get();
		AndroidHost.runServices();
		assertTrue(choice(screen, "Produce").isChecked());
		// Bakery was never chosen and must stay unchecked.
		assertFalse(choice(screen, "Bakery").isChecked());
		assertTrue(choice(screen, "Green Grocer").isChecked());
		assertTrue(((CheckBox) screen.findViewById(R.id.checkBox_email_only)).isChecked());
	}

	@Test
	public void changeEmailUpdatesTheStandInAndTheScreen() {
		openMore();
		login(unique("old"));
		// This consumes the deal-preferences start that a new login causes, so the next started
		// intent is the change-email screen.
		nextStarted();
		view(R.id.relative_layout_change_email).performClick();
		yes();
		ChangeEmailActivity change = Robolectric.buildActivity(ChangeEmailActivity.class, nextStarted()).setup().get();
		String email = unique("new");
		((EditText) change.findViewById(R.id.editText_change_email)).setText(email);
		change.findViewById(R.id.button_change_email).performClick();
		AndroidHost.runServices();
		assertTrue(change.isFinishing());
		// Pausing and resuming the host makes the fragment show the new address.
		host.pause().resume();
		assertEquals(email, text(R.id.textView_email_address));
	}

	@Test
	public void logOutClearsTheAccountAndLocalHistory() {
		openMore();
		login(unique("logout"));
		// A scan history entry is added so that the log out can be seen to clear it.
		Bundle scan = new Bundle();
		scan.putString("HISTORY_TYPE", "QRCodeHistory");
		scan.putString("SCAN_CODE", "https://www.deals.example");
		scan.putString("CREATION_DATE", HistoryManager.getCreationDate());
		HistoryManager.addHistory(context, scan);

		view(R.id.textView_login_logout).performClick();
		yes();
		assertEquals("Login", text(R.id.textView_login_logout));
		assertNull(prefs.getString("JANRAIN_LOGIN_ID", null));
		Cursor history = context.getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null);
		// The history provider holds no rows after log out.
		assertEquals(0, history.getCount());
		history.close();
	}

	@Test
	public void deleteAccountRemovesTheUserAtTheStandIn() {
		openMore();
		String email = unique("delete");
		login(email);
		view(R.id.textView_delete_account).performClick();
		yes();
		// The delete request completes on runServices, and logging in again with the same address
		// then counts as a new user.
		AndroidHost.runServices();
		assertEquals("Login", text(R.id.textView_login_logout));
		assertNull(prefs.getString("JANRAIN_LOGIN_ID", null));
		login(email);
		assertFalse(prefs.getBoolean("JANRAIN_IS_EXISTING_USER", true));
	}

	@Test
	public void milesOutsideThreeTo97ShowTheMessageAndInsideAreSaved() {
		openMore();
		EditText miles = (EditText) view(R.id.editText_miles);
		miles.setText("2");
		miles.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(context.getString(R.string.enter_valid_local_deals_miles_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		// After the message is confirmed, the out-of-range value is replaced by 25.
		assertEquals("25", miles.getText().toString());
		miles.setText("12");
		miles.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// 12 lies inside the range and is stored as a string under local_deals_miles.
		assertEquals("12", prefs.getString("local_deals_miles", null));
	}

	@Test
	public void aFailureWithoutAMessageShowsTheGenericOne() {
		openMore();
		// workerMode and requestId are set so that the callback is taken as the answer to the
		// fragment's own request. A Failure status with no message text then falls back to the
		// generic error.
		MoreFragment.workerMode = 18;
		more.requestId = 51;
		Bundle failure = new Bundle();
		failure.putString("response_status", "Failure");
		more.onRequestFinished(51, 0, failure);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.toast_response_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

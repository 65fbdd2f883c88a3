/*
 * Exercises the Local coupons tab. Opening the tab asks for location, and each test either allows
 * it and feeds a position through the shadow LocationManager, or refuses it and types a zip on
 * EnterZipcodeActivity. The zip screen's result is then delivered back to the home activity by
 * hand. The helpers run in that order: openTab, then refuseLocation, typeZip and handBack, then
 * rows to wait for the list. AppPreferences entries such as user_entered_zip carry state between
 * the tab, the zip screen and the store's coupon screen.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.foodcoupons.rest.ui.phone.LocalDealsDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The Local coupons tab and a store's coupons, as a new user meets them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocalDealsTest {

	private Context context;
	/**
	 * Set by openTab; refuseLocation, handBack and the intent checks read it, so openTab must run
	 * first in each test.
	 */
	private HomeTabActivity home;

	@Before
	public void setUp() {
		AndroidHost.startBackend();
		context = RuntimeEnvironment.getApplication();
	}

	/** Starts the app's tabs (the Deals tab loads the categories) and opens the Local coupons tab. */
	private LocalDealsFragment openTab() throws InterruptedException {
		// The home tabs are built and runServices is run first, so the Deals tab's category
		// request completes before the Local coupons tab is selected.
		home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		AndroidHost.runServices();
		HomeTabActivity.selectLocalDealsTab();
		AndroidHost.runServices();
		// The fragment is looked up by its tag, which is the tab's label string, not by container
		// id.
		return (LocalDealsFragment) home.getSupportFragmentManager()
				.findFragmentByTag(context.getString(R.string.label_tab_local_coupons));
	}


	/** Waits for the list's rows after the request and returns the list. */
	private static ListView rows(ListView list) throws InterruptedException {
		AndroidHost.runServices();
		// runServices sends the request, and waitFor then polls until the adapter exists and holds
		// at least one row; an empty reply never satisfies the condition.
		AndroidHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	private static String text(ListView list, int position, int id) {
		// Each call asks the adapter for a new row with no view to recycle, so the text comes from
		// a freshly built row.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The button listener's effects are posted, so the main looper is idled before the next
		// step reads what it started.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Refuses the location on the permission dialog: the zip screen is asked for. */
	private ShadowActivity.IntentForResult refuseLocation() {
		answer(DialogInterface.BUTTON_NEGATIVE);
		// The refusal makes the fragment start the zip screen for a result, and the recorded
		// request is returned so that the answer can be matched to it later.
		ShadowActivity.IntentForResult askZip = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(EnterZipcodeActivity.class.getName(), askZip.intent.getComponent().getClassName());
		return askZip;
	}

	/** Types zip on the zip screen and taps Done. */
	private static EnterZipcodeActivity typeZip(ShadowActivity.IntentForResult askZip, String zip) {
		EnterZipcodeActivity zipScreen = Robolectric.buildActivity(EnterZipcodeActivity.class, askZip.intent).setup().get();
		((EditText) zipScreen.findViewById(R.id.EditText_zipcode)).setText(zip);
		zipScreen.findViewById(R.id.Button_zipcode_done).performClick();
		return zipScreen;
	}

	private void handBack(ShadowActivity.IntentForResult askZip, EnterZipcodeActivity zipScreen) {
		// Results are not passed between activities on their own here, so the zip screen's result
		// code and intent are delivered to home as the answer to the original request.
		shadowOf(home).receiveResult(askZip.intent, shadowOf(zipScreen).getResultCode(), shadowOf(zipScreen).getResultIntent());
	}

	private void enterZip(String zip) {
		ShadowActivity.IntentForResult askZip = refuseLocation();
		handBack(askZip, typeZip(askZip, zip));
	}

	private static int position(ListView list, String store) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (text(list, i, R.id.TextView_local_deals_title).equals(store)) {
				return i;
			}
		}
		// A store that is not listed fails the test with its name instead of returning an index.
		throw new AssertionError(store + " is not listed");
	}

	@Test
	public void listsStoresAndCouponsNearTheDevice() throws InterruptedException {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Enabling the network provider lets the fragment's location request register with the
		// shadow manager.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocalDealsFragment fragment = openTab();
		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.RelativeLayout_category_panel_main).getVisibility());
		assertEquals("Nearby", fragment.categoryButtons[CategoryIndexes.nearbyIndex].getText().toString());

		// Allow location; the fix arrives near zip 10001.
		answer(DialogInterface.BUTTON_POSITIVE);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7506);
		here.setLongitude(-73.9972);
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(here);
		ListView list = rows(fragment.getListView());
		// 11 is the mode the fragment reports after loading by device position; the entered-zip
		// test expects 12 instead.
		assertEquals(11, fragment.downloadMode);
		assertEquals("Acme Market", text(list, 0, R.id.TextView_local_deals_title));

		// Tapping Nearby reloads the list, and the same store stays first.
		fragment.categoryButtons[CategoryIndexes.nearbyIndex].performClick();
		list = rows(fragment.getListView());
		assertEquals("Acme Market", text(list, 0, R.id.TextView_local_deals_title));
		// The deal count is a number followed by deal or deals, and the distance is a decimal
		// followed by mile or miles with no space between.
		assertTrue(text(list, 0, R.id.TextView_number_of_deals).matches("\\d+ deals?"));
		assertTrue(text(list, 0, R.id.TextView_provider_name).startsWith(context.getString(R.string.label_from)));
		assertTrue(text(list, 0, R.id.TextView_distance).matches("[0-9.]+miles?"));

		// The map icon of a row opens a geo: map at the store.
		list.getAdapter().getView(0, null, list).findViewById(R.id.ImageView_map).performClick();
		// The map intent's data begins with geo:40.7, the same latitude as the simulated position.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("geo:40.7"));
	}

	@Test
	public void cancellingTheWaitForAFixStopsTheLocation() throws InterruptedException {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		LocalDealsFragment fragment = openTab();
		// Allow location, and cancel the wait while Play services is still connecting.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the first posted task, so removeLocationUpdates is called while the
		// location request is still being set up; idling afterwards runs the rest, and no listener
		// may remain registered.
		shadowOf(Looper.getMainLooper()).runOneTask();
		fragment.removeLocationUpdates();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void listsStoresForAnEnteredZip() throws InterruptedException {
		LocalDealsFragment fragment = openTab();
		enterZip("94103");
		ListView list = rows(fragment.getListView());
		// 12 is the mode after a zip entry, and the zip is saved in user_entered_zip for the
		// screens that follow.
		assertEquals(12, fragment.downloadMode);
		assertEquals("94103", AppPreferences.getPreferences(context).getString("user_entered_zip", ""));
		assertEquals("Acme Market", text(list, 0, R.id.TextView_local_deals_title));
		assertEquals("Bay Produce", text(list, 1, R.id.TextView_local_deals_title));
	}

	@Test
	public void opensTheCouponsOfAStore() throws InterruptedException {
		LocalDealsFragment fragment = openTab();
		enterZip("10001");
		ListView list = rows(fragment.getListView());
		// An item click starts the store's coupon screen for a result, and the intent is resolved
		// to check which class it reaches.
		shadowOf(list).performItemClick(position(list, "Green Grocer"));
		Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(LocalDealsDetailActivity.class.getName(),
				context.getPackageManager().resolveActivity(open, 0).activityInfo.name);

		LocalDealsDetailActivity detail = Robolectric.buildActivity(LocalDealsDetailActivity.class, open).setup().get();
		LocalDealsDetailFragment coupons = (LocalDealsDetailFragment) detail.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListView couponList = rows(coupons.getListView());
		assertEquals("20% off Organic Milk", text(couponList, 0, R.id.TextView_local_deals_detail_title));
		ImageView picture = (ImageView) couponList.getAdapter().getView(0, null, couponList)
				.findViewById(R.id.ImageView_local_deals_detail_logo);
		// The logo arrives after the row is built, so the test polls until the drawable's bitmap
		// is 64 pixels wide.
		AndroidHost.waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
		// The expiration text is the label string followed by a date in the form yyyy-mm-dd.
		assertTrue(text(couponList, 0, R.id.TextView_expiration_date).matches(context.getString(R.string.label_Expiration) + "\\d{4}-\\d\\d-\\d\\d"));

		shadowOf(couponList).performItemClick(0);
		// Tapping a coupon opens its link.
		assertEquals("https://www.dealhub.example/c/L4", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		// On back, the screen returns the mode it used as a byte extra: 12 here, from the entered
		// zip.
		assertEquals(12, shadowOf(detail).getResultIntent().getByteExtra("downloadMode", (byte) -1));

		// Opened in mode 13 with location allowed and a fresh fix, and no zip: the coupons come for the fix.
		AppPreferences.getPreferences(context).edit().remove("user_entered_zip").remove("LOCATION_COULD_NOT_DETERMINED_COUNT")
				.putBoolean("gpsPermissionFlag", true).putLong("gpsTimeStamp", System.currentTimeMillis())
				.putString("lat", "40.7506").putString("lon", "-73.9972").commit();
		// With no zip, location allowed and a current position stored, a screen opened in mode 13
		// loads by position and reports 11.
		detail = Robolectric.buildActivity(LocalDealsDetailActivity.class,
				open.putExtra("com.renritec.foodcoupons.localdealsdetail.downloadMode", (byte) 13)).setup().get();
		coupons = (LocalDealsDetailFragment) detail.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("20% off Organic Milk", text(rows(coupons.getListView()), 0, R.id.TextView_local_deals_detail_title));
		assertEquals(11, coupons.downloadMode);
	}

	@Test
	public void closingTheTabDuringADownloadDropsItsReply() {
		// With a zip stored beforehand, selecting the tab starts a download at once. The activity
		// is destroyed before runServices delivers the reply, and the test passes as long as
		// nothing throws.
		AppPreferences.getPreferences(context).edit().putString("user_entered_zip", "10001").commit();
		ActivityController<HomeTabActivity> controller = Robolectric.buildActivity(HomeTabActivity.class).setup();
		AndroidHost.runServices();
		HomeTabActivity.selectLocalDealsTab();
		controller.pause().stop().destroy();
		AndroidHost.runServices();
	}

	@Test
	public void refusesAnEmptyZip() throws InterruptedException {
		openTab();
		ShadowActivity.IntentForResult askZip = refuseLocation();
		EnterZipcodeActivity zipScreen = typeZip(askZip, "");
		// An empty zip keeps the zip screen open and shows the no-zip toast.
		assertFalse(zipScreen.isFinishing());
		assertEquals(context.getString(R.string.dialog_no_zipcode_set), ShadowToast.getTextOfLatestToast());

		// Leaving the zip screen without a zip: the list says why it stays empty.
		zipScreen.onBackPressed();
		// The result delivered after back carries no zip, and the fragment answers it with the
		// no-location dialog.
		handBack(askZip, zipScreen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.dialog_no_location_set), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void sharesTheLocalCoupons() throws InterruptedException {
		// Storing the zip beforehand lets the tab load its rows without the location dialog being
		// answered.
		AppPreferences.getPreferences(context).edit().putString("user_entered_zip", "10001").commit();
		LocalDealsFragment fragment = openTab();
		rows(fragment.getListView());

		// The menu item is built directly, so onOptionsItemSelected runs without a real action bar
		// menu.
		fragment.onOptionsItemSelected(new ActionMenuItem(home, 0, R.id.menu_share, 0, 0, "share"));
		ShadowDialog.getLatestDialog().findViewById(R.id.share_text_button).performClick();
		Intent sms = shadowOf(home).getNextStartedActivity();
		// The SMS share goes to smsto: with no number and a fixed body.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(context.getString(R.string.share_local_coupon_using_sms), sms.getStringExtra("sms_body"));

		fragment.onOptionsItemSelected(new ActionMenuItem(home, 0, R.id.menu_share, 0, 0, "share"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The open-in-browser button is hidden in this share dialog.
		assertEquals(View.GONE, dialog.findViewById(R.id.open_browser_button).getVisibility());
		dialog.findViewById(R.id.share_email_button).performClick();
		// Email goes through a chooser, so the actual message is the intent stored under
		// EXTRA_INTENT.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(context.getString(R.string.share_local_coupon_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}

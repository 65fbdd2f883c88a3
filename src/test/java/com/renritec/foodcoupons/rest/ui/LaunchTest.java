/*
 * Drives the app's launch flow through its real activities under Robolectric. Each step builds an
 * activity, lets the backend from setUp and the main looper run, and then builds the next screen
 * from the intent the app started. The next helper chains the screens: each one is created from
 * the exact intent the previous one fired, so any extras it set travel along. State passes between
 * steps through AppPreferences. The first test writes configuration values there to choose which
 * screens appear, and later launches read them again.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TabHost;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.ui.phone.PreferenceScreenHelperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launch routing, the scan-tab app link and tab switching, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The backend is started again before every test, and the assertions on stored
		// registration, configuration and filter data depend on it answering.
		AndroidHost.startBackend();
	}

	/** The activity the app asked Android to open next, created as Android would. */
	private <T extends Activity> T next(Class<T> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
		// one start; with nothing new started it returns null, which the assertion turns into a
		// failure.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity opened", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Building from the captured intent rather than a new one keeps the data and extras the
		// previous screen set, and setup runs the lifecycle up to a resumed, visible activity.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * The TabHost carries the framework id, so the lookup uses android.R.id.tabhost rather than an
	 * app id.
	 */
	private static TabHost tabs(HomeTabActivity home) {
		return (TabHost) home.findViewById(android.R.id.tabhost);
	}

	@Test
	public void firstLaunchGoesThroughEachScreenToHomeAndALaterLaunchStraightHome() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash's requests only complete once runServices runs, so the stored-data assertions
		// must come after it.
		AndroidHost.runServices();
		// registration, app configuration and filter rules reached the stand-in and were stored
		assertFalse(AppPreferences.getPreferences(context).getString("USER_SECRET_ID", "").isEmpty());
		assertTrue(AppPreferences.getPreferences(context).getInt("app_property_count", 0) > 0);
		assertNotNull(AppPreferences.getPreferences(context).getString("FILTER_RULE_JSON_DATA", null));

		// the app configuration as the stand-in could send it: a splash page and the express preferences
		AppPreferences.getPreferences(context).edit().putInt("app_property_count", 2)
				.putString("app_property_title0", "splashURL").putString("app_property_value0", "https://www.deals.example/welcome")
				.putString("app_property_title1", "expressPref").putString("app_property_value1", "true").commit();

		// Back is ignored while the splash delay runs; the activity only finishes after idleFor
		// advances the clock by 2500 ms.
		splash.onBackPressed();
		assertFalse(splash.isFinishing());
		AndroidHost.idleFor(2500);
		assertTrue(splash.isFinishing());
		// With splashURL set, the configured page opens first, and its continue menu item leads on
		// to the express preferences because expressPref is true.
		CustomWebViewActivity page = next(CustomWebViewActivity.class);
		shadowOf(page).clickMenuItem(R.id.menu_continue);
		// The menu click's work is posted to the main looper, so it is idled before the next
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceScreenHelperActivity express = next(PreferenceScreenHelperActivity.class);
		AndroidHost.runServices();
		express.findViewById(R.id.button_save_preferences).performClick();
		AndroidHost.runServices();
		// Saving marks the preference screen closed, and the overlay is the next screen to open.
		assertTrue(PreferenceScreenHelperActivity.isPreferenceScreenClosed(context));
		OverlayActivity overlay = next(OverlayActivity.class);
		overlay.findViewById(R.id.transparent_button_overlay).performClick();

		// Tapping the transparent overlay button opens the home tabs, whose five titles are then
		// checked in order.
		TabHost tabs = tabs(next(HomeTabActivity.class));
		String[] labels = { "Deals", "Search", "Scan", "Local coupons", "More" };
		assertEquals(labels.length, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.title)).getText());
		}
		// Deals, at index 0, is the tab shown first.
		assertEquals(0, tabs.getCurrentTab());

		// a later launch, with the stand-in's configuration again
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AndroidHost.runServices();
		AndroidHost.idleFor(2500);
		assertTrue(splash.isFinishing());
		// This launch opens HomeTabActivity directly, without the page, the preferences or the
		// overlay in between.
		next(HomeTabActivity.class);
	}

	@Test
	public void rotatingTheSplashOpensTheNextScreenOnceAndTheRotatedOverlayStillCloses() {
		// recreate destroys and rebuilds the splash as a rotation would, so two splash instances
		// exist before the delay ends.
		Robolectric.buildActivity(SplashActivity.class).setup().recreate();
		AndroidHost.idleFor(2500);
		OverlayActivity overlay = next(OverlayActivity.class);
		// A null second intent shows that the rebuilt splash did not start the overlay a second
		// time.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The launch counter is 1, counted once for the launch and not once per splash instance.
		assertEquals(1, AppPreferences.getPreferences(context).getInt("app_launch_count_rate_us", 0));

		// A configuration change with unchanged values runs the overlay's handler, and the button
		// must still finish the activity afterwards.
		overlay.onConfigurationChanged(new Configuration(overlay.getResources().getConfiguration()));
		overlay.findViewById(R.id.transparent_button_overlay).performClick();
		assertTrue(overlay.isFinishing());
	}

	@Test
	public void appLinkOpensScanTab() {
		// Resolving through the package manager uses the manifest's intent filter, so the test
		// fails if this link no longer maps to an activity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://couponsite.example/upcbarcodescan"));
		// the manifest's filter routes the link
		link.setClassName(context, context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class, link).setup().get();
		// With the link as the launch intent, index 2, the Scan tab, is current and shows
		// ManualBarcodeFragment.
		assertEquals(2, tabs(home).getCurrentTab());
		assertTrue(home.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof ManualBarcodeFragment);
	}

	@Test
	public void foodBlogTabOpensTheFoodBlogPageThroughTheDocumentViewer() {
		// With foodBlog set to true, the third tab opens the blog page instead of showing its
		// fragment.
		AppPreferences.getPreferences(context).edit().putInt("app_property_count", 2)
				.putString("app_property_title0", "foodBlog").putString("app_property_value0", "true")
				.putString("app_property_title1", "FoodBlogURL").putString("app_property_value1", "www.blog.example/menu.pdf").commit();
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		tabs(home).getTabWidget().getChildTabViewAt(2).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://docs.google.com/gview?embedded=true&url=http%3A%2F%2Fwww.blog.example%2Fmenu.pdf", page.getDataString());
		// The tab click starts the page but leaves Deals as the current tab.
		assertEquals(0, tabs(home).getCurrentTab());
	}

	@Test
	public void switchingTabsShowsEachTabsFragmentAndColoursTheTitles() {
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		TabHost tabs = tabs(home);
		Class<?>[] fragments = { DealsFragment.class, SearchDealsFragment.class, ManualBarcodeFragment.class,
				LocalDealsFragment.class, MoreFragment.class };
		// Going from the last tab down to the first means the very first click already moves away
		// from the default Deals tab.
		for (int i = fragments.length - 1; i >= 0; i--) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			Fragment shown = home.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
			assertEquals(fragments[i], shown.getClass());
			assertTrue(shown.isVisible());
			for (int t = 0; t < fragments.length; t++) {
				int colour = ((TextView) tabs.getTabWidget().getChildTabViewAt(t).findViewById(R.id.title)).getCurrentTextColor();
				// Only the selected tab's title is white; every other title has the unselected tab
				// colour.
				assertEquals(context.getResources().getColor(t == i ? android.R.color.white : R.color.color_tab_text_unselected), colour);
			}
		}
	}
}

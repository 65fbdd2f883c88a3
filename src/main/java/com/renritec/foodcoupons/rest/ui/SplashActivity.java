/*
 * Shows the splash layout and then, in onPostCreate, writes launch state to preferences: it resets
 * the per-screen detail launch counters, copies any push-alert extras from the launch intent, sets
 * the logging flags, stores the start time and starts RequestManager's requests. A runnable posted
 * to run after 2.5 seconds updates the rate-us and login counters, resets the category flags and
 * opens exactly one next screen, checked in a fixed order: splash web page, preference helper,
 * overlay, startup, then home tab. onDestroy releases the receiver and the pending runnable, so it
 * relies on onPostCreate having set both fields. The other lifecycle hooks report analytics
 * activity start/stop and the Facebook install.
 */
package com.renritec.foodcoupons.rest.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MemoryReciever;
import com.renritec.foodcoupons.rest.util.StartupUtils;
import com.facebook.Settings;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

public class SplashActivity extends BaseActivity {

	private RequestManager requestManager;

	/**
	 * Registered in onPostCreate for the storage low/OK broadcasts and unregistered in onDestroy;
	 * the two calls must stay paired.
	 */
	private BroadcastReceiver memoryReceiver;

	/**
	 * Holds the delayed launch runnable so that onDestroy can cancel it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit RGBA window surface before the splash layout is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppLog.log("SplashActivity", "Inside onPostCreate");
		AppLog.log("SplashActivity", "Inside oncreate");

		requestManager = RequestManager.getInstance(this);

		// Get the badge referral information, if any.
		Uri data = this.getIntent().getData();

		// A launch without a data URI sends no campaign hit; with one, the campaign parameters are
		// parsed from the full URI string.
		if (data != null) {
			// Send a screenview and campaign hit to Google Analytics.
			MainApplication.instance
					.getTracker(MainApplication.TrackerName.APP_TRACKER)
					.send(new HitBuilders.ScreenViewBuilder()
							.setCampaignParamsFromUrl(data.toString()).build());
		}

		memoryReceiver = new MemoryReciever();
		IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
		filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
		registerReceiver(memoryReceiver, filter);

		// Captured before the preference writes below and saved later as app_start_time.
		long startTime = System.currentTimeMillis();

		// Each reset below uses its own edit and commit, so each value is written synchronously
		// before the next one.
		SharedPreferences appPreferences = AppPreferences
				.getPreferences(SplashActivity.this);

		// Reset the Deals detail launch count
		appPreferences
				.edit()
				.putInt("DEALS_DETAIL_LAUNCH_COUNT", 0)
				.commit();
		// Reset the Coupons detail launch count
		appPreferences
				.edit()
				.putInt("COUPONS_DETAIL_LAUNCH_COUNT", 0)
				.commit();
		// Reset the Nearby detail launch count
		appPreferences
				.edit()
				.putInt("NEARBY_DETAIL_LAUNCH_COUNT",
						0).commit();
		// Reset the Scan detail launch count
		appPreferences
				.edit()
				.putInt("SCAN_DETAIL_LAUNCH_COUNT",
						0).commit();
		
		// Reset IS_FROM_GCM
		appPreferences.edit()
				.putBoolean("IS_FROM_GCM", false)
				.commit();

		// Store the GCM extras passed with the launch intent
		Intent intent = getIntent();
		// Every extra that is present stores its value and sets IS_FROM_GCM to true. Because
		// IS_FROM_GCM was just reset, it stays false unless at least one of the six extras is
		// present. The extra keys come from string resources, not literals.
		if (intent != null) {
			Resources resources = this.getResources();
			if (intent.hasExtra(resources.getString(R.string.gcm_alert_title))) {
				// getExtras() is non-null here because hasExtra has just returned true.
				String title = intent.getExtras().getString(
						resources.getString(R.string.gcm_alert_title));
				AppLog.log("SplashActivity", "title App = " + title);
				appPreferences
						.edit()
						.putString(
								"GCM_ALERT_TITLE",
								title).commit();

				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}

			if (intent.hasExtra(resources.getString(R.string.gcm_alert_id))) {
				String alert_id = intent.getExtras().getString(
						resources.getString(R.string.gcm_alert_id));
				AppLog.log("SplashActivity", "alert_Id = " + alert_id);
				appPreferences
						.edit()
						.putString(
								"GCM_ALERT_ID",
								alert_id).commit();

				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}

			if (intent.hasExtra(resources.getString(R.string.gcm_product_id))) {
				String Id = intent.getExtras().getString(
						resources.getString(R.string.gcm_product_id));
				AppLog.log("SplashActivity", "id App = " + Id);
				appPreferences
						.edit()
						.putString(
								"GCM_PRODUCT_ID",
								Id).commit();

				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}

			if (intent.hasExtra(resources.getString(R.string.gcm_product_type))) {
				String type = intent.getExtras().getString(
						resources.getString(R.string.gcm_product_type));
				AppLog.log("SplashActivity", "type App = " + type);
				appPreferences
						.edit()
						.putString(
								"GCM_PRODUCT_TYPE",
								type).commit();

				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}
			if (intent.hasExtra(resources.getString(R.string.gcm_express_val))) {
				String expressval = intent.getExtras().getString(
						resources.getString(R.string.gcm_express_val));
				AppLog.log("SplashActivity", "Express val = " + expressval);
				appPreferences
						.edit()
						.putString(
								"GCM_EXPRESS_VAL",
								expressval).commit();
				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}

			if (intent.hasExtra(resources.getString(R.string.gcm_hash_val))) {
				String sign = intent.getExtras().getString(
						resources.getString(R.string.gcm_hash_val));
				AppLog.log("SplashActivity", "Hash val = " + sign);
				appPreferences
						.edit()
						.putString(
								"GCM_HASH_VAL",
								sign).commit();
				appPreferences
						.edit()
						.putBoolean(
								"IS_FROM_GCM",
								true).commit();
			}
		}

		// Update app version details
		AppLog.versionName = this.getResources().getString(
				R.string.version_name);

		// get if crashlytics log enabled in properties file
		String crashlyticsLogEnabled = AppProperties
				.getProperty("crashlyticsdebug", this);

		// if true means crashlytics logging enabled
		if (crashlyticsLogEnabled != null
				&& crashlyticsLogEnabled.equalsIgnoreCase("true")) {
			AppLog.crashlyticsEnabled = true;
		} else {
			// otherwise crashlytics logging disabled
			AppLog.crashlyticsEnabled = false;
		}
		// Crashlytics logging is on only when the property equals "true", ignoring case; a missing
		// property or any other value turns it off.
		AppLog.log("SplashActivity",
				"crashlytics log enabled boolean is"
						+ AppLog.crashlyticsEnabled);

		AppLog.log("SplashActivity", "Starting App");

		appPreferences.edit()
				.putLong("app_start_time",
						startTime).commit();

		// The requests start while the splash is showing, so they overlap the 2.5 second wait.
		requestManager.startRequests();

		// The runnable below runs on the main thread 2500 ms after this post, unless onDestroy
		// removes it first.
		handler = new Handler();// Launch the next screen
		// after 2.5 secs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLog.log("SplashActivity", "Inside launch next activity");
				AppLog.log("SplashActivity", "launchNextActivityAfterSplash()");

				// This runnable reads and writes the preferences file named by
				// R.string.preferences_name.
				SharedPreferences sharedPref = getSharedPreferences(getResources()
						.getString(R.string.preferences_name), Context.MODE_PRIVATE);

				boolean displayRateUsScreen = sharedPref.getBoolean("display_rate_us_screen", true);

				if (displayRateUsScreen) {
					// The rate-us counter cycles from 1 to 15 and only while
					// display_rate_us_screen is true (default true). For example, stored 0 becomes
					// 1, and stored 15 becomes 16 and wraps to 1.
					int appLaunchCount = sharedPref.getInt("app_launch_count_rate_us", 0);
					appLaunchCount = appLaunchCount + 1;
					if (appLaunchCount > 15)
						appLaunchCount = 1;

					sharedPref.edit().putInt("app_launch_count_rate_us", appLaunchCount).commit();
				}

				String loginId = sharedPref.getString("JANRAIN_LOGIN_ID", null);
				// The login-screen counter grows by one on each launch with no stored login ID and
				// has no upper bound.
				if (loginId == null) {
					int loginScreenDisplayCount = sharedPref.getInt("app_launch_count_login_screen",
							0);

					loginScreenDisplayCount = loginScreenDisplayCount + 1;

					sharedPref.edit()
							.putInt("app_launch_count_login_screen",
									loginScreenDisplayCount).commit();
				}
				// Set the get all categories flag.
				sharedPref.edit().putBoolean(
						"LAUNCH_USER_SELECTED_CATEGORY", true).commit();

				// Reset the category flags.
				CategoryIndexes.categoriesLoaded = false;
				// Clearing both flags makes later screens treat categories and indexes as not yet
				// loaded.
				CategoryIndexes.indexesLoaded = false;

				String displayExpressPrefScreen = AppProperties
						.getProperty("expressPref", SplashActivity.this);
				AppLog.log("SplashActivity",
						"launchNextActivityAfterSplash(): displayExpressPrefScreen"
								+ displayExpressPrefScreen);
				String splashScreenURL = AppProperties
						.getProperty("splashURL",SplashActivity.this);
				// The branches below are exclusive and tried in order, so a non-empty splashURL
				// property wins over the preference helper, overlay and startup checks.
				if (!TextUtils.isEmpty(splashScreenURL)) {

					Resources res = getResources();

					MainApplication.instance
							.getTracker(MainApplication.TrackerName.APP_TRACKER)
							.send(new HitBuilders.EventBuilder()
									.setCategory(res.getString(R.string.analytics_screen_food_splash_displayed))
									.setAction(res.getString(R.string.analytics_screen_food_splash_displayed))
									.build());
					AnalyticsEvents.logEvent(SplashActivity.this, R.string.analytics_screen_food_splash_displayed);

					Intent customWebIntent = new Intent(SplashActivity.this, CustomWebViewActivity.class);

					// These extras tell CustomWebViewActivity which page to load, which title to
					// show and that it was opened from the splash.
					customWebIntent.putExtra("IS_FROM_SPLASH_URL_SCREEN", true);
					customWebIntent.putExtra("web_url", splashScreenURL);
                    customWebIntent.putExtra("title", getString(R.string.splash_screen_with_url_title));
					startActivity(customWebIntent);
					// finish() takes the splash out of the back stack, so Back from the next
					// screen does not return here.
					finish();
				} else if (!PreferenceScreenHelperActivity.isPreferenceScreenClosed(SplashActivity.this) && 
						displayExpressPrefScreen != null && displayExpressPrefScreen
						.equalsIgnoreCase("true")) {
					// Opened only when the helper screen has not been closed and the expressPref
					// property equals "true", ignoring case.
					Intent intent = new Intent(SplashActivity.this,
							PreferenceScreenHelperActivity.class);
					startActivity(intent);
					finish();
				} else if (!PreferenceManager.getDefaultSharedPreferences(SplashActivity.this).getBoolean("viewed_overlay_screen", false)) {
					// The overlay is opened until viewed_overlay_screen becomes true in the
					// default shared preferences, which is a different file from sharedPref.
					Intent overlayIntent = new Intent(SplashActivity.this, OverlayActivity.class);					
					startActivity(overlayIntent);
					finish();
				} else if (!StartupUtils.isStartupComplete(SplashActivity.this)) {
					// performStartup opens home and finishes the splash itself.
					StartupUtils.performStartup(SplashActivity.this);
				} else {
					// Reached only when every earlier check fails: no splash URL, no pending
					// preference helper, overlay already viewed and startup complete.
					Intent intent = new Intent(SplashActivity.this,
							HomeTabActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}, 2500);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the stop report in onStop so that analytics sees the screen's visible time.
		GoogleAnalyticsHits.reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first one.
		Settings.publishInstallAsync(this,
				getResources().getString(R.string.facebook_app_id));
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back does nothing during the splash and the delayed runnable
		// still opens the next screen.
		AppLog.log("SplashActivity", "Inside on back pressed");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.log("SplashActivity", "Inside onDestroy");
		unregisterReceiver(memoryReceiver);
		// A recreated splash posts its own; this one's must not open the next screen as well.
		handler.removeCallbacksAndMessages(null);
		// Releases the drawables under the splash root view before the activity is collected.
		DeviceUtils.unbindDrawables(findViewById(R.id.root_view_splash));
		System.gc();
	}

}

/*
 * An Application subclass that, on startup, stores itself in a static field, starts Crashlytics
 * through Fabric, and initializes Flurry with a key from resources before opening a Flurry
 * session. getTracker creates Google Analytics trackers on first request, one per TrackerName.
 * Each tracker is configured from R.xml.tracker_config, given the app name and version, and cached
 * in the static trackers map.
 */
package com.renritec.foodcoupons.rest.util;

import android.app.Application;
import android.content.res.Resources;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

/**
 * Publishes itself in a static field during onCreate so code without a Context can reach resources
 * and getTracker.
 */
public class MainApplication extends Application {
	public static HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();
	public static MainApplication instance;

	public enum TrackerName {
		APP_TRACKER
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is assigned first, so code that runs later can reach the application through
		// instance.
		instance = this;

		// Initialize Fabric
		Fabric.with(this, new Crashlytics());

		AppLog.log("FlurryHelper", "initFlurry");
		FlurryAgent.setLogEnabled(true);

		FlurryAgent.init(this, getResources().getString(R.string.flurry_key));
		FlurryAgent.onStartSession(this);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		AppLog.log("UiApplication", "getTracker() tracker id = " + trackerId);

		// The method is synchronized, so two threads asking at the same time cannot both build the
		// same tracker.
		if (!trackers.containsKey(trackerId)) {
			Resources res = MainApplication.instance.getResources();
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(MainApplication.instance);
			Tracker t = null;

			// With dry run off, hits are actually sent. The logger is also set to verbose output.
			analytics.setDryRun(false);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(R.xml.tracker_config);
			}

			if (t != null) {
				t.setAppName(res.getString(R.string.app_name));
				t.setAppVersion(res.getString(R.string.client_version));
				t.setScreenName(res.getString(R.string.app_name));
				t.enableAdvertisingIdCollection(true);
			}

			// Whatever was built is cached under this id, so later calls return it without
			// rebuilding.
			trackers.put(trackerId, t);
		}

		return trackers.get(trackerId);
	}

}

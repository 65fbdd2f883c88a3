/*
 * Keeps a STARTUP_COMPLETE flag in the app preferences. isStartupComplete reads it, defaulting to
 * false on a fresh install, and performStartup sets it and hands over to the home tabs.
 */
package com.renritec.foodcoupons.rest.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.ui.HomeTabActivity;

/**
 * The one-time step before the home screen is first reached from the launch chain.
 */
public final class StartupUtils {

	private StartupUtils() {
	}

	public static boolean isStartupComplete(Context context) {
		return AppPreferences.getPreferences(context).getBoolean("STARTUP_COMPLETE", false);
	}

	/**
	 * Records that startup is complete and opens the home screen. The callers do not finish the
	 * given activity, so this does.
	 */
	public static void performStartup(Activity activity) {
		// commit writes synchronously, so the flag is stored before the home screen starts.
		AppPreferences.getPreferences(activity).edit().putBoolean("STARTUP_COMPLETE", true).commit();
		activity.startActivity(new Intent(activity, HomeTabActivity.class));
		activity.finish();
	}
}

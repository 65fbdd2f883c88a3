/*
 * Static wrappers over android.util.Log at debug, info and error levels, plus two public static
 * fields that other code sets and reads. Each call passes the message through String.valueOf
 * first, so a null message is written as the text "null".
 */
package com.renritec.foodcoupons.rest.common;

import android.util.Log;

/**
 * The app's logging: debug and info lines, and errors with their cause.
 */
public final class AppLog {

	/** The app version, set by the splash screen. */
	public static String versionName;

	/** Whether the app property "crashlyticsdebug" asked for crash-reporting logs. */
	public static boolean crashlyticsEnabled;

	private AppLog() {
	}

	/**
	 * Logs at the same debug level as debug(tag, msg); the two differ only in name.
	 */
	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg, Throwable t) {
		Log.d(tag, String.valueOf(msg), t);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}
}

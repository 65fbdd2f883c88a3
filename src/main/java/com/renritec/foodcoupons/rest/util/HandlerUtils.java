/*
 * Keeps one static ProgressDialog and the message for the next one. Showing always dismisses any
 * earlier dialog before building a new one on the given activity, so only the latest exists.
 * Dismissing and cancelling are posted to the caller's handler, so they run on that handler's
 * thread.
 */
package com.renritec.foodcoupons.rest.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.renritec.foodcoupons.R;

/**
 * The one progress dialog the screens share. Dismissing goes through the screen's
 * handler, since request results arrive off the main thread.
 */
public final class HandlerUtils {

	private static ProgressDialog progress;
	/**
	 * This persists between calls: attachProgress always uses the message of the last
	 * showProgress.
	 */
	private static int messageId = R.string.progress_bar_please_wait;

	private HandlerUtils() {
	}

	public static void showProgress(int messageResId, Handler handler, Activity activity) {
		// The message is stored before attachProgress, which reads it.
		messageId = messageResId;
		resetProgress();
		attachProgress(activity);
		showAttachedProgress();
	}

	/** The "locating" progress, which the user may cancel. */
	public static void showCancelableProgress(Activity activity, Handler handler,
			DialogInterface.OnCancelListener cancelListener) {
		showProgress(R.string.progress_bar_please_wait, handler, activity);
		// This must follow showProgress, because the dialog only exists after it.
		progress.setCancelable(true);
		progress.setOnCancelListener(cancelListener);
	}

	public static boolean isProgressShowing() {
		return progress != null && progress.isShowing();
	}

	public static void dismissProgress(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				resetProgress();
			}
		});
	}

	/** Ends the locating progress without running its cancel listener. */
	public static void cancel(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progress != null) {
					// The listener is cleared before the dialog goes, so this end is not reported
					// as a user cancel.
					progress.setOnCancelListener(null);
				}
				resetProgress();
			}
		});
	}

	public static void resetProgress() {
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (RuntimeException e) {
				// The window of the activity that showed it is already gone.
			}
		}
		// This is nulled even when dismiss failed, so isProgressShowing turns false and the next
		// show starts fresh.
		progress = null;
	}

	public static void attachProgress(Activity activity) {
		progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(messageId));
		progress.setCancelable(false);
	}

	public static void showAttachedProgress() {
		// Needs attachProgress first; otherwise progress is null.
		progress.show();
	}
}

/*
 * Defers an SMS share to the UI thread and skips it if the fragment has left its activity by then.
 */
package com.renritec.foodcoupons.rest.ui;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.renritec.foodcoupons.rest.util.AppShareUtils;

/**
 * Sends the given text through the SMS share once the task has run, if the fragment is still
 * attached to its activity.
 */
final class SmsShareTask extends AsyncTask<Void, Void, Void> {

	private final Fragment fragment;
	private final String text;

	SmsShareTask(Fragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// No background work; the task only delays the share to onPostExecute.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// getActivity is null once the fragment is detached.
		if (fragment.getActivity() != null) {
			AppShareUtils.shareBySms(fragment.getActivity(), text);
		}
	}
}

/*
 * Handles location results for the local-deals fragment, removing location updates on every call.
 * A Location goes to locationUpdated on the UI thread. A String cancels the fragment's handler and
 * then, on the UI thread, runs checkZipcode when a zip is saved, or shows dialog 35 otherwise.
 */
package com.renritec.foodcoupons.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.util.HandlerUtils;

import java.util.Observable;
import java.util.Observer;

final class LocalDealsLocationObserver implements Observer {
	final LocalDealsFragment fragment;

	LocalDealsLocationObserver(LocalDealsFragment _fragment) {
		fragment = _fragment;
  }

	@Override
  public final void update(Observable observer, final Object data) {
		fragment.removeLocationUpdates();
		if (data instanceof Location) {
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					fragment.locationUpdated((Location)data);
				}
			});

		} else if (data instanceof String) {
			HandlerUtils.cancel(fragment.handler);
			fragment.getActivity().runOnUiThread(new Runnable() {

				@Override
				public final void run() {
					if (!TextUtils.isEmpty(fragment.prefs.getString("user_entered_zip", ""))) {
						fragment.checkZipcode();
					} else {
						fragment.showDialog(35);
					}
				}
			});
		}
	}
}

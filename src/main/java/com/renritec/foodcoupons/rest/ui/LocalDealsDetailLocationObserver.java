/*
 * Handles location results for the local-deal detail fragment, and always stops location updates
 * first. A Location goes to locationUpdated on the UI thread. A String cancels the fragment's
 * uiHandler and then, on the UI thread, opens the zip entry screen when a saved zip exists, or
 * calls showAlertDialog(35) otherwise. Any other data only stops the updates.
 */
package com.renritec.foodcoupons.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.util.HandlerUtils;

import java.util.Observable;
import java.util.Observer;

final class LocalDealsDetailLocationObserver implements Observer {
	final LocalDealsDetailFragment fragment;
	
	LocalDealsDetailLocationObserver(LocalDealsDetailFragment _fragment) {
		fragment = _fragment;
  }

	@Override
  public final void update(Observable observer, final Object data) {
		AppLog.log("LocalDealsDetailFragment", "LocationUpdateListener:update()");
		fragment.removeLocationUpdates();
		if (data instanceof Location) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					fragment.locationUpdated((Location)data);
				}
			});
			
		}
		else if (data instanceof String) {
			HandlerUtils.cancel(fragment.uiHandler);
			fragment.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					if (!TextUtils.isEmpty(fragment.prefs.getString("user_entered_zip", ""))) {
						fragment.launchEnterZipcodeScreen();
					} else {
						fragment.showAlertDialog(35);
					}
				}
			});
		}
	}
}

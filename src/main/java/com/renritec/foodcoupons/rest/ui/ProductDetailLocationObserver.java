/*
 * Handles location results for the product detail fragment. Every call removes location updates
 * and cancels the fragment's handler, whatever the data. A Location is passed to locationUpdated.
 * A String leads, on the UI thread, to ensureZipcode when a zip is saved, or to dialog 35
 * otherwise.
 */
package com.renritec.foodcoupons.rest.ui;

import android.location.Location;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.util.HandlerUtils;

import java.util.Observable;
import java.util.Observer;

final class ProductDetailLocationObserver implements Observer {
	final ProductDetailFragment fragment;
	
	ProductDetailLocationObserver(ProductDetailFragment _fragment) {
		fragment = _fragment;
  }

	@Override
  public final void update(Observable observable, final Object data) {
		fragment.removeLocationUpdates();
		HandlerUtils.cancel(fragment.handler);
		// Unlike the String path, this runs locationUpdated on the notifying thread.
		if (data instanceof Location) {
			fragment.locationUpdated((Location)data);
		}
		else if (data instanceof String) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public final void run() {
					if (!TextUtils.isEmpty(fragment.preferences.getString("user_entered_zip", ""))) {
						fragment.ensureZipcode();
					} else {
						fragment.showDialog(35);
					}
				}
			});
		}
	}
}

/*
 * Fires on the Timer's background thread 20 seconds after requestLocation: removes the location
 * listener, cancels the timer and notifies observers with "timeout".
 */
package com.renritec.foodcoupons.rest.location;

import android.location.LocationManager;

import java.util.TimerTask;

final class LocationTimeoutTask extends TimerTask {

	private LocationHandler handler;
	private LocationManager locationManager;

	LocationTimeoutTask(LocationHandler owner,
			LocationHandler handler,
			LocationManager manager) {
		this.handler = handler;
		this.locationManager = manager;
	}

	@Override
	public final void run() {
		handler.stopUpdates(locationManager);
		handler.setChanged();
		handler.notifyObservers("timeout");
	}
}

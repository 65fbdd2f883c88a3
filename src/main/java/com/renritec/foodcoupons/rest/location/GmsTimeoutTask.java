/*
 * Timer task that ends a fused-location request that gave no fix in time: it runs on the Timer's
 * background thread, disconnects the handler, notifies observers with "timeout", then cancels its
 * own Timer.
 */
package com.renritec.foodcoupons.rest.location;

import java.util.TimerTask;

import com.renritec.foodcoupons.rest.common.AppLog;

final class GmsTimeoutTask extends TimerTask {

	private static final String TAG = "LocationHandlerGCM";

	private final GmsLocationHandler owner;
	private GmsLocationHandler handler;

	GmsTimeoutTask(GmsLocationHandler owner, GmsLocationHandler handler) {
		 this.owner = owner;
		 AppLog.debug(TAG, "GpsTimeoutListner(contructor)");
		 this.handler = handler;
	}

	@Override
	public final void run() {
		AppLog.debug(TAG, "LocationHandler::Gps fix timeout ");
		handler.unregister();
		handler.setChanged();
		handler.notifyObservers("timeout");
		owner.stopTimeoutListener();
	}

}

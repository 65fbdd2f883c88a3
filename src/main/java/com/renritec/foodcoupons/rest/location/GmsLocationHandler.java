/*
 * Obtains one low-power location fix through the Google Play services fused location API and
 * reports the outcome to java.util.Observable observers. register checks Play services, then
 * builds and connects the client. onConnected then either reads the last known location, or
 * requests updates and arms a GmsTimeoutTask. Observers receive a Location on success, the string
 * "invalid" for a null fix or a failed connection, null when no last location exists, or "timeout"
 * after timeoutMillis. Each fix is also written to shared preferences through LocationHandler's
 * static helpers, and appContext is static, shared by all instances, and set by register.
 */
package com.renritec.foodcoupons.rest.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Observable;
import java.util.Timer;

public final class GmsLocationHandler extends Observable implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {

	private static final String TAG = "LocationHandlerGCM";
	private LocationRequest locationRequest;
	private static Context appContext = null;
	private GoogleApiClient apiClient;
	private long requestStartTime = 0L;
	/**
	 * Delay in ms before the timeout task fires; register sets it again to 20000, the same as the
	 * initial value.
	 */
	private long timeoutMillis = 20000L;
	private Timer timeoutTimer;
	/**
	 * When true at connection, onConnected returns the cached last location instead of requesting
	 * fresh updates; register clears it.
	 */
	private boolean lastLocationRequested = false;

	@Override
	public final void onLocationChanged(Location location) {
		AppLog.debug(TAG, "onLocationChanged()");
		AppLog.debug(
				TAG,
				"GotGPSFix::onLocationChanged::" + location.getLatitude()
						+ "::" + location.getLongitude());
		AppLog.debug(TAG, "Location obtained from Provider::" + location.getProvider());
		AppLog.debug(TAG,
				"Total time to get a fix :: "
						+ ((System.currentTimeMillis() - requestStartTime)/1000));
		this.updateLocation(location);
	}

	private void updateLocation(Location location) {
		AppLog.debug(TAG, "updateLocation : location -> " + location);
		if (location != null) {
			LocationHandler.setGpsTimestamp(appContext, System.currentTimeMillis());
			LocationHandler.saveLocation(appContext, location);
			// Observable.notifyObservers only notifies when the changed flag is set and clears it
			// afterwards, so every notification here is preceded by setChanged.
			setChanged();
			notifyObservers(location);
		} else {
			setChanged();
			notifyObservers("invalid");
		}
	}

	// Widened to package access so the timeout task can flag a change
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}

	public final int register(Context appContext) {
		AppLog.debug(TAG, "register()");
		GmsLocationHandler.appContext = appContext;
		lastLocationRequested = false;
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
		// Any other status is returned unchanged and no client is built, so no callback or
		// notification follows; callers check for ConnectionResult.SUCCESS.
		if (status == ConnectionResult.SUCCESS) {
			this.apiClient = new GoogleApiClient.Builder(appContext).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
			this.apiClient.connect();
			this.locationRequest = LocationRequest.create();
			AppLog.debug(TAG, "want low accuracy");
			this.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			this.timeoutMillis = 20000;
		}
		return status;
	}

	public final void unregister() {
		AppLog.debug(TAG, "unregister() Location Client");
		// A client still connecting is disconnected too, so a pending connection is cancelled
		// before onConnected can request updates.
		if (this.apiClient != null && this.apiClient.isConnected()) {
			AppLog.debug(TAG, "unregister() Location Client : remove locationUpdates and disconnect the client.");
			LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
			this.apiClient.disconnect();
		} else if (this.apiClient != null) {
			this.apiClient.disconnect();
		}
	}

	public final void stopTimeoutListener() {
		AppLog.debug(TAG, "stopTimeoutListner");
		// Cancels the pending timeout; a second call finds the field null and does nothing.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult) {
		AppLog.debug(TAG, "onConnectionFailed");
		this.requestStartTime = System.currentTimeMillis();
		this.setChanged();
		this.notifyObservers("invalid");
	}

	@Override
	public final void onConnected(Bundle paramBundle) {
		AppLog.debug(TAG, "onConnected");
		if (this.lastLocationRequested) {
			this.lastLocationRequested = false;
			AppLog.debug(TAG, "last Location Request");
			Location location = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
			if (location != null) {
				AppLog.debug(TAG, 
								"GotGPSFix:onConnected::" + location.getLatitude()
										+ "::" + location.getLongitude());
				this.updateLocation(location);
			} else {
				// Unlike updateLocation, a missing last location is reported as null rather than
				// "invalid".
				this.setChanged();
				this.notifyObservers(location);
			}
		} else {
			AppLog.debug(TAG, "Request for Fresh Location.");
			LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
			// The timer counts from connection, not from register; if no fix arrives within
			// timeoutMillis, GmsTimeoutTask disconnects the client and reports "timeout".
			this.startTimeoutListner();
		}
	}

	private void startTimeoutListner() {
		AppLog.debug(TAG, "startTimeoutListner()");
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new GmsTimeoutTask(this, this), timeoutMillis);
	}

	@Override
	public final void onConnectionSuspended(int i) {
		AppLog.debug(TAG, "onDisconnected");
		// Only stops updates; no observer is notified and the timeout timer keeps running.
		LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
	}

}

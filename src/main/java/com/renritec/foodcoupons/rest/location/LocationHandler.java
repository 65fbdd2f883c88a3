/*
 * Requests a location from the platform LocationManager and reports it to Observable observers,
 * and holds static helpers that persist the last fix and a permission flag in shared preferences.
 * requestLocation picks the best enabled provider, arms a 20-second LocationTimeoutTask and
 * subscribes. onLocationChanged saves the fix and notifies with the Location, or with "invalid"
 * for null. On timeout the task calls stopUpdates and notifies "timeout". Values are stored as
 * strings and read back with a default of "0".
 */
package com.renritec.foodcoupons.rest.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;

import java.util.Observable;
import java.util.Timer;

public final class LocationHandler extends Observable implements
		LocationListener {

	private static final String TAG = "LocationHandler";
	/**
	 * Static and set by each requestLocation call, so onLocationChanged writes preferences with
	 * the most recent caller's context.
	 */
	private static Context appContext = null;
	private long startTime;
	private Timer timer;

	@Override
	public final void onLocationChanged(Location paramLocation) {
		if (paramLocation != null) {
			AppLog.debug(
					TAG,
					"Location update Successfuly time = "
							+ (System.currentTimeMillis() - this.startTime));
			AppLog.debug(TAG, "Lat is = " + paramLocation.getLatitude());
			AppLog.debug(TAG, "Lon is = " + paramLocation.getLongitude());
			setGpsTimestamp(appContext, System.currentTimeMillis());
			saveLocation(appContext, paramLocation);
			setChanged();
			notifyObservers(paramLocation);
		} else {
			AppLog.debug(
					TAG,
					"Location update fail time = "
							+ (System.currentTimeMillis() - this.startTime));
			setChanged();
			notifyObservers("invalid");
		}
	}

	@Override
	public final void onProviderDisabled(String s) {
	}

	@Override
	public final void onProviderEnabled(String s) {
	}

	@Override
	public final void onStatusChanged(String s, int i, Bundle bundle) {
	}

	// Widened to package access so the timeout task can flag a change
	@Override
	protected synchronized void setChanged() {
		super.setChanged();
	}

	public final int requestLocation(Context context, LocationManager manager) {
		int status = -1;
		appContext = context;
		Criteria criteria = new Criteria();
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		String provider = manager.getBestProvider(criteria, true);
		this.startTime = System.currentTimeMillis();
		// Cancels any earlier timeout so at most one is pending per handler. The timer is armed
		// before the provider check, so with no provider (status -1) observers still get "timeout"
		// after 20 s.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new LocationTimeoutTask(this, this, manager), 20000L);
		if (provider != null) {
			// minTime 0 and minDistance 0 ask for updates as often as the provider delivers them;
			// they continue until stopUpdates.
			manager.requestLocationUpdates(provider, 0L, 0.0F, this);
			status = 0;
		}

		return status;
	}

	public final void stopUpdates(LocationManager manager) {
		manager.removeUpdates(this);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private static SharedPreferences preferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(context.getResources().getString(
				R.string.preferences_name), 0);
	}

	public static void setGpsPermissionFlag(Context context) {
		SharedPreferences prefs = preferences(context);
		prefs.edit().putBoolean("gpsPermissionFlag", true).commit();
	}

	public static boolean hasGpsPermission(Context context) {
		return preferences(context).getBoolean("gpsPermissionFlag", false);
	}

	public static void setGpsTimestamp(Context context, long time) {
		preferences(context).edit().putLong("gpsTimeStamp", time).commit();
	}

	public static void saveLocation(Context context, Location location) {
		SharedPreferences.Editor editor = preferences(context).edit();
		editor.putString("lat", location.getLatitude() + "");
		editor.putString("lon", location.getLongitude() + "");
		editor.putString("gps_altitude", location.getAltitude() + "");
		editor.putString("gps_accuracy", location.getAccuracy() + "");
		// Stores the fix's own time in ms since epoch, not when it was received; the receive time
		// is kept separately under gpsTimeStamp.
		editor.putString("gps_age", location.getTime() + "");
		editor.commit();
	}

	public static Location loadLocation(Context context) {
		SharedPreferences prefs = preferences(context);
		// Rebuilds a Location from saved strings; with nothing saved every field is 0, so callers
		// cannot tell a missing fix from one at 0,0.
		Location location = new Location(context.getResources().getString(
				R.string.app_name));
		location.setLatitude(Double.parseDouble(prefs.getString("lat", "0")));
		location.setLongitude(Double.parseDouble(prefs.getString("lon", "0")));
		location.setAltitude(Float.parseFloat(prefs.getString(
				"gps_altitude", "0")));
		location.setAccuracy(Float.parseFloat(prefs.getString("gps_accuracy",
				"0")));
		location.setTime(Long.parseLong(prefs.getString("gps_age", "0")));

		return location;
	}

	public static double[] loadLatLon(Context context) {
		SharedPreferences prefs = preferences(context);
		double[] latLong = new double[2];
		latLong[0] = Double.parseDouble(prefs.getString("lat", "0"));
		latLong[1] = Double.parseDouble(prefs.getString("lon", "0"));
		return latLong;
	}

	public static boolean isGpsFixStale(Context context) {
		return System.currentTimeMillis()
				- preferences(context).getLong("gpsTimeStamp", 0L) > 1800000L;
	}
}

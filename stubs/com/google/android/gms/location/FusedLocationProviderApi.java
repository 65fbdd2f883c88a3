// Stand-in for Google Play services location (fused location of the Play services app, a host program): hands
// on to the platform LocationManager of the client's context, delivering updates on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

	/** The platform listeners (one per provider) registered for each of the app's listeners. */
	private final Map<LocationListener, List<Adapter>> adapters = new HashMap<LocationListener, List<Adapter>>();

	FusedLocationProviderApi() {
	}

	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest last-known location of the enabled providers, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager manager = manager(client);
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			LocationListener listener) {
		removeLocationUpdates(client, listener);
		LocationManager manager = manager(client);
		List<Adapter> registered = new ArrayList<Adapter>();
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				Adapter adapter = new Adapter(listener);
				// The request is ignored here: every enabled provider except the passive one is
				// asked to report as often as it can (0 ms, 0 m), whereas the real fused provider
				// follows the request's priority and interval.
				manager.requestLocationUpdates(provider, 0L, 0f, adapter, Looper.getMainLooper());
				registered.add(adapter);
			}
		}
		adapters.put(listener, registered);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		List<Adapter> registered = adapters.remove(listener);
		if (registered != null) {
			LocationManager manager = manager(client);
			for (Adapter adapter : registered) {
				manager.removeUpdates(adapter);
			}
		}
	}

	private static final class Adapter implements android.location.LocationListener {

		private final LocationListener listener;

		Adapter(LocationListener listener) {
			this.listener = listener;
		}

		public void onLocationChanged(Location location) {
			listener.onLocationChanged(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}

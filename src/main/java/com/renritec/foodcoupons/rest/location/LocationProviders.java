/*
 * Static checks of which location providers are turned on, using the system LocationManager.
 */
package com.renritec.foodcoupons.rest.location;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;

public final class LocationProviders {

	public static boolean isNetworkProviderEnabled(Context context) {
		boolean isEnabled = false;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		// Scans every known provider, enabled or not, for the network one; if the device has none,
		// the result stays false.
		for (String aProvider : providers) {
			if (aProvider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				isEnabled = locationManager.isProviderEnabled(aProvider);
				break;
			}
		}

		return isEnabled;
	}

	public static boolean isGpsOrNetworkEnabled(Context context) {
		boolean isEnabled = false;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		for (String aProvider : providers) {
			if (aProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
					|| aProvider
							.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				isEnabled = locationManager.isProviderEnabled(aProvider);
				// Stops at the first enabled match, so the result is true if either GPS or network
				// is on; a disabled match is overwritten by later ones.
				if (isEnabled) {
					break;
				}
			}
		}
		return isEnabled;
	}

}

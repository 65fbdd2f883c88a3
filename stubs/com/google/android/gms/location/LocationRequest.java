// Stand-in for Google Play services location (fused location of the Play services app, a host program):
// what is asked of the fused provider.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_LOW_POWER = 104;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/** The enabled platform providers are asked whatever the priority. */
	public LocationRequest setPriority(int priority) {
		return this;
	}
}

// Stand-in for Google Play services location (fused location of the Play services app, a host program):
// receives location updates.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}

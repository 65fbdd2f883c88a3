// Stand-in for Google Play services (common): the result of connecting to the Play services app, a host program.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

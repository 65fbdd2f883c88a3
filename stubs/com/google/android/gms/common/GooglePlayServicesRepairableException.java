// Stand-in for Google Play services (common): thrown by the real client when the Play services app needs an update.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {

	private GooglePlayServicesRepairableException() {
	}
}

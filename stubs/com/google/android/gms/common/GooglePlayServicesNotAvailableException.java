// Stand-in for Google Play services (common): thrown by the real client when the Play services app is missing.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

	private GooglePlayServicesNotAvailableException() {
	}
}

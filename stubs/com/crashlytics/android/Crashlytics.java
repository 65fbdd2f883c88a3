// Stand-in for Crashlytics (Fabric's crash-reporting kit, an outside crash service): reports nothing.
package com.crashlytics.android;

public final class Crashlytics {

	public Crashlytics() {
	}
}

// Stand-in for the Fabric SDK (starts outside kits such as Crashlytics, an outside crash service): starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

	private Fabric() {
	}

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}

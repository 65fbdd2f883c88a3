// Stand-in for the Play services advertising-id client (the Play services app is a host program): hands back a
// random id made once and kept for the install in the stand-in's own SharedPreferences; ad tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {

	private static final String PREFS_NAME = "gms_advertising_id";
	private static final String KEY_ID = "id";

	private AdvertisingIdClient() {
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException,
			IllegalStateException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// This stub does no main-thread check, unlike the real client, which throws
		// IllegalStateException when called on the main thread.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return new Info(id);
	}

	public static final class Info {

		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}

// Stand-in for Google App Indexing (Play services appindexing, an outside search-indexing service): records nothing.
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndexApi {

	/** A deep link of a viewed page; the app only passes empty lists of them. */
	public static final class AppIndexingLink {

		private AppIndexingLink() {
		}
	}

	AppIndexApi() {
	}

	public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
			List<AppIndexingLink> outLinks) {
	}

	public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
	}
}

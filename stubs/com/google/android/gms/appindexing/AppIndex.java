// Stand-in for Google App Indexing (Play services appindexing, an outside search-indexing service).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

	public static final Api APP_INDEX_API = new Api();

	public static final AppIndexApi AppIndexApi = new AppIndexApi();

	private AppIndex() {
	}
}

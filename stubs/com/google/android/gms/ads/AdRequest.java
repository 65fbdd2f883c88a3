// Stand-in for Google Mobile Ads (Play services ads SDK, an outside ad service): an ad request, which here asks for nothing.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

// Stand-in for Google Mobile Ads (Play services ads SDK, an outside ad service): the callbacks an ad reports to.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}

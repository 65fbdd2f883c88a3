// Stand-in for Google Mobile Ads (Play services ads SDK, an outside ad service): a banner view. No ad is
// fetched; loadAd shows a blank placeholder of the banner's size and reports onAdLoaded on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;
	private AdListener adListener;
	private boolean loaded;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	/** For layouts that hold the banner. */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		// no ad service to ask
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loading always succeeds here, whereas the real AdView fetches an ad over the network and may
	 * report onAdFailedToLoad instead.
	 */
	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (destroyed) {
					return;
				}
				loaded = true;
				requestLayout();
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		AdSize size = adSize != null ? adSize : AdSize.BANNER;
		if (!loaded) {
			setMeasuredDimension(0, 0);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (size.widthDp * density), widthMeasureSpec),
				resolveSize((int) (size.heightDp * density), heightMeasureSpec));
	}
}

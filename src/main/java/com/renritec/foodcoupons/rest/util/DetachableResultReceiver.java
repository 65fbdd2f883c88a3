package com.renritec.foodcoupons.rest.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

public class DetachableResultReceiver extends ResultReceiver {
	private ResultCallback callback;

	@Override
	protected void onReceiveResult(int code, Bundle resultData) {
		if (callback != null) {
			callback.onReceiveResult(code, resultData);
		} else {
			Log.w("DetachableResultReceiver", "Dropping result on floor for code " + code + ": "
					+ resultData);
		}
	}

	/**
	 * The main looper's handler makes onReceiveResult run on the main thread, whichever thread
	 * calls send.
	 */
	public DetachableResultReceiver(ResultCallback callback) {
		super(new Handler(Looper.getMainLooper()));
		this.callback = callback;
	}
}

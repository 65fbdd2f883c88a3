package com.renritec.foodcoupons.rest.util;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

public class DetachableResultReceiver extends ResultReceiver {
	private ResultCallback callback;

	@Override
	protected void onReceiveResult(int code, Bundle resultData) {
		if (callback != null) {

		} else {
			Log.w("DetachableResultReceiver", "Dropping result on floor for code " + code + ": "
					+ resultData.toString());
		}
	}

	/**
	 * Passing a null handler makes onReceiveResult run directly on whichever thread calls send.
	 */
	protected DetachableResultReceiver() {
		super(null);
	}
}

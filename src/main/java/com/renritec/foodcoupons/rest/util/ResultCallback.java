package com.renritec.foodcoupons.rest.util;

import android.os.Bundle;

/**
 * Receives what DetachableResultReceiver is sent, on the main thread.
 */
public interface ResultCallback {

	void onReceiveResult(int resultCode, Bundle resultData);
}

/*
 * Callback RequestManager calls for each finished request; every listener receives every result
 * and picks out its own ids.
 */
package com.renritec.foodcoupons.rest.data.requestmanager;

import android.os.Bundle;

/**
 * Hears the end of every request started through RequestManager, on the main thread. resultCode
 * is 0 on success and -1 otherwise; an error payload holds
 * "com.renritec.foodcoupons.rest.renritec.extras.error" (1 connection, 2 parse).
 */
public interface RequestListener {

	void onRequestFinished(int requestId, int resultCode, Bundle payload);
}

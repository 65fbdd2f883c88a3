/*
 * Reports the outcome of a worker request to the caller through the ResultReceiver carried in the
 * request Intent. Each sender picks a result code, 0 for success and -1 otherwise, and failure
 * senders add an error code to the result Bundle. deliverResult then adds the request id and sends
 * the result.
 */
package com.renritec.foodcoupons.rest.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public abstract class BaseWorkerService extends MultiThreadService {

	public BaseWorkerService(int threadCount) {
		super(threadCount);
	}

	public static final String tag = BaseWorkerService.class.getSimpleName();

	protected static void sendSuccess(Intent intent, Bundle resultData) {
		deliverResult(intent, resultData, 0);
	}

	protected static void sendCompletion(Intent intent) {
		deliverResult(intent, null, -1);
	}

	protected static void sendConnectionError(Intent intent) {
		Bundle resultData = new Bundle();
		resultData.putInt("com.renritec.foodcoupons.rest.renritec.extras.error", 1);
		deliverResult(intent, resultData, -1);
	}

	protected static void sendJsonError(Intent intent) {
		Bundle resultData = new Bundle();
		resultData.putInt("com.renritec.foodcoupons.rest.renritec.extras.error", 2);
		deliverResult(intent, resultData, -1);
	}

	/**
	 * If the Intent has no receiver, nothing is sent. A null result is replaced by an empty Bundle
	 * so the request id always has a place. The id defaults to -1 when the Intent lacks it.
	 */
	private static void deliverResult(Intent intent, Bundle result, int state) {
		ResultReceiver receiver = intent.getParcelableExtra("com.renritec.foodcoupons.extras.receiver");
		if (receiver != null) {
			if (result == null) {
				result = new Bundle();
			}

			int requestId = intent.getIntExtra("com.renritec.foodcoupons.extras.requestId", -1);
			result.putInt("com.renritec.foodcoupons.rest.renritec.extras.requestId", requestId);
			receiver.send(state, result);
		}
	}
}

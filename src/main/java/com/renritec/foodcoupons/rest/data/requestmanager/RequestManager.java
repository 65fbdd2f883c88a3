/*
 * Singleton that turns each request method into a WorkerService intent and fans the results back
 * out. start tags the intent with a worker type, the caller's parameters, a fresh request id and
 * the shared receiver; the receiver reads the id back from the result bundle and calls every
 * registered listener with it. Callers register a listener before starting a request and compare
 * ids in the callback.
 */
package com.renritec.foodcoupons.rest.data.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.service.WorkerService;
import com.renritec.foodcoupons.rest.util.DetachableResultReceiver;
import com.renritec.foodcoupons.rest.util.ResultCallback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts WorkerService requests and hands each result to every listener. Each request method
 * returns the id its result will carry; listeners ignore ids that are not theirs.
 */
public final class RequestManager {

	private static RequestManager instance;

	private final Context context;

	// Listeners remove themselves while results are dispatched, so the list is copied on write.
	private final CopyOnWriteArrayList<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

	/**
	 * One receiver serves every request; it travels in each intent and routes results to the whole
	 * listener list rather than to one caller.
	 */
	private final DetachableResultReceiver receiver = new DetachableResultReceiver(new ResultCallback() {
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// A result bundle without this key reports -1, an id start does not hand out since ids
			// count up from 0.
			int requestId = resultData.getInt("com.renritec.foodcoupons.rest.renritec.extras.requestId", -1);
			// The loop walks a snapshot of the list, so a listener that removes itself here still
			// lets the rest be called.
			for (RequestListener listener : listeners) {
				listener.onRequestFinished(requestId, resultCode, resultData);
			}
		}
	});

	/**
	 * Counts from 0 per manager: the first request gets 0, the next 1, and a new manager starts
	 * again at 0.
	 */
	private int nextRequestId;

	private RequestManager(Context context) {
		this.context = context;
	}

	/** One manager per application (a test run brings a new application each time). */
	public static synchronized RequestManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Comparing application contexts, not just null, rebuilds the manager, dropping its
		// listeners and id counter, when the application changes.
		if (instance == null || instance.context != application) {
			instance = new RequestManager(application);
		}
		return instance;
	}

	public void addListener(RequestListener listener) {
		// addIfAbsent keeps a listener from being registered twice, so it is called once per
		// result however often it is added.
		listeners.addIfAbsent(listener);
	}

	public void removeListener(RequestListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The launch requests: subscriber registration (its secret id goes with later requests), app
	 * configuration and the filter rules.
	 */
	public void startRequests() {
		// The ids of these three are discarded, so only a listener that accepts any id acts on
		// their results.
		start(16, null);
		start(21, null);
		start(20, null);
	}

	public int requestDeals(Bundle params) {
		return start(0, params);
	}

	public int requestCategoryUpdate() {
		return start(1, null);
	}

	public int requestProductDetail(Bundle params) {
		return start(2, params);
	}

	public int requestSearch(Bundle params) {
		return start(3, params);
	}

	public int requestHints(Bundle params) {
		return start(4, params);
	}

	public int requestDealDetail(Bundle params) {
		return start(5, params);
	}

	public int requestLocalOffers(Bundle params) {
		return start(6, params);
	}

	public int requestLocalDeals(Bundle params) {
		return start(8, params);
	}

	/** The shopping-alert category sync. */
	public int requestCategories(Bundle params) {
		return start(9, params);
	}

	public int requestFeedError(Bundle params) {
		return start(10, params);
	}

	public int requestAlert(Bundle params) {
		return start(11, params);
	}

	public int requestJanrainAccount(Bundle params) {
		return start(12, params);
	}

	public int requestHistory(Bundle params) {
		return start(13, params);
	}

	/** Alert and newsletter subscriptions. */
	public int requestJanrainAlerts(Bundle params) {
		return start(15, params);
	}

	public int requestEmailChange(Bundle params) {
		return start(17, params);
	}

	public int requestExpressPreferences(Bundle params) {
		return start(18, params);
	}

	/**
	 * synchronized keeps concurrent callers from getting the same id; the id is returned before
	 * the service runs, so callers can store it before the result arrives.
	 */
	private synchronized int start(int workerType, Bundle params) {
		int requestId = nextRequestId++;
		Intent intent = new Intent(context, WorkerService.class);
		intent.putExtra("com.renritec.foodcoupons.extras.workerType", workerType);
		intent.putExtra("com.renritec.foodcoupons.extras.BundleData", params);
		intent.putExtra("com.renritec.foodcoupons.extras.requestId", requestId);
		intent.putExtra("com.renritec.foodcoupons.extras.receiver", receiver);
		context.startService(intent);
		return requestId;
	}
}

/*
 * Runs each background request by passing it to a worker chosen by the integer worker-type extra,
 * then reports the outcome to the caller's receiver. onHandleIntent runs on one of the service's
 * pool threads. It reads the optional BundleData extra, calls the chosen worker's static method
 * and forwards the returned Bundle with sendSuccess. A JSONException becomes a JSON error reply
 * and a ConnectionException a connection error reply. Any other exception, or an unknown type,
 * ends in a plain completion reply.
 */
package com.renritec.foodcoupons.rest.service;

import android.content.Intent;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.worker.AppConfigurationWorker;
import com.renritec.foodcoupons.rest.worker.EmailRegistrationWorker;
import com.renritec.foodcoupons.rest.worker.AlertWorker;
import com.renritec.foodcoupons.rest.worker.CategoryWorker;
import com.renritec.foodcoupons.rest.worker.DealsWorker;
import com.renritec.foodcoupons.rest.worker.ExpressPreferencesWorker;
import com.renritec.foodcoupons.rest.worker.FeedErrorWorker;
import com.renritec.foodcoupons.rest.worker.FilterRuleWorker;
import com.renritec.foodcoupons.rest.worker.HistoryWorker;
import com.renritec.foodcoupons.rest.worker.JanrainWorker;
import com.renritec.foodcoupons.rest.worker.LocalDealsRequest;
import com.renritec.foodcoupons.rest.worker.LocalOffersRequest;
import com.renritec.foodcoupons.rest.worker.NewsDetailsRequest;
import com.renritec.foodcoupons.rest.worker.ProductDetailSync;
import com.renritec.foodcoupons.rest.worker.SubscriberRegistration;
import com.renritec.foodcoupons.rest.worker.HintSync;
import com.renritec.foodcoupons.rest.worker.SearchSync;
import com.renritec.foodcoupons.rest.worker.CategorySync;
import com.renritec.foodcoupons.rest.worker.SubscriptionWorker;
import com.renritec.foodcoupons.rest.exception.ConnectionException;

import org.json.JSONException;

public class WorkerService extends BaseWorkerService {

	private static final String TAG = WorkerService.class.getSimpleName();

	public WorkerService() {
		// The fixed pool has three threads, so at most three requests run at once and later ones
		// wait in the executor's queue.
		super(3);
	}

	/**
	 * Called once per started Intent, on a pool thread, through WorkerRunnable. The service checks
	 * for idleness only after a request's future finishes, so a call that never returns keeps the
	 * service alive.
	 */
	@Override
	protected final void onHandleIntent(Intent intent) {
		// A missing extra yields -1, which matches no case and lands in the default branch.
		int workerType = intent.getIntExtra("com.renritec.foodcoupons.extras.workerType", -1);
		// Requests run on several threads at once, so each one keeps its own result
		Bundle resultBundle;
		try {
			// Categories (1), category sync (7, 9), subscriber registration (16), filter rules (20)
			// and app configuration (21) call their worker without the BundleData extra.
			switch (workerType) {
			// Types that take input read the BundleData extra. When the caller left it out,
			// getBundleExtra returns null and that null goes straight to the worker.
			case 0: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				// sendSuccess replies with code 0 and adds the request id to the worker's Bundle.
				// If the worker returns null, a reply still goes out, because deliverResult
				// substitutes an empty Bundle.
				resultBundle = DealsWorker.fetchDeals(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 1: {
				resultBundle = CategoryWorker.fetchCategories(this);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 2: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = ProductDetailSync.fetchProductDetails(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 3: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = SearchSync.searchProducts(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 4: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = HintSync.searchHints(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 5: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = NewsDetailsRequest.fetchNewsDetails(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 6: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = LocalOffersRequest.fetchLocalOffers(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 7: {
				resultBundle = CategorySync.syncCategories(this);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 8: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = LocalDealsRequest.fetchLocalDeals(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 9: {
				// Calls the same sync as type 7, with no input.
				resultBundle = CategorySync.syncCategories(this);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 10: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = FeedErrorWorker.runFeedErrorWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 11: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = AlertWorker.doWork(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 12: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = JanrainWorker.runJanrainWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 13:{
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = HistoryWorker.runHistoryWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
				break;
			case 14:{
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				// Calls the same worker as type 12, passing this request's data.
				resultBundle = JanrainWorker.runJanrainWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
			break;
			case 15:{
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = SubscriptionWorker.doWork(this, data);
				sendSuccess(intent, resultBundle);
			}
			break;

			case 16:{
				resultBundle = SubscriberRegistration.registerSubscriber(this);
				sendSuccess(intent, resultBundle);
			}
			break;

			case 17:{
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = EmailRegistrationWorker.registerEmail(this, data);
				sendSuccess(intent, resultBundle);
			}
			break;

			case 18: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				resultBundle = ExpressPreferencesWorker.runExpressPreferencesWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
			break;

			case 19: {
				Bundle data = intent.getBundleExtra("com.renritec.foodcoupons.extras.BundleData");
				// Calls the same worker as type 18, passing this request's data.
				resultBundle = ExpressPreferencesWorker.runExpressPreferencesWorker(this, data);
				sendSuccess(intent, resultBundle);
			}
			break;


			case 20: {
				resultBundle = FilterRuleWorker.runFilterRuleWorker(this);
				sendSuccess(intent, resultBundle);
			}
			break;

			case 21: {
				resultBundle = AppConfigurationWorker.fetchAppConfiguration(this);
				sendSuccess(intent, resultBundle);
			}
			break;


			// The reply carries code -1 and no error extra. The caller can therefore tell this
			// case apart from a connection or JSON error, which both set an error code.
			default:
				AppLog.log(TAG, "This worker type is not implemented");
				sendCompletion(intent);
				break;
			}

		} catch (JSONException e) {
			// A JSONException raised by a worker is reported with error code 2. No success reply
			// has gone out for this request before this point.
			AppLog.log(TAG, "JSONException", e);
			sendJsonError(intent);
		} catch (ConnectionException e) {
			AppLog.log(TAG, "RuntimeException", e);
			// Placed before the general Exception handler so that a ConnectionException gets its
			// own error code, 1, rather than a plain completion.
			sendConnectionError(intent);
		} catch (Exception e) {
			// Any other exception, including runtime ones, is caught here and ends in a completion
			// reply. The FutureTask therefore completes normally, and its done hook still posts
			// the idle check.
			AppLog.log(TAG, "Error", e);
			sendCompletion(intent);
		}
	}

}

/*
 * Manages the user's coupon history on the server and mirrors changes into the local history table
 * through ContentProvider batches. The byte mode picks the action: 1 fetches one page, 2 deletes
 * listed ids, 3 deletes everything, and 4 posts caller-supplied JSON. A first switch builds the
 * URL and rejects unknown modes. A second switch sends the request and parses it with
 * HistoryParser. Each mode then copies the status, error code and message into the returned
 * Bundle.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.rest.d.HistoryItem;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.HistoryParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class HistoryWorker extends BaseWorker {

	private static byte mode;
	// makes sure we clear existing history items on replace.
	private static boolean clearExisting = true;

	public static Bundle runHistoryWorker(Context context, Bundle intentData) throws OperationApplicationException, RemoteException,
			URISyntaxException, JSONException {
		Bundle payload = new Bundle();
		mode = intentData.getByte("historyworkermode");
		// generate request
		String urlStr;
		switch (mode) {
			case 1: {
				StringBuilder sb = new StringBuilder("https://api.couponshop.example/history?page=page_val");
				String nextPage = intentData.getString("nextPage");
				int index = sb.indexOf("page_val");
				// "page_val" is 8 characters, so exactly the placeholder is replaced; nextPage "3"
				// gives page=3, and a null nextPage makes replace throw.
				sb.replace(index, index + 8, nextPage);

				boolean next = intentData.getBoolean("next");
				// A true next appends this page to rows already stored; false makes the save begin
				// by deleting them.
				if (next) {
					clearExisting = false;
				} else {
					clearExisting = true;
				}
				urlStr = sb.toString();

				break;
			}
			case 2: {
				String historyId = intentData.getString("history_id");
				// A null history_id falls through into default and throws, so mode 2 never runs
				// without ids; cases 3 and 4 sit after default and still match normally.
				if (historyId != null) {
					urlStr = "https://api.couponshop.example/history/" + historyId;
					break;
				}
			}
			default:
				throw new URISyntaxException("Worker mode not set.",
						"CouponShop: The caller for this method has not set the" + "worker mode.");
			case 3:
				urlStr = "https://api.couponshop.example/history/All";
				break;
			case 4:
				urlStr = "https://api.couponshop.example/history";
				break;
		}

		ArrayList<Header> headers = buildHeaders(context);
		HashMap<String, Object> responseMap;
		NetworkResponse networkResponse;
		switch (mode) {
			case 1:
				networkResponse = NetworkConnection.request(urlStr, Method.GET, null, headers, false, context);
				responseMap = HistoryParser.parseHistory(networkResponse.body);
				// payload is replaced by the Bundle holding the paging keys, and the status fields
				// are added to it after the switch.
				payload = saveHistoryList(responseMap, context);
				break;

			case 2:
			case 3: {
				networkResponse = NetworkConnection.request(urlStr, Method.DELETE, null, headers, false, context);

				responseMap = HistoryParser.parseStatusResponse(networkResponse.body);

				String responseStatus = (String) responseMap.get("response_status");
				// Local rows are deleted only after the server reports success, matched without
				// regard to case; a failed delete leaves the table untouched.
				if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
					ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
					if (mode == 3) {
						batch.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI).build());
					} else if (mode == 2) {
						String historyId = intentData.getString("history_id");
						// Ids are comma-separated and trimmed, with one placeholder each; "12,
						// 15,20" gives HISTORY_ID IN (?,?,?) bound to 12, 15 and 20.
						String[] historyIds = historyId.split(",");
						StringBuilder placeholders = new StringBuilder();
						for (int i = 0; i < historyIds.length; i++) {
							historyIds[i] = historyIds[i].trim();
							placeholders.append(i == 0 ? "?" : ",?");
						}
						batch.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI)
								.withSelection("HISTORY_ID IN (" + placeholders + ")", historyIds).build());
					}
					context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", batch);
				}
				break;
			}

			case 4: {
				String jsonData = intentData.getString("historyworkerjsondata");
				AppLog.log("HistoryWorker", "jsonData= " + jsonData);

				// The JSON goes as the request body with no params, and this mode changes no local
				// rows.
				networkResponse = NetworkConnection.requestWithBody(urlStr, Method.POST,
						null, headers, true,jsonData,false,context);

				responseMap = HistoryParser.parseStatusResponse(networkResponse.body);
				break;
			}

			default:
				throw new URISyntaxException("Worker mode not set.",
						"CouponShop: The caller for this method has not set the" + "worker mode.");
		}
		payload.putString("response_status", (String) responseMap.get("response_status"));
		payload.putString("error_code", (String) responseMap.get("error_code"));
		payload.putString("error_msg", (String) responseMap.get("error_msg"));
		return payload;
	}

	/**
	 * A missing history_list counts as empty. With clearExisting true, even an empty successful
	 * response wipes all stored rows; a failed one keeps them. The delete is queued first so new
	 * rows survive it.
	 */
	private static Bundle saveHistoryList(HashMap<String, Object> responseData, Context context)
			throws OperationApplicationException, RemoteException {
		ArrayList<HistoryItem> historyList = (ArrayList<HistoryItem>) responseData.get("history_list");
		int size;
		if (historyList != null)
			size = historyList.size();
		else
			size = 0;
		Bundle workerPayload = new Bundle();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if (clearExisting && "Success".equals(responseData.get("response_status"))) {
			batch.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI).build());
		}
		// Rows are queued whatever the status, so a failed response that still carries a list
		// inserts it without the delete.
		for (int i = 0; i < size; i++) {
			HistoryContract.addHistoryOperation(HistoryContract.CONTENT_URI, batch, historyList.get(i));
		}

		// The batch is applied before the paging keys are read.
		context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", batch);
		String responseStatus = (String) responseData.get("response_status");
		if ("Success".equals(responseStatus)) {
			// On success the parser must supply next as a Boolean, since unboxing a missing value
			// throws; both success checks here match case exactly.
			workerPayload.putBoolean("next", (Boolean) responseData.get("next"));
			workerPayload.putString("nextPage", (String) responseData.get("nextPage"));
			workerPayload.putString("page", (String) responseData.get("page"));
		}
		return workerPayload;
	}
}

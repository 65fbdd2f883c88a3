/*
 * Sends or fetches the user's express preferences, depending on the byte mode in the intent
 * Bundle, and returns a Bundle with the server's status fields. Mode 1 posts the categories,
 * vendors and email and push flags as params. Mode 2 reads the saved categories, vendors and email
 * flag back. Both modes build headers, clear the params, call NetworkConnection and pass the body
 * to ExpressPreferencesParser. Any other mode makes no request and returns an empty Bundle.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.ExpressPreferencesParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class ExpressPreferencesWorker extends BaseWorker {
	/**
	 * Static, so it holds the mode of the last call; each call overwrites it before testing it.
	 */
	private static byte mode;

	public static Bundle runExpressPreferencesWorker(Context context,
			Bundle intentData) throws JSONException {
		Bundle workerResponse = new Bundle();
		ArrayList<Header> headers = buildHeaders(context);
		// requestParams is the worker thread's own map, reused by its next request, so it is
		// emptied before this request adds its own values.
		clearParams();
		mode = intentData.getByte("expresspreferencesworkermode");
		if (mode == 1) {

			String categories = intentData.getString("categories");
			String vendors = intentData.getString("vendors");
			String emailOn = intentData.getString("emailOn");
			String pushOn = intentData.getString("pushOn");

			// The copies keep the raw inputs apart from what is sent: a null or empty categories
			// or vendors value becomes "-1", while emailOn and pushOn go out unchanged, even when
			// null.
			String catTemp = categories;
			String vendTemp = vendors;

			// "-1" is sent when nothing is selected
			if (TextUtils.isEmpty(categories)) {
				catTemp = "-1";
			}
			if (TextUtils.isEmpty(vendors)) {
				vendTemp = "-1";
			}

			putParam("categories", catTemp);
			putParam("vendors", vendTemp);
			putParam("emailOn", emailOn);
			putParam("pushOn", pushOn);

			String url = "https://api.couponshop.example/register/expprefs";

			NetworkResponse connectionResponse = NetworkConnection.requestWithBody(url,
					Method.POST, requestParams.get(), headers, true, null, false,
					context);

			HashMap<String, Object> responseMap = ExpressPreferencesParser
					.parseStatus(connectionResponse.body);

			workerResponse.putString("response_status",
					(String) responseMap.get("response_status"));
			workerResponse.putString("error_code",
					(String) responseMap.get("error_code"));
			workerResponse.putString("error_msg",
					(String) responseMap.get("error_msg"));

		} else if (mode == 2) {

			String url = "https://api.couponshop.example/register/getExpprefs";
			// This mode puts no params, so the request carries whatever is left after clearParams.
			NetworkResponse connectionResponse = NetworkConnection.requestWithBody(url,
					Method.GET, requestParams.get(), headers, true, null, false,
					context);

			HashMap<String, Object> responseMap = ExpressPreferencesParser
					.parseExpressPreferences(connectionResponse.body);
			// The reads below need the parser to have stored a Bundle under EXPRESSPREFERENCES;
			// only vendors, categories and emailOn are copied out, not pushOn.
			Bundle expressPreferencesData = (Bundle) responseMap
					.get("EXPRESSPREFERENCES");
			workerResponse.putString("response_status",
					(String) responseMap.get("response_status"));
			workerResponse.putString("error_code",
					(String) responseMap.get("error_code"));
			workerResponse.putString("error_msg",
					(String) responseMap.get("error_msg"));

			String vendorList = (String) expressPreferencesData
					.get("vendors");
			String catList = (String) expressPreferencesData
					.get("categories");
			String emailNotificationsOn = (String) expressPreferencesData
					.get("emailOn");

			workerResponse.putString("vendors", vendorList);
			workerResponse.putString("categories", catList);
			workerResponse.putString("emailOn", emailNotificationsOn);
		}
		return workerResponse;
	}
}

/*
 * Registers or deletes the user's account after a social sign-in, chosen by a byte mode in the
 * intent Bundle. Mode 1 posts the saved sign-in email, user id, provider name and access token. On
 * success it stores the returned login id and existing-user flag. Mode 2 sends a DELETE with no
 * params. Both modes copy the status, error code and message into the returned Bundle, and any
 * other mode throws URISyntaxException.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.AccountParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class JanrainWorker extends BaseWorker {

	/**
	 * Static, so it is shared across calls; each call sets it before the switch reads it.
	 */
	private static byte mode;
	
	public static Bundle runJanrainWorker(Context context, Bundle intentData) throws URISyntaxException, JSONException {

		mode = intentData.getByte("janrainworkermode");
		Bundle workerResponse = new Bundle();
		switch (mode) {
			case 1:

				// genarate and execute the request.
				ArrayList<Header> headers = buildHeaders(context);
				clearParams();

				SharedPreferences preference = AppPreferences.getPreferences(context);

				// email comes from JANRAIN_VERIFIED_EMAIL, and userId comes from
				// JANRAIN_IDENTIFIRE. Missing values are sent as empty strings.
				String janrainEmail = preference.getString("JANRAIN_VERIFIED_EMAIL", "");
				String janrainUserId = preference.getString("JANRAIN_IDENTIFIRE", "");
				String janrainProviderAccountType = preference.getString("JANRAIN_PROVIDER_NAME", "");
				String janrainAccessToken = preference.getString("JANRAIN_TOKEN", "");

				putParam("email", janrainEmail);
				putParam("userId", janrainUserId);
				putParam("loginAcctType", janrainProviderAccountType);
				putParam("accesstoken", janrainAccessToken);

				String url = "https://api.couponshop.example/register/user";

				// The four values put above are sent as params, and AccountParser.parseLogin turns
				// the body into the map read below.
				NetworkResponse connectionResponse = NetworkConnection.requestWithBody(url, Method.POST,
						requestParams.get(), headers,  true,null, false,context);
				HashMap<String, Object> responseMap = AccountParser.parseLogin(connectionResponse.body);
				String responseStatus = (String) responseMap.get("response_status");
				workerResponse.putString("response_status", responseStatus);
				workerResponse.putString("error_code", (String) responseMap.get("error_code"));
				workerResponse.putString("error_msg", (String) responseMap.get("error_msg"));

				// responseStatus must be non-null here, and the match ignores case; a failed login
				// leaves the saved sign-in data unchanged.
				if (responseStatus.equalsIgnoreCase("Success")) {
					// Save Login Data to preference
					SharedPreferences.Editor editor = preference.edit();
					editor.putString("JANRAIN_LOGIN_ID", (String) responseMap.get("user_login_id") );
					// The cast and unboxing need the parser to supply is_existing_user whenever
					// the status is Success; otherwise this line throws.
					editor.putBoolean("JANRAIN_IS_EXISTING_USER",(Boolean) responseMap.get("is_existing_user"));
					// enable_ALERT is switched on after each successful login, and all three
					// values are written in a single commit.
					editor.putBoolean("enable_ALERT", true);
					editor.commit();
				}
				break;
			case 2:
				// genarate and execute the request.
				ArrayList<Header> headers2 = buildHeaders(context);
				// Params are cleared, but this DELETE passes null for them, so none are sent.
				clearParams();

				String url2 = "https://api.couponshop.example/account/delete";

				NetworkResponse connectionResponse2 = NetworkConnection.requestWithBody(url2,Method.DELETE, null, headers2,  true,null, false,context);
				HashMap<String, Object> responseMap2 = AccountParser.parseBasicResponse(connectionResponse2.body);
				String responseStatus2 = (String) responseMap2.get("response_status");
				workerResponse.putString("response_status", responseStatus2);
				workerResponse.putString("error_code", (String) responseMap2.get("error_code"));
				workerResponse.putString("error_msg", (String) responseMap2.get("error_msg"));
				break;
			default:
				throw new URISyntaxException("Worker mode not set.", "CouponShop: The caller for this method has not set the"
						+ "worker mode.");
		}
		return workerResponse;
	}
}

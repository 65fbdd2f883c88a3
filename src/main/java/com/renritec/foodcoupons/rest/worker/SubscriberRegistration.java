/*
 * Registers the device with the subscriber service. It builds a device id, posts it together with
 * the platform id and, on Success, saves the returned user secret id in app preferences. The
 * result Bundle carries the status, error code and error message from the parsed reply.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.SubscriberResponseParser;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class SubscriberRegistration extends BaseWorker {
	
	public static Bundle registerSubscriber(Context context) throws JSONException {
		String deviceID = null;
		Bundle bundle = new Bundle();

		ArrayList<Header> headers = buildHeaders(context);

		// The parameters are reset before the putParam calls below, then read back through
		// requestParams.get() for the POST body.
		clearParams();
		
		deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Fall back to a random ID when the platform ID is missing or not usable
		if(null == deviceID || deviceID.equals("9774d56d682e549c") || deviceID.length() < 15){
			// For the fallback, a 64-bit non-negative random value is written in hex. That gives
			// at most 16 characters, and fewer when the leading digits are zero.
			SecureRandom random = new SecureRandom();
			deviceID = new BigInteger(64, random).toString(16);
		}
		
		putParam("deviceID", deviceID);
		putParam("platformID", platformId);
		
		NetworkResponse httpResponse = NetworkConnection.requestWithBody("https://api.deals.example/register/subscriber", Method.POST, requestParams.get(), headers, true, null, false, context);
		
		String jsonResponse = httpResponse.body;
		HashMap<String, Object> hashmap = SubscriberResponseParser.parse(jsonResponse);
		String responseStatus = (String) hashmap.get("response_status");
		bundle.putString("response_status", responseStatus);
		bundle.putString("error_code", (String) hashmap.get("error_code"));
		bundle.putString("error_msg", (String) hashmap.get("error_msg"));
		// The status is compared case-insensitively here, so "success" also counts. A reply with
		// no status throws.
		if (responseStatus.equalsIgnoreCase("Success")) {
			//Get the SharedPreferences for our app
			SharedPreferences sharedPreferences = AppPreferences.getPreferences(context);
			//Create the Editor Object
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The secret is saved under USER_SECRET_ID only on Success; a failed call leaves any
			// earlier value in place.
			editor.putString("USER_SECRET_ID", (String) hashmap.get("user_secret_id"));
			editor.commit();
		}
		return bundle;
	}

}

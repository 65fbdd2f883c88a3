/*
 * Downloads the coupon filter rules, checks their status with CouponRuleParser, and caches the raw
 * JSON body and download time in the app's named SharedPreferences. The returned Bundle is always
 * empty, so callers learn the outcome only from the stored values.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.CouponRuleParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class FilterRuleWorker extends BaseWorker {

	public static Bundle runFilterRuleWorker(Context context) throws JSONException {
		Bundle workerResponse = new Bundle();
		ArrayList<Header> headers = buildHeaders(context);
		clearParams();
		String urlStr = "https://www.couponshop.example/Filter_Rule.json";
		NetworkResponse connectionResponse = NetworkConnection.requestWithBody(urlStr, Method.GET,
				requestParams.get(), headers,  true,null, false,context);
		
		
		AppLog.log("FilterRuleWorker", "Url is : "+urlStr);
		
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.preferences_name), 0);
		// The body is stored only when it parses as Success, so a failed response keeps the saved
		// JSON and the old timestamp.
		
		HashMap<String,Object> filterRuleMap = CouponRuleParser.parseCouponRules(connectionResponse.body);
		
		
		Object responseStatus = filterRuleMap.get("response_status");
	    
		// The match ignores case and needs the parser to return a non-null response_status; any
		// other status leaves the cache as it was.
		if(responseStatus.toString().equalsIgnoreCase("Success")){
			// Each of the three edits commits on its own, so the removal, the new body and the
			// timestamp are written one after another rather than as one change.
			preferences.edit().remove("FILTER_RULE_JSON_DATA").commit();
			preferences.edit().putString("FILTER_RULE_JSON_DATA", connectionResponse.body).commit();
			preferences.edit().putLong("TIME_STAMP_FILTER_RULE", System.currentTimeMillis()).commit();
		}
		return workerResponse;
	}
}

/*
 * Serializes an array of alert bundles into one JSON object of the form {"Alert":[...]}, with one
 * object per bundle. The emailOn, pushOn, price, category and localDealsOn values are written
 * bare, while alertType, manuPartNumber, upc, imageURL and keyword are passed through
 * JsonValues.toJsonValue. The static VendorPreferenceFragment.emailOnly flag forces email on and
 * push off for every bundle in a single call, and it is then cleared.
 */
package com.renritec.foodcoupons.rest.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.common.JsonValues;
import com.renritec.foodcoupons.rest.ui.VendorPreferenceFragment;

/**
 * This class converts bundles which contain alert info to a json string
 */
public final class AlertJson {

	public static String toJson(Bundle[] bundles) {
		StringBuilder alerts = new StringBuilder("{\"Alert\":[");
		int length = 0;
		// A null or empty array leaves length at 0, so the result is {"Alert":[]}.
		if( bundles!=null && bundles.length > 0) {
			length = bundles.length;
		}
		for( int count = 0; count<length; count++) {
			
			if (count > 0)
				alerts.append(",");
		
			// The bundles passed in are changed in place, so the caller sees the forced values
			// after the call returns.
			if(VendorPreferenceFragment.emailOnly){
				bundles[count].putString("pushOn", "0");
				bundles[count].putString("emailOn", "1");
			}
		
			String keyword = bundles[count].getString("keyword");
			// Quotes are removed; other characters such as a backslash or newline are escaped
			// below.
			if (!TextUtils.isEmpty(keyword) && keyword.contains("\"")) {
				keyword = keyword.replace("\"", "");
			}
			// For example, a price of "$1,299.00 " is written as 1299.00 once the dollar sign,
			// commas and surrounding spaces are removed.
			alerts.append("{\"emailOn\":").append(bundles[count].getString("emailOn")).append(",\"pushOn\":")
					.append(bundles[count].getString("pushOn")).append(",\"price\":")
					.append(bundles[count].getString("price").replace("$", "").replaceAll(",", "").trim())
					.append(",\"alertType\":").append(JsonValues.toJsonValue(bundles[count].getString("alertType"), true))
					.append(",\"category\":").append(bundles[count].getString("category")).append(",\"manuPartNumber\":")
					.append(JsonValues.toJsonValue(bundles[count].getString("manuPartNumber"), true))
					.append(",\"upc\":").append(JsonValues.toJsonValue(bundles[count].getString("upc"), true))
					.append(",\"imageURL\":").append(JsonValues.toJsonValue(bundles[count].getString("imageURL"), true))
					.append(",\"keyword\":").append(JsonValues.toJsonValue(keyword, false)).append(",\"localDealsOn\":")
					.append(bundles[count].getString("localDealsOn")).append("}");
					
			}
		// The flag is cleared even when no bundles were converted, so it affects at most one call.
		VendorPreferenceFragment.emailOnly = false;
		alerts.append("]}");
		return alerts.toString();

	}
}

/*
 * Fetches one news item by the id in the bundle with a GET and parses it with NewsDetailsParser.
 * It returns a bundle with the status, error code and error message, plus the item's fields when
 * the status is "Success".
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.parser.NewsDetailsParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class NewsDetailsRequest extends BaseWorker {

	public static Bundle fetchNewsDetails(Context context, Bundle bundle) throws JSONException {
		Bundle responseBundle = new Bundle();

		String newsId = bundle.getString("deals_newsId");
		
		// "deal_news_id" is 12 characters, matching the span replaced below. The id is inserted
		// unencoded.
		StringBuilder urlFormat = new StringBuilder("https://api.dealservice.example/newsdetails?newsId=" 
				+ "deal_news_id");
		int newsDetailIndex = urlFormat.indexOf("deal_news_id");
		urlFormat.replace(newsDetailIndex, 
				newsDetailIndex + 12, 
				newsId);

		String serverRequestUrl = urlFormat.toString();


		ArrayList<Header> headers = buildHeaders(context);

		HashMap<String, Object> data = NewsDetailsParser.parse(NetworkConnection.request(serverRequestUrl, 
				Method.GET, 
				null, 
				headers, 
				false,
				context).body);	

		String responseStatus =(String)data.get("response_status");
		responseBundle.putString("response_status", responseStatus);
		responseBundle.putString("error_code", 
				(String)data.get("error_code"));
		responseBundle.putString("error_msg", 
				(String)data.get("error_msg"));
		
		// The check is an exact, case-sensitive match; any other status returns only the three
		// status keys.
		if(responseStatus.equals("Success")){
			// Each detail field is copied under the same key. A key missing from the parsed bundle
			// becomes null in the response.
			Bundle NewsDetail = (Bundle)data.get("NewsDetails");
			responseBundle.putString("brand", 
					NewsDetail.getString("brand"));
			responseBundle.putString("category", 
					NewsDetail.getString("category"));
			responseBundle.putString("content", 
					NewsDetail.getString("content"));
			responseBundle.putString("expirationDate", 
					NewsDetail.getString("expirationDate"));
			responseBundle.putString("guid", 
					NewsDetail.getString("guid"));
			responseBundle.putString("link", 
					NewsDetail.getString("link"));
			responseBundle.putString("manupartnum", 
					NewsDetail.getString("manupartnum"));
			responseBundle.putString("newsId", 
					NewsDetail.getString("newsId"));
			responseBundle.putString("picture", 
					NewsDetail.getString("picture"));
			responseBundle.putString("pubDate", 
					NewsDetail.getString("pubDate"));
			responseBundle.putString("salePrice", 
					NewsDetail.getString("salePrice"));
			responseBundle.putString("shipping", 
					NewsDetail.getString("shipping"));
			responseBundle.putString("shortTitle", 
					NewsDetail.getString("shortTitle"));
			responseBundle.putString("title", 
					NewsDetail.getString("title"));
			responseBundle.putString("upcBarCode", 
					NewsDetail.getString("upcBarCode"));
			responseBundle.putString("vendor", 
					NewsDetail.getString("vendor"));
		}

	
		return responseBundle;
	}
}

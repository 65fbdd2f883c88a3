/*
 * Collects the entries of an rss, channel, item array into ProviderInfo key/value pairs, using
 * each entry's title as the key and its value field as the value. A missing level gives an empty
 * list, and a missing field stays null.
 */
package com.renritec.foodcoupons.rest.parser;

import java.util.ArrayList;

import com.renritec.foodcoupons.rest.d.ProviderInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RssItemParser {

	public static synchronized ArrayList<ProviderInfo> parseRssItems(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		ArrayList<ProviderInfo> providers = new  ArrayList<ProviderInfo>(); 
		ProviderInfo providerInfo;
		if(jsonResponse.has("rss"))
		{
			JSONObject array = jsonResponse.getJSONObject("rss");
			if(array.has("channel"))		{
				array = array.getJSONObject("channel");
				if(array.has("item")){
					// The item text is parsed again as an array, so a single object in place of
					// the array throws JSONException.
					JSONArray jsonArray = new JSONArray(new JSONTokener(array.getString("item")));
					for(int index = 0, size = jsonArray.length(); index < size; index++){
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						providerInfo = new ProviderInfo();
						providerInfo.key = jsonObject.has("title") ? jsonObject.getString("title") : null;
						providerInfo.value = jsonObject.has("value") ? jsonObject.getString("value") : null;
						providers.add(providerInfo);
					}
				}
			}
		}
		
		return providers;
	}
}

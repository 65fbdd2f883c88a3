/*
 * Turns a JSON response shaped like an RSS feed (rss, then channel, then item) into a list of
 * ItemLabel entries, each pairing a title with a link. When the channel has no item array but has
 * a "local" or "stores" key, one fixed entry is produced instead. A response without rss or
 * channel gives an empty list, and malformed JSON throws JSONException.
 */
package com.renritec.foodcoupons.rest.parser;

import android.text.TextUtils;

import java.util.ArrayList;

import com.renritec.foodcoupons.rest.d.ItemLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CategoryParser {

	public static synchronized ArrayList<ItemLabel> parseCategories(String response) throws JSONException {
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		ArrayList<ItemLabel> labels = new  ArrayList<ItemLabel>(); 
		ItemLabel label;
		if(jsonResponse.has("rss"))
		{
			JSONObject array = jsonResponse.getJSONObject("rss");
			if(array.has("channel"))		{
				array = array.getJSONObject("channel");
				if(array.has("item")){
					// The item value is read back as JSON text and parsed as an array, so an item
					// given as a single object instead of an array throws JSONException.
					JSONArray jsonArray = new JSONArray(new JSONTokener(array.getString("item")));
					for(int index = 0, size = jsonArray.length(); index < size; index++){
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						label = new ItemLabel();
						// Items keyed "local" or "stores" carry no link
						label.text = (jsonObject.has("key") && !TextUtils.isEmpty(jsonObject.getString("key")) && jsonObject.getString("key").equalsIgnoreCase("local")) ? "" : 
							(jsonObject.has("key") && !TextUtils.isEmpty(jsonObject.getString("key")) && jsonObject.getString("key").equalsIgnoreCase("stores")) ? "" :
								jsonObject.has("link") ? jsonObject.getString("link") : null;
						label.label = jsonObject.has("title") ? jsonObject.getString("title") : null;
						labels.add(label);
					}
				}
				else if(array.has("local")){
					label = new ItemLabel();
					label.text = "";
					label.label = "Nearby";
					labels.add(label);					
				}
				else if(array.has("stores")){
					label = new ItemLabel();
					label.text = "";
					label.label = "Stores";
					labels.add(label);					
				}
			}
		}
		
		return labels;
	}
}

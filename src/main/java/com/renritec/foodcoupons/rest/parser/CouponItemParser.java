/*
 * Maps each entry of the response's top-level "item" array onto a CouponItem, copying fields by
 * name and tagging every item with the caller's list index. A field whose key is missing stays
 * null, and a response without "item" gives an empty list.
 */
package com.renritec.foodcoupons.rest.parser;

import java.util.ArrayList;

import com.renritec.foodcoupons.rest.d.CouponItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CouponItemParser {

	/**
	 * index is not read from the JSON; every item built in one call gets the same value as text,
	 * so index 3 gives listIndex "3" on all of them. Malformed text, or an item value that is not
	 * an array, throws JSONException.
	 */
	public static synchronized ArrayList<CouponItem> parseCouponItems(String response, int index) throws JSONException {
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		ArrayList<CouponItem> couponItems = new  ArrayList<CouponItem>(); 
		CouponItem dealItem;
		if(jsonResponse.has("item"))
		{
			JSONArray jsonArray = new JSONArray(new JSONTokener(jsonResponse.getString("item")));
			for(int i = 0, size = jsonArray.length(); i < size; i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				dealItem = new CouponItem();
				dealItem.listIndex = index+"";
				dealItem.link = jsonObject.has("link") ? jsonObject.getString("link") : null;
				dealItem.content = jsonObject.has("content") ? jsonObject.getString("content") : null;
				// Each value is copied as a String through getString. Only subCategoryID is
				// converted to a number, so prices and dates keep the server's formatting.
				dealItem.title = jsonObject.has("title") ? jsonObject.getString("title") : null;
				dealItem.shortTitle = jsonObject.has("shortTitle") ? jsonObject.getString("shortTitle") : null;
				dealItem.picture = jsonObject.has("picture") ? jsonObject.getString("picture") : null;
				dealItem.shipping = jsonObject.has("shipping") ? jsonObject.getString("shipping") : null;
				dealItem.pubDate = jsonObject.has("pubDate") ? jsonObject.getString("pubDate") : null;
				dealItem.brand = jsonObject.has("brand") ? jsonObject.getString("brand") : null;
				dealItem.category = jsonObject.has("category") ? jsonObject.getString("category") : null;
				dealItem.salePrice = jsonObject.has("salePrice") ? jsonObject.getString("salePrice") : null;
				dealItem.vendor = jsonObject.has("vendor") ? jsonObject.getString("vendor") : null;
				dealItem.newsId = jsonObject.has("newsId") ? jsonObject.getString("newsId") : null;
				dealItem.rebateAmount = jsonObject.has("rebateAmount") ? jsonObject.getString("rebateAmount") : null;
				dealItem.rebateURL = jsonObject.has("rebateURL") ? jsonObject.getString("rebateURL") : null;
				dealItem.rebateExpiration = jsonObject.has("rebateExpiration") ? jsonObject.getString("rebateExpiration") : null;
				dealItem.expirationDate = jsonObject.has("expirationDate") ? jsonObject.getString("expirationDate") : null;
				dealItem.manuPartNumber = jsonObject.has("manuPartNumber") ? jsonObject.getString("manuPartNumber") : null;
				dealItem.couponCode = jsonObject.has("couponCode") ? jsonObject.getString("couponCode") : null;
				dealItem.categoryID = jsonObject.has("categoryID") ? jsonObject.getString("categoryID") : null;
				dealItem.originalPrice = jsonObject.has("originalPrice") ? jsonObject.getString("originalPrice") : null;
				dealItem.vendorID = jsonObject.has("vendorID") ? jsonObject.getString("vendorID") : null;
				dealItem.guid = jsonObject.has("guid") ? jsonObject.getString("guid") : null;
				dealItem.pictureLarge = jsonObject.has("pictureLarge") ? jsonObject.getString("pictureLarge") : null;
				
				// A non-numeric sub category id leaves the default value in place
				try {
					// The value is parsed as a base-10 int, so "12" gives 12. A value outside the
					// int range also throws NumberFormatException and is skipped like a
					// non-numeric one.
					if (jsonObject.has("subCategoryID"))
						dealItem.subCategoryID = Integer.parseInt(jsonObject.getString("subCategoryID"));
				}
				catch (NumberFormatException e)
				{
				}
				
				couponItems.add(dealItem);
			}
		}
		
		return couponItems;
	}
}

/*
 * Turns a JSON reply into a flat map: readStatus decides Success or Failure and records the error
 * fields, and only on Success does parse convert the product and offer arrays into ProductDetail
 * and LocalOffer objects and copy the paging values. readStatus and offer are shared with the
 * package's other parsers, so the status keys and offer fields mean the same in every map.
 */
package com.renritec.foodcoupons.rest.parser;

import com.renritec.foodcoupons.rest.d.LocalOffer;
import com.renritec.foodcoupons.rest.d.ProductDetail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses product replies (search results and product details) into maps with the same
 * "response_status", "error_code" and "error_msg" keys as the other parsers.
 */
public final class JsonResponseParser {

	/**
	 * Copied only when present, so a missing paging value stays a missing key.
	 */
	private static final String[] PAGING = { "end", "extResults", "newsResults", "numResults", "offset", "page", "start" };

	/**
	 * On success the products under listKey go to "search_list" (ProductDetail), the offers under
	 * "offers" to "offer_list" (LocalOffer), and the paging values under their own names.
	 */
	public static synchronized HashMap<String, Object> parse(String response, String listKey) throws JSONException {
		// synchronized on the class, so two parse calls here never overlap; the map and its
		// objects are new on each call.
		HashMap<String, Object> map = new HashMap<String, Object>();
		JSONObject jsonResponse = new JSONObject(new JSONTokener(response));
		if (readStatus(jsonResponse, map)) {
			ArrayList<Object> products = new ArrayList<Object>();
			// listKey is chosen by the caller; a missing or non-array key gives an empty
			// search_list, and an element that is not an object throws JSONException.
			JSONArray array = jsonResponse.optJSONArray(listKey);
			for (int i = 0; array != null && i < array.length(); i++) {
				products.add(product(array.getJSONObject(i)));
			}
			map.put("search_list", products);
			ArrayList<Object> offers = new ArrayList<Object>();
			array = jsonResponse.optJSONArray("offers");
			for (int i = 0; array != null && i < array.length(); i++) {
				offers.add(offer(array.getJSONObject(i)));
			}
			map.put("offer_list", offers);
			for (String key : PAGING) {
				if (jsonResponse.has(key))
					map.put(key, jsonResponse.getString(key));
			}
		}
		return map;
	}

	/**
	 * "200" without an error object is Success; "200" with one, or "500", is Failure with the
	 * error's code and message ("msg" as fallback). A "500" without an error object throws
	 * JSONException; any other status leaves the map empty. Returns true on Success.
	 */
	static boolean readStatus(JSONObject jsonResponse, HashMap<String, Object> map) throws JSONException {
		// A missing status throws JSONException, so every reply must carry one.
		String status = jsonResponse.getString("status");
		// Example: {"status":"200"} gives Success;
		// {"status":"200","error":{"code":"E1","msg":"late"}} gives Failure with error_code E1 and
		// error_msg late.
		if (status.equals("200") && !jsonResponse.has("error")) {
			map.put("response_status", "Success");
			return true;
		}
		// Any other status, such as "404", returns false with no keys at all.
		if (status.equals("200") || status.equals("500")) {
			map.put("response_status", "Failure");
			JSONObject error = jsonResponse.getJSONObject("error");
			if (error.has("code"))
				map.put("error_code", error.getString("code"));
			// message wins over msg when both are present.
			if (error.has("message"))
				map.put("error_msg", error.getString("message"));
			else if (error.has("msg"))
				map.put("error_msg", error.getString("msg"));
		}
		return false;
	}

	/**
	 * Absent keys leave a field null; several fields take other names than the reply's, such as
	 * pictureUrl into imageUrl and category into headerTitle.
	 */
	private static ProductDetail product(JSONObject object) {
		ProductDetail product = new ProductDetail();
		product.productId = object.optString("productId", null);
		product.title = object.optString("title", null);
		product.imageUrl = object.optString("pictureUrl", null);
		product.displayImageUrl = object.optString("enlargePictureUrl", null);
		product.manufacturerPartNumber = object.optString("manuPartNum", null);
		product.upc = object.optString("upc", null);
		product.description = object.optString("desc", null);
		product.price = object.optString("latestOfferPrice", null);
		product.sellerCount = object.optString("noOfSellers", null);
		product.latestOfferShipping = object.optString("latestOfferShipping", null);
		product.latestOfferTax = object.optString("latestOfferTax", null);
		// optBoolean gives false when the key is missing.
		product.hasLocalOffers = object.optBoolean("hasLocalOffers");
		product.localOfferId = object.optString("localOfferId", null);
		product.newsId = object.optString("newsId", null);
		product.headerTitle = object.optString("category", null);
		product.spec = object.optString("spec", null);
		product.link = object.optString("link", null);
		product.guid = object.optString("guid", null);
		product.bottomBarUrl = object.optString("linkBackUrl", null);
		product.bottomBarText = object.optString("linkBackText", null);
		product.providerName = object.optString("provider", null);
		product.shareText = object.optString("shareLink", null);
		return product;
	}

	/** An offer's fields carry the reply's names. */
	static LocalOffer offer(JSONObject object) {
		// Serves both the offers of product replies and localOffers; every field is a string,
		// prices and counts included, with null for absent keys.
		LocalOffer offer = new LocalOffer();
		offer.priority = object.optString("priority", null);
		offer.quality = object.optString("quality", null);
		offer.productId = object.optString("productId", null);
		offer.title = object.optString("title", null);
		offer.shortTitle = object.optString("shortTitle", null);
		offer.buyUrl = object.optString("buyUrl", null);
		offer.iconUrl = object.optString("iconUrl", null);
		offer.shipping = object.optString("shipping", null);
		offer.expirationDate = object.optString("expirationDate", null);
		offer.pubDate = object.optString("pubDate", null);
		offer.category = object.optString("category", null);
		offer.salePrice = object.optString("salePrice", null);
		offer.description = object.optString("description", null);
		offer.sellerName = object.optString("sellerName", null);
		offer.sellerLogo = object.optString("sellerLogo", null);
		offer.price = object.optString("price", null);
		offer.basePrice = object.optString("basePrice", null);
		offer.reviewCount = object.optString("reviewCount", null);
		offer.sellerUrl = object.optString("sellerUrl", null);
		offer.storeId = object.optString("storeId", null);
		offer.storeName = object.optString("storeName", null);
		offer.storeIcon = object.optString("storeIcon", null);
		offer.storeCount = object.optString("storeCount", null);
		offer.storePrice = object.optString("storePrice", null);
		return offer;
	}
}

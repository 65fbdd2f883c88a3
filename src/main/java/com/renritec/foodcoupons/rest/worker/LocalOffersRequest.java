/*
 * Fetches local inventory for one product id and stores the result. A URL template is filled with
 * the offer id, the radius preference and, depending on the mode, latitude and longitude, the
 * saved zip code or neither. The GET response is parsed by LocalOffersParser. The offers and store
 * locations are written in one content provider batch, and the status fields go back to the caller
 * in a bundle.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.d.LocalOffer;
import com.renritec.foodcoupons.rest.d.StoreLocation;
import com.renritec.foodcoupons.rest.data.provider.LocalOffersTable;
import com.renritec.foodcoupons.rest.data.provider.StoreLocationTable;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.parser.LocalOffersParser;
import com.renritec.foodcoupons.rest.location.LocationHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class LocalOffersRequest extends BaseWorker {

	/**
	 * The URL is built only when a bundle is given and its mode is 11, 12 or 13. The returned
	 * bundle carries only the three status keys.
	 */
	public static Bundle fetchLocalOffers (Context context, Bundle bundle) 
			throws OperationApplicationException, RemoteException, JSONException {
		Bundle responseBundle = new Bundle();
		String serverRequestUrl = null;

		if(bundle!=null){
			String strOfferId = bundle.getString("productdetaillocalofferid");
			
			byte downloadMode = bundle.getByte("productdetaildownloadmode");
			int distanceIndex = -1;	
			// Mode 11 fills this template, while modes 12 and 13 build their own. "local_offer_id"
			// is 14 characters, which the replace calls below rely on.
			StringBuilder localOfferURLFormat = new StringBuilder("https://api.dealservice.example/local/inventory?productId=" 
					+ "local_offer_id" 
					+ "&radius=radius_val"
					+ "&lat=lat_val"
					+ "&lon=lon_val");
			SharedPreferences appPreferences = AppPreferences.getPreferences(context);
			// The radius comes from the same "local_deals_miles" preference as the deals request,
			// with no per-page override.
			String distance = appPreferences.getString("local_deals_miles", context.getString(R.string.localdeals_default_miles));

			switch (downloadMode) {
			case 11:
				double[] res = LocationHandler.loadLatLon(context);

				int OfferIdIndex = localOfferURLFormat.indexOf("local_offer_id");
				// The offer id is inserted exactly as it came in the bundle.
				localOfferURLFormat.replace(OfferIdIndex, OfferIdIndex + 14, strOfferId);

				int latIndex = localOfferURLFormat.indexOf("lat_val");
				localOfferURLFormat.replace(latIndex, latIndex + 7, "" + res[0]);

				int longIndex = localOfferURLFormat.indexOf("lon_val");
				localOfferURLFormat.replace(longIndex, longIndex + 7, "" + res[1]);
				
				distanceIndex = localOfferURLFormat.indexOf("radius_val");
				localOfferURLFormat.replace(distanceIndex, 
						distanceIndex + 10, 
						distance);

				serverRequestUrl = localOfferURLFormat.toString();
				break;
			case 12:
				StringBuilder localOfferZipURLFormat = new StringBuilder("https://api.dealservice.example/local/inventory?productId=" 
						+ "local_offer_id" 
						+ "&radius=radius_val" 
						+ "&zip=zip_code");	
				
				int distanceIndex2 = -1;
				
				// The zip code defaults to an empty string when none was saved.
				String zipCode = appPreferences.getString("user_entered_zip", "");

				int OfferIdIndex2 = localOfferZipURLFormat.indexOf("local_offer_id");
				localOfferZipURLFormat.replace(OfferIdIndex2, OfferIdIndex2 + 14, strOfferId);
				
				int zipCodeIndex = localOfferZipURLFormat.indexOf("zip_code");
				localOfferZipURLFormat.replace(zipCodeIndex, 
						zipCodeIndex + 8, 
						zipCode);
				
				distanceIndex2 = localOfferZipURLFormat.indexOf("radius_val");
				localOfferZipURLFormat.replace(distanceIndex2, 
						distanceIndex2 + 10, 
						distance);

				serverRequestUrl = localOfferZipURLFormat.toString();
				break;
				
			case 13:
				StringBuilder localOfferNoLocURLFormat = new StringBuilder("https://api.dealservice.example/local/inventory?productId=" 
						+ "local_offer_id" 
						+ "&radius=radius_val");
				int distanceIndex3 = -1;
				int OfferIdIndex3 = localOfferNoLocURLFormat.indexOf("local_offer_id");
				localOfferNoLocURLFormat.replace(OfferIdIndex3, OfferIdIndex3 
						+ 14, strOfferId);
				
				distanceIndex3 = localOfferNoLocURLFormat.indexOf("radius_val");
				localOfferNoLocURLFormat.replace(distanceIndex3, 
						distanceIndex3 + 10,
						""+distance);

				serverRequestUrl = localOfferNoLocURLFormat.toString();
				break;
				
			default:
				break;	
			}
		}
		
		ArrayList<Header> headers = buildHeaders(context);

		// A plain GET with no parameters; the parser returns the status keys plus the
		// "localOffers" and "storeLocation" lists.
		HashMap<String, Object> offer = LocalOffersParser.parse(NetworkConnection.request(serverRequestUrl, 
				Method.GET,
				null,
				headers,
				false,
				context).body);
	
		responseBundle.putString("response_status", 
				(String)offer.get("response_status"));
		responseBundle.putString("error_code", 
				(String)offer.get("error_code"));
		responseBundle.putString("error_msg", 
				(String)offer.get("error_msg"));

		// Storage happens after the status bundle is filled, and a batch failure propagates to the
		// caller.
		saveLocalOffers(offer, context);
		return responseBundle;
	}

	/**
	 * Builds one batch. It deletes offers whose OFFERS_PRIORITY is 'z', deletes every store
	 * location, then inserts the parsed offers and locations. Offers with any other priority stay.
	 * A missing list counts as empty, so only the deletes run.
	 */
	private static void saveLocalOffers (HashMap<String, Object> offer, Context context) 
			throws OperationApplicationException, RemoteException {

		final String AUTHORITY_DATABASE_PROVIDER = "com.renritec.foodcoupons.rest.data.provider.DatabaseProvider";

		int localOfferCount;
		int storeLocCount;
		ArrayList<LocalOffer> localOffer = (ArrayList<LocalOffer>) offer.get("localOffers");
		ArrayList<StoreLocation> storeLocs = (ArrayList<StoreLocation>) offer.get("storeLocation");

		localOfferCount = (null == localOffer)?0:localOffer.size();
		storeLocCount = (null == storeLocs)?0:storeLocs.size();
		int  op = 0;
		final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

		// The priority is compared as a quoted string literal, so the selection reads
		// OFFERS_PRIORITY='z'.
		opList.add(ContentProviderOperation
				.newDelete(LocalOffersTable.CONTENT_URI)
				.withSelection("OFFERS_PRIORITY" + "=" 
						+ "'" + "z" + "'", null)
						.build());

		opList.add(ContentProviderOperation
				.newDelete(StoreLocationTable.CONTENT_URI)
				.build());

		for (op = 0; op < localOfferCount; op++) {  
			LocalOffersTable.addInsertOperation(LocalOffersTable.CONTENT_URI, opList, localOffer.get(op));

		}  

		for (op = 0; op < storeLocCount; op++) {  
			StoreLocationTable.addInsertOperation(StoreLocationTable.CONTENT_URI, opList, storeLocs.get(op));
		}

		context.getContentResolver().applyBatch(AUTHORITY_DATABASE_PROVIDER, opList);
	}
}

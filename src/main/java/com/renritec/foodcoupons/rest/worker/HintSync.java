/*
 * Sends the user's search text to a hint service, copies the parsed status fields into a result
 * Bundle and replaces the stored search hints with the returned list. searchHints builds the URL,
 * makes the request and parses the JSON. storeSearchHints then deletes the old SEARCH_HINT rows
 * and inserts the new ones in a single batch.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.rest.data.provider.HintTable;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.HintResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class HintSync extends BaseWorker{
	
	public static Bundle searchHints(Context context, Bundle params) throws OperationApplicationException, RemoteException, UnsupportedEncodingException, JSONException {

		Bundle bundle = new Bundle();
		
		String tosearchStr = null;
		
		// The text is URL-encoded as UTF-8 before it goes into the query, so "ice cream" becomes
		// "ice+cream". A missing "searchtext" key gives null, which encode rejects with an
		// exception.
		String str = URLEncoder.encode(params.getString("searchtext"), "UTF-8");
		StringBuilder hintURL= new StringBuilder("https://api.deals.example/hints?text=text_for_hint");
		 
		int index = hintURL.indexOf("text_for_hint");
		// The placeholder is replaced by the encoded text. indexOf finds where it starts, and it
		// ends at that start plus its length, giving "...hints?text=ice+cream".
		hintURL.replace(index, (index+"text_for_hint".length()), str);
		tosearchStr = hintURL.toString();
		
		ArrayList<Header> headers = buildHeaders(context);
		NetworkResponse httpResponse = NetworkConnection.request(tosearchStr, Method.GET, null, headers, false, context);
		
		String jsonResponse = httpResponse.body;
		
		HashMap<String, Object> hashmap = HintResponseParser.parse(jsonResponse);
		
		bundle.putString("response_status", (String) hashmap.get("response_status"));
		bundle.putString("error_code", (String) hashmap.get("error_code"));
		bundle.putString("error_msg", (String) hashmap.get("error_msg"));
		
		// Storage runs whatever the status, so a reply with no hint list still deletes the stored
		// search hints.
		storeSearchHints(hashmap, context);
		return bundle;
	}

	private static void storeSearchHints(HashMap<String, Object> hashmap, Context mContext) throws OperationApplicationException, RemoteException {
		ArrayList<Object> searchList = (ArrayList<Object>) hashmap.get("search_hint_list");
		int i = 0;
		int searchListSize = 0;
		
		if(null != searchList){
			searchListSize = searchList.size();
		}
		
		ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
		
		// The selection limits the delete to rows whose DATA_TYPE is SEARCH_HINT, so other rows in
		// the hint table are kept. It comes before the inserts because the batch runs in list
		// order.
		oprList.add(ContentProviderOperation.newDelete(HintTable.CONTENT_URI).withSelection("DATA_TYPE=?",new String[]{"SEARCH_HINT"}).build());
		
		for(i = 0; i<searchListSize; i++){
			// Each list item is cast to String, so search_hint_list must hold only strings.
			String hint = (String) searchList.get(i);
			HintTable.addInsertOperation(HintTable.CONTENT_URI, oprList, hint, "SEARCH_HINT");
		}
		mContext.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", oprList);
	}
	
	
}

/*
 * Runs a paged product search and stores the results. searchProducts fills a URL template from the
 * request Bundle, fetches and parses the JSON, and returns the status plus the paging values the
 * server reports. storeSearchResults writes the results as 'search' product rows. It deletes older
 * 'search' rows first only when page "1" was requested, so later pages add to earlier ones. The
 * static clearPrevious flag carries that choice from searchProducts to storeSearchResults.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.d.ProductDetail;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.JsonResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class SearchSync extends BaseWorker{

	// Whether stored search results are removed before the next results are stored
	private static boolean clearPrevious = true;
	
	public static Bundle searchProducts(Context context, Bundle params) throws OperationApplicationException, RemoteException, UnsupportedEncodingException, JSONException {
		
		Bundle bundle = new Bundle();
		
		String tosearchStr = null;

		// Only the search text is URL-encoded; the paging values below are copied into the URL as
		// given.
		String str = URLEncoder.encode(params.getString("searchtext"), "UTF-8");
		StringBuilder searchURL= new StringBuilder("https://api.deals.example/search?searchtext=search_text&page=page_num&numResults=num_Results&newsResults=news_Results&extResults=ext_Results&offset=search_offset&start=search_start&end=search_end");
		int index = searchURL.indexOf("search_text");
		searchURL.replace(index, (index+"search_text".length()), str);

		index = searchURL.indexOf("page_num");
		String page = params.getString("page");
		// An empty or missing page defaults to "1" in the URL.
		String pageStr = "1";
		if (!TextUtils.isEmpty(page)) {
			pageStr = page;
		}
		searchURL.replace(index, (index+"page_num".length()), pageStr);
		// The flag is true only for an explicit "1". A missing page still sends page=1 but sets
		// the flag false, so the previous results are kept and the new ones added to them.
		if(!TextUtils.isEmpty(page) && page.equals("1")){
			clearPrevious = true;
		}else{
			clearPrevious = false;
		}

		index = searchURL.indexOf("num_Results");
		String numResults = params.getString("numResults");
		// Each remaining parameter follows this pattern: an empty or missing value becomes "0",
		// and otherwise the given string replaces its placeholder. For example, numResults "20"
		// gives numResults=20, and no value gives numResults=0.
		String numResultStr = "0";
		if (!TextUtils.isEmpty(numResults)) {
			numResultStr = numResults;
		}
		searchURL.replace(index, (index+"num_Results".length()), numResultStr);

		index = searchURL.indexOf("news_Results");
		String newsResults = params.getString("newsResults");
		String newsResultStr = "0";
		if (!TextUtils.isEmpty(newsResults)) {
			newsResultStr = newsResults;
		}
		searchURL.replace(index, (index+"news_Results".length()), newsResultStr);

		index = searchURL.indexOf("ext_Results");
		String extResults = params.getString("extResults");
		String extResultStr = "0";
		if (!TextUtils.isEmpty(extResults)) {
			extResultStr = extResults;
		}
		searchURL.replace(index, (index+"ext_Results".length()), extResultStr);

		index = searchURL.indexOf("search_offset");
		String offset = params.getString("offset");
		String offsetStr = "0";
		if (!TextUtils.isEmpty(offset)) {
			offsetStr = offset;
		}
		searchURL.replace(index, (index+"search_offset".length()), offsetStr);

		index = searchURL.indexOf("search_start");
		String start = params.getString("start");
		String startStr = "0";
		if (!TextUtils.isEmpty(start)) {
			startStr = start;
		}
		searchURL.replace(index, (index+"search_start".length()), startStr);

		index = searchURL.indexOf("search_end");
		String end = params.getString("end");
		String endStr = "0";
		if (!TextUtils.isEmpty(end)) {
			endStr = end;
		}
		searchURL.replace(index, (index+"search_end".length()), endStr);
		tosearchStr = searchURL.toString();
		ArrayList<Header> headers = buildHeaders(context);
		// The request passes false in the same argument where the category download passes true;
		// the body is then read as text.
		NetworkResponse httpResponse = NetworkConnection.request(tosearchStr, Method.GET, null, headers, false, context);
		
		String jsonResponse = httpResponse.body;
		
		HashMap<String, Object> hashmap = JsonResponseParser.parse(jsonResponse, "searchResults");
		
		String responseStatus = (String) hashmap.get("response_status");
		bundle.putString("response_status", responseStatus);
		bundle.putString("error_code", (String) hashmap.get("error_code"));
		bundle.putString("error_msg", (String) hashmap.get("error_msg"));
		
		// The paging fields are returned under the same keys as the request parameters, but only
		// on Success; on any other status they are absent from the Bundle.
		if(responseStatus.equals("Success")){
			bundle.putString("end", (String) hashmap.get("end"));
			bundle.putString("extResults", (String) hashmap.get("extResults"));
			bundle.putString("newsResults", (String) hashmap.get("newsResults"));
			bundle.putString("numResults", (String) hashmap.get("numResults"));
			bundle.putString("offset", (String) hashmap.get("offset"));
			bundle.putString("page", (String) hashmap.get("page"));
			bundle.putString("start", (String) hashmap.get("start"));
		}
		// Storage runs whatever the status.
		storeSearchResults(hashmap, context);
		return bundle;
	}
	
	private static void storeSearchResults(HashMap<String, Object> hashmap, Context mContext) throws OperationApplicationException, RemoteException {
		ArrayList<Object> searchList = (ArrayList<Object>) hashmap.get("search_list");
		int i = 0;
		int searchListSize = 0;
		
		if(null != searchList){
			searchListSize = searchList.size();
		}
		
		ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
		// searchProducts set this flag earlier in the same call. The field is static, so every
		// call shares it.
		if(clearPrevious){
			oprList.add(ContentProviderOperation.newDelete(ProductDetailsTable.CONTENT_URI).withSelection("PRODUCT_TYPE='search'", null).build());
		}
		
		for(i = 0; i<searchListSize; i++){
			ProductDetail productDetail = (ProductDetail) searchList.get(i);
			ProductDetailsTable.addInsertOperation(ProductDetailsTable.CONTENT_URI, oprList, productDetail, "search");
		}
		mContext.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", oprList);
		// After the batch, the parsed map and list are emptied. searchProducts has already copied
		// the fields it returns.
		hashmap.clear();
		if( null != searchList){
			searchList.clear();
		}
	}
	
}

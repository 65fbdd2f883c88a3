/*
 * Downloads the category list as XML, parses it into TitleInfo items and replaces every stored
 * category row with them in one content-provider batch. syncCategories makes the network call and
 * builds the status Bundle, then hands the parsed list to storeCategories. The response stream is
 * closed only after parsing and storage are both done. A non-empty list also records in app
 * preferences that categories have been downloaded.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.rest.d.TitleInfo;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.CategoryTable;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.CategoryXmlParser;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

public final class CategorySync extends BaseWorker {

	public static Bundle syncCategories(Context context) throws OperationApplicationException, RemoteException, IOException 
	{
		Bundle bundle = new Bundle();
		ArrayList<Header> headers = buildHeaders(context);
		
		// The response stream feeds the XML parser below, so it stays open until storage has
		// finished.
		NetworkResponse categoryResponse = NetworkConnection.request("https://www.deals.example/categories.xml", Method.GET, null, headers, true, context);
		
		CategoryXmlParser parser = new CategoryXmlParser();
		ArrayList<TitleInfo> categoryList = parser.parse(categoryResponse.stream);
		
		// Only a non-null, non-empty list counts as Success and sets the downloaded flag; nothing
		// here ever sets the flag back to false.
		if(null != categoryList && categoryList.size() > 0){
			bundle.putString("response_status", "Success");
			//Get the SharedPreferences for our app
			SharedPreferences sharedPreferences = AppPreferences.getPreferences(context);
			//Create the Editor Object
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", true);
			editor.commit();
			
		}else{
			bundle.putString("response_status", "Failure");
		}
		
		// This runs on both branches, so a null or empty list still deletes all stored categories
		// and inserts none.
		storeCategories(categoryList, context);
		
		categoryResponse.stream.close();
		categoryResponse.stream = null;
		
		return bundle;
	}

	private static void storeCategories(ArrayList<TitleInfo> categoryList, Context context) throws OperationApplicationException, RemoteException {
		int i = 0;
		int categoryListSize = 0;
		if(null != categoryList){
			categoryListSize = categoryList.size();
		}
		// The delete is added before the inserts because applyBatch runs operations in list order.
		// If it came after the inserts, it would remove the new rows too.
		ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();
		
		// Delete previously stored categories
		oprList.add(ContentProviderOperation.newDelete(CategoryTable.CONTENT_URI).build());
		
		// The loop adds one insert per parsed item; a size of 0 adds none.
		for(i = 0;i < categoryListSize; i++){
			CategoryTable.addInsertOperation(CategoryTable.CONTENT_URI, oprList, categoryList.get(i));
		}
		context.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", oprList);
	}
	
}

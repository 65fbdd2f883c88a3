/*
 * Fetches product details either by scanned barcode or by search id, optionally narrowed by device
 * location or a saved zip code, and stores the result. fetchProductDetails picks one of six URL
 * templates from the request type and download mode, fills its placeholders, then requests and
 * parses the JSON. A Success reply with no products is turned into a Failure with its own code and
 * message. storeProductDetails then replaces the stored 'detail' product rows and all local offers
 * in one content-provider batch.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.location.LocationHandler;
import com.renritec.foodcoupons.rest.d.LocalOffer;
import com.renritec.foodcoupons.rest.d.ProductDetail;
import com.renritec.foodcoupons.rest.data.provider.LocalOffersTable;
import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.network.NetworkResponse;
import com.renritec.foodcoupons.rest.parser.JsonResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;

public final class ProductDetailSync extends BaseWorker {
	
	public static Bundle fetchProductDetails(Context context, Bundle params) throws OperationApplicationException, RemoteException, JSONException {

		Bundle bundle = new Bundle();
		String urlStr = null;
		
		if(null != params){
			// get the productdetailtype
			String type = params.getString("productdetailtype");
			String text = params.getString("productdetailtext");
			// The mode selects the location source: 11 uses latitude and longitude, 12 the saved
			// zip code and 13 none. Any other value matches no case and leaves urlStr null.
			byte mode = params.getByte("productdetaildownloadmode");
			
			// The type is matched case-insensitively. A type that is neither barcode nor search
			// also leaves urlStr null.
			if(type.equalsIgnoreCase("productdetailbarcode")){
				
				// Build the barcode URL
				switch(mode){
				case 11: // locate by latitude/longitude
					StringBuilder productDetailURLByBarCode= new StringBuilder("https://api.deals.example/scan?upccode=upc_code&lat=lat_val&lon=lon_val");
					// Get the current location
					double[] latLon = LocationHandler.loadLatLon(context);
					// index is declared in this case, but all cases of a switch share one scope,
					// so cases 12 and 13 assign it rather than declare it again.
					int index =productDetailURLByBarCode.indexOf("upc_code");
					productDetailURLByBarCode.replace(index, (index + "upc_code".length()), text);
					index =productDetailURLByBarCode.indexOf("lat_val");
					// latLon[0] fills lat and latLon[1] fills lon. String concatenation turns each
					// double into text, so 40.5 becomes "40.5".
					productDetailURLByBarCode.replace(index, (index + "lat_val".length()), ""+latLon[0]);
					index =productDetailURLByBarCode.indexOf("lon_val");
					productDetailURLByBarCode.replace(index, (index + "lon_val".length()), ""+latLon[1]);
					urlStr = productDetailURLByBarCode.toString();
					break;
				case 12: // locate by the user-entered zip code
					StringBuilder productDetailURLByBarCodeZipCodeOnly= new StringBuilder("https://api.deals.example/scan?upccode=upc_code&zipcode=zip_code");
					// The zip code comes from the preferences file named by the preferences_name
					// string resource. When none was saved, the default "" gives a URL ending in
					// "zipcode=".
					SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), 0);
					String zipcode = sharedPreferences.getString("user_entered_zip", "");
					index =productDetailURLByBarCodeZipCodeOnly.indexOf("upc_code");
					productDetailURLByBarCodeZipCodeOnly.replace(index, (index + "upc_code".length()), text);
					index =productDetailURLByBarCodeZipCodeOnly.indexOf("zip_code");
					productDetailURLByBarCodeZipCodeOnly.replace(index, (index + "zip_code".length()), zipcode);
					urlStr = productDetailURLByBarCodeZipCodeOnly.toString();
					break;
				case 13: // no location
					StringBuilder productDetailURLByBarCodeNozipcodeAndLatLon= new StringBuilder("https://api.deals.example/scan?upccode=upc_code");
					index =productDetailURLByBarCodeNozipcodeAndLatLon.indexOf("upc_code");
					productDetailURLByBarCodeNozipcodeAndLatLon.replace(index, (index + "upc_code".length()), text);
					urlStr = productDetailURLByBarCodeNozipcodeAndLatLon.toString();
					break;
				}
			} else if(type.equalsIgnoreCase("productdetailsearch")){
				// Build the search URL
				switch(mode){
				case 11: // locate by latitude/longitude
					// This branch uses the same placeholder scheme as the barcode branch, but the
					// text fills masterId on the searchDetail endpoint.
					StringBuilder productDetailURLByBarCode= new StringBuilder("https://api.deals.example/searchDetail?masterId=master_id&lat=lat_val&lon=lon_val");
					// Get the current location
					double[] latLon = LocationHandler.loadLatLon(context);
					int index =productDetailURLByBarCode.indexOf("master_id");
					productDetailURLByBarCode.replace(index, (index + "master_id".length()), text);
					index =productDetailURLByBarCode.indexOf("lat_val");
					productDetailURLByBarCode.replace(index, (index + "lat_val".length()), ""+latLon[0]);
					index =productDetailURLByBarCode.indexOf("lon_val");
					productDetailURLByBarCode.replace(index, (index + "lon_val".length()), ""+latLon[1]);
					urlStr = productDetailURLByBarCode.toString();
					break;
				case 12: // locate by the user-entered zip code
					StringBuilder productDetailURLByBarCodeZipCodeOnly= new StringBuilder("https://api.deals.example/searchDetail?masterId=master_id&zipcode=zip_code");
					SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), 0);
					String zipcode = sharedPreferences.getString("user_entered_zip", "");
					index =productDetailURLByBarCodeZipCodeOnly.indexOf("master_id");
					productDetailURLByBarCodeZipCodeOnly.replace(index, (index + "master_id".length()), text);
					index =productDetailURLByBarCodeZipCodeOnly.indexOf("zip_code");
					productDetailURLByBarCodeZipCodeOnly.replace(index, (index + "zip_code".length()), zipcode);
					urlStr = productDetailURLByBarCodeZipCodeOnly.toString();
					break;
				case 13: // no location
					StringBuilder productDetailURLByBarCodeNozipcodeAndLatLon= new StringBuilder("https://api.deals.example/searchDetail?masterId=master_id");
					index =productDetailURLByBarCodeNozipcodeAndLatLon.indexOf("master_id");
					productDetailURLByBarCodeNozipcodeAndLatLon.replace(index, (index + "master_id".length()), text);
					urlStr = productDetailURLByBarCodeNozipcodeAndLatLon.toString();
					break;
				}
			} 
		}
		
		ArrayList<Header> headers = buildHeaders(context);
		
		NetworkResponse httpResponse = NetworkConnection.request(urlStr, Method.GET, null, headers, false, context);
		
		// parse is given the key "productDetails". The returned map is read below for the status
		// fields and for the search_list and offer_list entries.
		HashMap<String, Object> hashmap = JsonResponseParser.parse(httpResponse.body, "productDetails");
		
		String responseStatus = (String) hashmap.get("response_status");
		bundle.putString("response_status", responseStatus);
		bundle.putString("error_code", (String) hashmap.get("error_code"));
		bundle.putString("error_msg", (String) hashmap.get("error_msg"));
		// equals is called on the status, so a reply without response_status throws here.
		if(responseStatus.equals("Success")){
			ArrayList<Object> productDetailList = (ArrayList<Object>) hashmap.get("search_list");
			// Success with a null or empty product list is rewritten as a Failure. A barcode
			// lookup gets code 500U and the barcode message followed by the scanned code; any
			// other type gets 501U and the search message.
			if(productDetailList == null || productDetailList.size() <=0){
				if(params.getString("productdetailtype").equalsIgnoreCase("productdetailbarcode")){
					String upccode = params.getString("productdetailtext");
					bundle.putString("response_status", "Failure");
					bundle.putString("error_code", "500U");
					bundle.putString("error_msg", context.getResources().getString(R.string.response_barcode_error_msg)+upccode);
				} else {
					bundle.putString("response_status", "Failure");
					bundle.putString("error_code", "501U");
					bundle.putString("error_msg", context.getResources().getString(R.string.response_search_error_msg));
				} 
			}
		}
		
		// This runs for every status, so even a failed lookup clears the stored details and
		// offers.
		storeProductDetails(hashmap, context);
		return bundle;
	}

	private static void storeProductDetails(HashMap<String, Object> hashmap, Context mContext) throws OperationApplicationException, RemoteException{
		ArrayList<Object> productDetailList = (ArrayList<Object>) hashmap.get("search_list");
		ArrayList<Object> localOffersList = (ArrayList<Object>) hashmap.get("offer_list");
		int productDetailsSize = 0;
		int localoffersSize = 0;
		if(null != productDetailList){
			productDetailsSize = productDetailList.size();
		}
		if(null != localOffersList){
			localoffersSize = localOffersList.size();
		}
		
		int i = 0;
		// Both deletes come before the inserts because applyBatch runs operations in list order.
		// Only product rows tagged 'detail' are removed, so rows tagged 'search' survive, while
		// the null selection removes every local offer.
		ArrayList<ContentProviderOperation> oprList = new ArrayList<ContentProviderOperation>();

		// Delete the old detail packet
		oprList.add(ContentProviderOperation.newDelete(ProductDetailsTable.CONTENT_URI).withSelection("PRODUCT_TYPE='detail'", null).build());
		
		// Delete the old local offers
		oprList.add(ContentProviderOperation.newDelete(LocalOffersTable.CONTENT_URI).withSelection(null, null).build());
		
		// Items are cast to ProductDetail and LocalOffer, so each list must hold only that type.
		// Products are inserted before offers.
		for(i = 0; i<productDetailsSize; i++){
			ProductDetail productDetail = (ProductDetail) productDetailList.get(i);
			ProductDetailsTable.addInsertOperation(ProductDetailsTable.CONTENT_URI, oprList, productDetail, "detail");
		}
		
		for(i = 0; i<localoffersSize; i++){
			LocalOffer localOffer = (LocalOffer) localOffersList.get(i);
			LocalOffersTable.addInsertOperation(LocalOffersTable.CONTENT_URI, oprList, localOffer);
		}
		
		mContext.getContentResolver().applyBatch("com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", oprList);
	}
	
}

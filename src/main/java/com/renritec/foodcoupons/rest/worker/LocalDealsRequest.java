/*
 * Builds a local-deals request URL from the page id, download mode and detail link in the incoming
 * bundle, then calls the server, parses the reply with LocalDealParser and stores the deals. The
 * mode decides which location data fills the URL placeholders: latitude and longitude, the user's
 * saved zip code, or neither. The page id decides the endpoint. Only the nearby page is sent as a
 * POST, and only then can device and location parameters be attached. The stored deals replace
 * that page's earlier rows in one content provider batch. The caller gets back a bundle with the
 * server's status, error code and error message.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.location.LocationHandler;
import com.renritec.foodcoupons.rest.d.LocalDeal;
import com.renritec.foodcoupons.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;
import com.renritec.foodcoupons.rest.parser.LocalDealParser;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

public final class LocalDealsRequest extends BaseWorker {

	/**
	 * Returns a bundle holding the parsed "response_status", "error_code" and "error_msg". The
	 * deals are saved only after that bundle is filled, so an exception from the batch still
	 * escapes before anything is returned.
	 */
	public static Bundle fetchLocalDeals (Context context, Bundle bundle)  
			throws OperationApplicationException, 
					RemoteException, 
					GooglePlayServicesNotAvailableException, 
					GooglePlayServicesRepairableException, 
					IOException, 
					JSONException {
		Bundle responseBundle = new Bundle();
		// The -1 is overwritten at once; Bundle.getInt gives 0 when the key is absent.
		int dealsPageId = -1;
		dealsPageId = bundle.getInt("com.renritec.foodcoupons.localdeals.bundleId");
		byte downloadMode = bundle.getByte("localdealsdownloadmode");
		String categoryDetailURI = bundle.getString("localdealsdetaillink");
		String serverRequestUrl = null;

		//Default miles for different screens
		String distance = AppPreferences.getPreferences(context).getString("local_deals_miles", context.getString(R.string.localdeals_default_miles));

		// Mode 11 puts latitude, longitude and radius in the query, mode 12 puts zip code and
		// radius, and mode 13 puts only the radius. Inside each mode, the page id picks the
		// coupons, stores or storecoupons endpoint, and only page id 5 adds a link parameter.
		switch (downloadMode) {
		case 11:
			StringBuilder localDealLatLngURLFormat = null;
			
			if (dealsPageId == CategoryIndexes.nearbyIndex) {
				localDealLatLngURLFormat = new StringBuilder("https://api.dealservice.example/local/coupons?"
						+ "lat=lat_val"
						+ "&lon=lon_val"
						+ "&radius=radius_val");

			} else if (dealsPageId == CategoryIndexes.storesIndex) {
				localDealLatLngURLFormat = new StringBuilder("https://api.dealservice.example/local/stores?"
						+ "lat=lat_val"
						+ "&lon=lon_val"
						+  "&radius=radius_val");
				// The stores page always uses a radius of 3 and ignores the preference. This works
				// because the radius placeholder is filled after this branch.
				distance = "3";

			} else if (dealsPageId == 5) {
				localDealLatLngURLFormat = new StringBuilder("https://api.dealservice.example/local/storecoupons?"
						+ "lat=lat_val"
						+ "&lon=lon_val"
						+ "&link=link_val"
						+ "&radius=radius_val");

				// 8 is the length of "link_val". The detail link is inserted URL-encoded, so its
				// own "&" or "?" stay inside the link value.
				int couponDetailUrlIndex = localDealLatLngURLFormat.indexOf("link_val");
				localDealLatLngURLFormat.replace(couponDetailUrlIndex, 
						couponDetailUrlIndex + 8, 
						URLEncoder.encode(categoryDetailURI, HTTP.UTF_8));
			} 

			// The rest of this case reads res[0] as latitude and res[1] as longitude.
			double[] res = LocationHandler.loadLatLon(context);

			// Each replace spans exactly the placeholder's length: "lat_val" and "lon_val" are 7
			// characters and "radius_val" is 10. For example, with res[0] = 40.5 the text
			// "lat=lat_val" becomes "lat=40.5".
			int latIndex = localDealLatLngURLFormat.indexOf("lat_val");
			localDealLatLngURLFormat.replace(latIndex, 
					latIndex + 7, 
					"" + res[0]);

			int longIndex = localDealLatLngURLFormat.indexOf("lon_val");
			localDealLatLngURLFormat.replace(longIndex, 
					longIndex + 7, 
					"" + res[1]);

			int distanceIndex = localDealLatLngURLFormat.indexOf("radius_val");
			localDealLatLngURLFormat.replace(distanceIndex, 
					distanceIndex + 10, 
					distance);

			serverRequestUrl = localDealLatLngURLFormat.toString();
			break;


		case 12:
			StringBuilder localDealZipCodeURLFormat = null;

			if (dealsPageId == CategoryIndexes.nearbyIndex) {
				localDealZipCodeURLFormat = new StringBuilder("https://api.dealservice.example/local/coupons?"
						+ "zipcode=zip_code"
						+ "&radius=radius_val");

			} else if (dealsPageId == CategoryIndexes.storesIndex) {
				localDealZipCodeURLFormat = new StringBuilder("https://api.dealservice.example/local/stores?"
						+ "zipcode=zip_code"
						+  "&radius=radius_val");
				distance = "3";

			} else if (dealsPageId == 5) {
				localDealZipCodeURLFormat = new StringBuilder("https://api.dealservice.example/local/storecoupons?"
						+ "zipcode=zip_code"
						+ "&link=link_val"
						+ "&radius=radius_val");

				int couponDetailUrlIndex = localDealZipCodeURLFormat.indexOf("link_val");
				localDealZipCodeURLFormat.replace(couponDetailUrlIndex, 
						couponDetailUrlIndex + 8, 
						URLEncoder.encode(categoryDetailURI, HTTP.UTF_8));
			}

			// The zip code comes from the named private preferences and defaults to an empty
			// string. It is inserted as stored, without URL-encoding.
			String zipCode = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE).getString("user_entered_zip", "");

			// "zip_code" is 8 characters long, so exactly the placeholder is replaced.
			int zipCodeIndex = localDealZipCodeURLFormat.indexOf("zip_code");
			localDealZipCodeURLFormat.replace(zipCodeIndex, 
					zipCodeIndex + 8, 
					zipCode);

			int distanceIndex2 = localDealZipCodeURLFormat.indexOf("radius_val");
			localDealZipCodeURLFormat.replace(distanceIndex2, 
					distanceIndex2 + 10, 
					distance);

			serverRequestUrl = localDealZipCodeURLFormat.toString();
			break;
		case 13:

			StringBuilder localDealNoLocationURLFormat = null;

			if (dealsPageId == CategoryIndexes.nearbyIndex) {
				localDealNoLocationURLFormat = new StringBuilder("https://api.dealservice.example/local/coupons?"
						+ "radius=radius_val");

			} else if (dealsPageId == CategoryIndexes.storesIndex) {
				localDealNoLocationURLFormat = new StringBuilder("https://api.dealservice.example/local/stores?"
						+  "radius=radius_val");
				distance = "3";

			} else if (dealsPageId == 5) {
				localDealNoLocationURLFormat = new StringBuilder("https://api.dealservice.example/local/storecoupons?"
						+ "link=link_val"
						+ "&radius=radius_val");

				int couponDetailUrlIndex = localDealNoLocationURLFormat.indexOf("link_val");
				localDealNoLocationURLFormat.replace(couponDetailUrlIndex, 
						couponDetailUrlIndex + 8, 
						URLEncoder.encode(categoryDetailURI, HTTP.UTF_8));
			}

			// The radius is the last placeholder filled in every mode, so the value set by the
			// stores override is the one that ends up in the URL.
			int distanceIndex3 = localDealNoLocationURLFormat.indexOf("radius_val");
			localDealNoLocationURLFormat.replace(distanceIndex3, 
					distanceIndex3 + 10, 
					distance);

			serverRequestUrl = localDealNoLocationURLFormat.toString();
			break;

		default:
			serverRequestUrl = null;
			break;
		}

		// Sends a food-nearby event both to the analytics tracker and through AnalyticsEvents,
		// then adds a food flag. The flag starts with "&" because every template already carries a
		// query string.
		if (DeviceUtils.isFoodNearby(context)) {
			Resources resources = context.getResources();
			Tracker tracker = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

			tracker.send(new HitBuilders.EventBuilder()
			.setCategory(resources.getString(R.string.analytics_screen_food_nearby_displayed))
			.setAction(resources.getString(R.string.analytics_screen_food_nearby_displayed))
			.build());
			AnalyticsEvents.logEvent(context, R.string.analytics_screen_food_nearby_displayed);

			serverRequestUrl += "&food=1";
		}

		// This reads the same bundle key as downloadMode, so it holds the same value.
		byte locationMode = bundle.getByte("localdealsdownloadmode");
		ArrayList<Header> headers = buildHeaders(context);
		// Pages other than nearby send a GET with this empty map.
		HashMap<String, String> postParams = new HashMap<String, String>();
		Method httpMethod = Method.GET;
		String os;

		// Only the nearby page switches to POST. Device parameters are added only when the app
		// property "Location" equals "true", ignoring case; otherwise the POST carries no
		// parameters.
		if (dealsPageId == CategoryIndexes.nearbyIndex) {
			httpMethod = Method.POST;
			String enableLocation = AppProperties.getProperty("Location", context);
			if (enableLocation != null && enableLocation.equalsIgnoreCase("true")) {
				postParams = new HashMap<String, String>();

				TimeZone tz = TimeZone.getDefault(); 

				// Converts the zone's current offset, including daylight saving, from milliseconds
				// to hours. Example: -18000000 ms becomes -18000 s after the integer division,
				// then -300 minutes, then -5.0 hours. An offset of 19800000 ms gives 5.5.
				double offsetFromUtc  = (tz.getOffset(new Date().getTime())/1000)/60.0/60.0;

				// Keys pass through DeviceUtils.encodeParam, and most values are URL-encoded as
				// UTF-8.
				postParams.put(DeviceUtils.encodeParam("utc_offset"), 
						URLEncoder.encode(offsetFromUtc +"", HTTP.UTF_8));
				AppLog.log("LocalDealsWorker", "utc offset " + offsetFromUtc);

				// The advertising id is sent only when ad tracking is not limited and the id is
				// non-empty. Play Services and IO failures from this lookup propagate out of the
				// method.
				if (!DeviceUtils.isAdTrackingLimited()) {

					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

					if (null != adInfo) {
						String g_ad_id = adInfo.getId();
						if (!TextUtils.isEmpty(g_ad_id)) {
							postParams.put(DeviceUtils.encodeParam("Device-AdId"), 
									DeviceUtils.encodeParam(g_ad_id));
							AppLog.log("LocalDealsWorker", "g_ad_id " + adInfo.getId());
						}
					}
				}

				StringBuilder operatingSystem = new StringBuilder();
				// The release string and the form factor are joined with no separator. For
				// example, release "9" on a phone with model "M", SDK 28 and manufacturer "B"
				// gives "9Android Phone: M-28 B".
				operatingSystem.append(Build.VERSION.RELEASE); //os version;

				// A device counts as a tablet if DeviceUtils says so, or if it has a large screen
				// and is not a Google TV device.
				if (DeviceUtils.isTablet(context)) {
					operatingSystem.append("Android Tablet");
				} else if (!DeviceUtils.isGoogleTv() && DeviceUtils.isLargeScreen(context)) {
					operatingSystem.append("Android Tablet");
				} else {
					operatingSystem.append("Android Phone");
				}

				operatingSystem.append(":").append(" ")
				.append(Build.MODEL).append("-").append(Build.VERSION.SDK_INT).append(" ")
				.append(Build.MANUFACTURER);
				os = operatingSystem.toString();
				postParams.put(DeviceUtils.encodeParam("Operating-System"), 
						URLEncoder.encode(os, HTTP.UTF_8));

				AppLog.log("LocalDealsWorker", "os " + os);

				String appId = context.getString(R.string.app_id);
				postParams.put(DeviceUtils.encodeParam("APP-ID"), 
						URLEncoder.encode(appId, HTTP.UTF_8));

				AppLog.log("LocalDealsWorker", "appid " + appId);


				ConnectivityManager cm =
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// The connection type is added only when the manager, the active network info and
				// a non-empty type name are all present.
				if (null != cm) {

					if ((null != cm.getActiveNetworkInfo()) 
							&& !TextUtils.isEmpty(cm.getActiveNetworkInfo().getTypeName())) {
						postParams.put(DeviceUtils.encodeParam("connection-type"), 
								URLEncoder.encode(cm.getActiveNetworkInfo().getTypeName(), HTTP.UTF_8));
						AppLog.log("LocalDealsWorker", "connection type " + cm.getActiveNetworkInfo().getTypeName());
					}
				}

				// The IP address is omitted when no non-loopback IPv4 address is found.
				String ipAddress = getIpAddress();
				if (!TextUtils.isEmpty(ipAddress)) {
					postParams.put(DeviceUtils.encodeParam("IP-Address"), 
							URLEncoder.encode(ipAddress, HTTP.UTF_8));
					AppLog.log("LocalDealsWorker", "ipAddress " + ipAddress);
				}

				// Mode 11 adds the last known fix: latitude, longitude, fix time as "age",
				// altitude and accuracy. It adds nothing if LocationHandler returns no location.
				// Mode 12 sends the saved zip code, and mode 13 adds nothing here.
				switch (locationMode) {
				case 11:

					Location loc = LocationHandler.loadLocation(context);
					if (null != loc) {
						postParams.put(DeviceUtils.encodeParam("lat"), 
								URLEncoder.encode(loc.getLatitude()+"", HTTP.UTF_8));
						postParams.put(DeviceUtils.encodeParam("lon"), 
								URLEncoder.encode(loc.getLongitude()+"", HTTP.UTF_8));
						postParams.put(DeviceUtils.encodeParam("age"), 
								URLEncoder.encode(loc.getTime()+"", HTTP.UTF_8));
						postParams.put(DeviceUtils.encodeParam("altitude"), 
								URLEncoder.encode(loc.getAltitude()+"", HTTP.UTF_8));
						postParams.put(DeviceUtils.encodeParam("accuracy"), 
								URLEncoder.encode(loc.getAccuracy()+"", HTTP.UTF_8));

						AppLog.log("LocalDealsWorker", "lat " + loc.getLatitude());
						AppLog.log("LocalDealsWorker", "lon " + loc.getLongitude());
						AppLog.log("LocalDealsWorker", "age " + loc.getTime());
						AppLog.log("LocalDealsWorker", "alti " + loc.getAltitude());
						AppLog.log("LocalDealsWorker", "acc " + loc.getAccuracy());
					}
					break;
				case 12:
					String zip = context.getSharedPreferences(context.getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE).getString("user_entered_zip", "");
					postParams.put(DeviceUtils.encodeParam("zipcode"), 
							URLEncoder.encode(zip, HTTP.UTF_8));
					AppLog.log("LocalDealsWorker", "zip " + zip);
					break;
				}

			}

		}

		AppLog.log("LocalDealsWorker", httpMethod 
				+ " : serverRequestUrl : " + serverRequestUrl);

		// The response body and page id go to the parser, which returns a map with the status keys
		// and, under "localDeals", the list of deals.
		HashMap<String, Object> data = LocalDealParser.parseLocalDeals(NetworkConnection.request(serverRequestUrl, 
				httpMethod, 
				postParams, 
				headers,  
				false,
				context).body, dealsPageId);
		responseBundle.putString("response_status", 
				(String)data.get("response_status"));
		responseBundle.putString("error_code", 
				(String)data.get("error_code"));
		responseBundle.putString("error_msg", 
				(String)data.get("error_msg"));
		
		saveLocalDeals(data, context, dealsPageId);
		return responseBundle;
	}

	/**
	 * Replaces the stored deals of one page in a single batch. First it deletes rows whose
	 * LOCAL_DEALS_CATEGORY_ID equals the page id, then it inserts each parsed deal. Rows of other
	 * pages are untouched. A missing or empty list leaves only the delete, which clears that page.
	 */
	private static void saveLocalDeals (HashMap<String, Object> deals, Context context, int dealsPageId) 
			throws OperationApplicationException, RemoteException {

		// The batch goes to this provider authority, so the string must match the provider's
		// registered authority.
		final String AUTHORITY_DATABASE_PROVIDER = "com.renritec.foodcoupons.rest.data.provider.DatabaseProvider";
		int localDealsCount = 0;
		ArrayList<LocalDeal> deal = (ArrayList<LocalDeal>) deals.get("localDeals");
		if ( null != deal) {
			localDealsCount = deal.size();
		}

		int  op = 0;
		final ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();

		opList.add(ContentProviderOperation
				.newDelete(LocalDealsCategoryTable.CONTENT_URI)
				.withSelection("LOCAL_DEALS_CATEGORY_ID" + "=" 
						+  dealsPageId, null)
						.build());
		// Inserts are added after the delete so the new rows are not removed by it.
		for (op = 0; op < localDealsCount; op++) {  
			LocalDealsCategoryTable.addInsertOperation(LocalDealsCategoryTable.CONTENT_URI, opList, deal.get(op));
		}  

		context.getContentResolver().applyBatch(AUTHORITY_DATABASE_PROVIDER, opList);
	}
	
	/**
	 * Get IPv4 address from first non-loopback interface
	 * @return  address or null
	 */
	private static String getIpAddress() {
		// Scans interfaces and their addresses in enumeration order and returns the first address
		// that is IPv4 and not loopback. IPv6 addresses are skipped. Any exception is logged and
		// the method returns null.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address){
						return inetAddress.getHostAddress();
					}
				}
			}
			
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}
		return null;
	}

}

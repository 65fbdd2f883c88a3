/*
 * Shows one category's deal list in a list fragment, read through a content provider loader. The
 * deals are refreshed through RequestManager, either directly or after finding a location or zip
 * code. onCreate takes its parameters from saved state or the launching Intent and may preload an
 * interstitial ad. onActivityCreated installs an empty adapter and calls startDownloadFlow. That
 * flow either restarts loader 9 at once, asks for a zip code, asks for a location fix, or sends a
 * request whose reply comes back through onRequestFinished and the posted onSuccess/onFailure
 * runnables. The shared error fields, pendingRequestId, downloadMode and needsRefresh carry state
 * between these callbacks, the alert dialogs and the zip-code screen.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.location.GmsLocationHandler;
import com.renritec.foodcoupons.rest.location.LocationHandler;
import com.renritec.foodcoupons.rest.location.LocationProviders;
import com.renritec.foodcoupons.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class LocalDealsDetailFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

	private static final String TAG = "LocalDealsDetailFragment";

	///////////////////Variables for activity savedInstanceState//////////////////////

	//keys for savedInstanceState
	private final String keyCategoryId ="SAVED_STATE_CATEGORY_ID";
	/**
	 * Bundle keys for the values written in onSaveInstanceState and read back in onCreate; the
	 * from-deals flag and keyState use their own literal keys.
	 */
	private final String keyStoreName ="SAVED_STATE_STORE_NAME";
	private final String keyLink ="SAVED_STATE_LINK";
	private final String keyDownloadMode = "SAVED_STATE_DOWNLOAD_MODE";
	private final String keyFromSettings = "is_from_settings_screen";
	private static final String keyState = "savedStateRequestType";

	////////////////////////////////////////////////////



	// Interface to request a service
	private  RequestManager requestManager;
	/**
	 * Id of the request awaiting a reply, or -1 when none is pending; onRequestFinished ignores
	 * replies whose id does not match.
	 */
	private int pendingRequestId = -1;
	private static byte requestType;

	// Data to be saved as savedInstance state
	private int categoryId;
	/**
	 * Serves both as the action bar and share title and, outside the stores category, as a
	 * selection argument for the loader query.
	 */
	String storeName;
	private String storeLink;
	/**
	 * Sent in every request bundle and handed back to the calling activity in onPause; 11 is set
	 * after a location fix, 12 when a zip code is known, and 13 sends the stores flow through
	 * zip/location selection.
	 */
	public byte downloadMode;

	// Root view
	private ViewGroup rootView;

	/**
	 * Set to 12 in onActivityCreated and passed to every adapter built afterwards, including those
	 * in onLoadFinished.
	 */
	private int adapterFlags;
	private LocalDealsDetailAdapter dealsAdapter;

	/**
	 * Exactly one of the two location sources is used, chosen by Play Services availability in
	 * both continueWithLocationFlow and removeLocationUpdates.
	 */
	LocationHandler locationProvider;
	private boolean fromDeals;
	private GmsLocationHandler gmsLocationClient;
	private LocalDealsDetailLocationObserver locationObserver;
	/**
	 * Private app preferences holding the saved zip code, the location-refusal flag and the
	 * location-failure marker read by startDownloadFlow.
	 */
	SharedPreferences prefs;

	/**
	 * Request callbacks post onSuccess and onFailure here, and the progress helpers take it as
	 * well.
	 */
	Handler uiHandler;
	/**
	 * Filled in by the network, request and zip-code paths just before showAlertDialog(1), which
	 * reads both fields.
	 */
	String errorMessage;
	String errorTitle;
	/**
	 * Reply bundle kept for onSuccess, which runs later on uiHandler.
	 */
	Bundle responseBundle;
	/**
	 * Set when the user is sent to location settings; onResume then reruns startDownloadFlow once
	 * and clears it, and it is saved so a recreated fragment still reruns.
	 */
	boolean needsRefresh = false;

	/**
	 * Ad view objects
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Each load of loader 9 replaces the adapter with a new one before handing it the cursor;
	 * results from other loader ids are ignored.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		int id = loader.getId();

		Log.d(TAG, "onloadFinished");

		switch (id) {
		case 9:
		{
			Log.d(TAG, "count is " + cursor.getCount());
			// The list is shown again here because onFailure may have hidden it.
			getListView().setVisibility(View.VISIBLE);
			HandlerUtils.dismissProgress(uiHandler);

			//Clearing old data
			dealsAdapter = null;

			dealsAdapter = new LocalDealsDetailAdapter( this, getActivity(), 
					adapterFlags);
			setListAdapter(dealsAdapter);

			dealsAdapter.swapCursor(cursor);
		}
		break;

		default:
			break;
		}
	}


	/**
	 * Restores parameters, builds the location helpers, and preloads an interstitial ad when the
	 * per-category launch counter and the app properties allow it.
	 */
	@Override
	public  void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());

		/////////////////////Restoring instance states by checking bundles///////////////
		if(savedInstanceState != null) {
			// Restoring state
			categoryId = savedInstanceState.getInt(keyCategoryId);
			// Restored state wins over the Intent, so a recreated fragment keeps any downloadMode
			// changed by the location or zip-code flows.
			storeName = savedInstanceState.getString(keyStoreName);
			storeLink = savedInstanceState.getString(keyLink);
			downloadMode = savedInstanceState.getByte(keyDownloadMode);
			needsRefresh = savedInstanceState.getBoolean(keyFromSettings);
			fromDeals 	= savedInstanceState.getBoolean("com.renritec.foodcoupons.localdealsdetail.isFromDeals");

		} else {
			Intent intent = getActivity().getIntent();
			// Missing extras fall back to -1 for the category and download mode, which match no
			// branch in startDownloadFlow.
			categoryId = intent.getIntExtra("com.renritec.foodcoupons.localdealsdetail.categoryId", -1);
			storeName  = intent.getStringExtra("com.renritec.foodcoupons.localdealsdetail.storeName");
			storeLink  = intent.getStringExtra("com.renritec.foodcoupons.localdealsdetail.link");
			downloadMode   = intent.getByteExtra("com.renritec.foodcoupons.localdealsdetail.downloadMode", (byte)-1);
			fromDeals 	= intent.getBooleanExtra("com.renritec.foodcoupons.localdealsdetail.isFromDeals", false);
			needsRefresh = false;

		} 
		locationProvider = new LocationHandler();
		gmsLocationClient = new GmsLocationHandler();
		locationObserver = new LocalDealsDetailLocationObserver(this); 
		prefs = getActivity()
				.getSharedPreferences(getActivity().getResources().
						getString(R.string.preferences_name),
						Context.MODE_PRIVATE);

		// Create the interstitial.
	    interstitialAd = new InterstitialAd(getActivity());
	    // The ad is only loaded here; showInterstitialAd decides later whether to display it.
	    interstitialAd.setAdUnitId(getResources().
		    		getString(R.string.interstitials_ad_unit_id));
	    
	    interstitialAd.setAdListener(new AdListener() {
	      @Override
	      public void onAdClosed() {

	    	  if(getActivity() != null) {
	    		  // Closing the ad ends the screen, the same outcome as the branches of
	    		  // showInterstitialAd that show no ad.
	    		  getActivity().finish();
	    	  }
	      }
	    });


	    SharedPreferences globalPrefs = AppPreferences.getPreferences(getActivity());
		// Before any ad has been shown, every launch loads one; afterwards only launches whose
		// count is a multiple of the configured value do. With a multiple of 3 and a stored count
		// of 5, the count becomes 6 and 6 % 3 == 0, so an ad is loaded.
		boolean isShowedOnce  = globalPrefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE",false);
		if(categoryId == CategoryIndexes.nearbyIndex) {
			int nearbyDetailLaunchCount = globalPrefs.getInt("NEARBY_DETAIL_LAUNCH_COUNT", 0);
			String interstitialNearby = AppProperties.getProperty("interstitialNearby", getActivity());
			String interstitialNearbyMultiple = AppProperties.getProperty("interstitialNearbyMultiple", getActivity());
			
			int nearbyMultiple = 0;
	      	try {
	      		nearbyMultiple =  Integer.parseInt(interstitialNearbyMultiple);
	        } catch(NumberFormatException e) {

			AppLog.debug(TAG, "Invalid input " + interstitialNearbyMultiple);
			// A missing or non-numeric multiple ends onCreate here, so the launch counter is not
			// incremented and no ad is loaded.
			return;
	        }
			// The counter is stored before the enabled check, so launches are counted even while
			// the interstitial property is off.
			globalPrefs.edit().putInt("NEARBY_DETAIL_LAUNCH_COUNT", ++nearbyDetailLaunchCount).commit();
			if(interstitialNearby != null && interstitialNearby.equalsIgnoreCase("true")) {

				if(!isShowedOnce || nearbyDetailLaunchCount % nearbyMultiple == 0 ) {
					AdRequest adRequest = new AdRequest.Builder()
					    .build();
					interstitialAd.loadAd(adRequest);
				}
			}

		} else if(categoryId == CategoryIndexes.storesIndex) {
			int couponsDetailLaunchCount = globalPrefs.getInt("COUPONS_DETAIL_LAUNCH_COUNT", 0);
			String interstitialCoupon = AppProperties.getProperty("interstitialCoupon", getActivity());
			String interstitialCouponMultiple = AppProperties.getProperty("interstitialCouponMultiple", getActivity());

			int couponMultiple = 0;
	      	try {
	      		couponMultiple =  Integer.parseInt(interstitialCouponMultiple);
	        } catch(NumberFormatException e) {

				AppLog.debug(TAG, "Invalid input " + interstitialCouponMultiple);
				return;
	        }
			
			// Same counting and gating as the nearby branch, but with the coupon counter and
			// properties.
			globalPrefs.edit().putInt("COUPONS_DETAIL_LAUNCH_COUNT", ++couponsDetailLaunchCount).commit();
			
			if(interstitialCoupon != null && interstitialCoupon.equalsIgnoreCase("true")) {

				if(!isShowedOnce || (couponsDetailLaunchCount % couponMultiple) == 0) {
					AdRequest adRequest = new AdRequest.Builder()
					    .build();
					interstitialAd.loadAd(adRequest);
				}
			}
		}
	}


	/**
	 * Inflates the list layout and sets the action bar title from storeName; the options menu is
	 * enabled here so the share item appears.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		// Inflated without a parent, so explicit MATCH_PARENT params are attached before returning
		// the view.
		ViewGroup localDealsDetailRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_spinner, null);
		localDealsDetailRootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = localDealsDetailRootView;

		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The isEmpty check keeps a null storeName away from equalsIgnoreCase; this one literal
		// name is shown in a shortened form.
		if(!TextUtils.isEmpty(storeName) && storeName.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
			DeviceUtils.setActionBarTitle("Free Grocery Coupons", getSherlockActivity());
		} else {
			DeviceUtils.setActionBarTitle(storeName, getSherlockActivity());
		}
		
		return localDealsDetailRootView;
	}

	/**
	 * Installs an adapter with no cursor first, so the list has one while the download flow runs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		adapterFlags = 12;
		dealsAdapter = new LocalDealsDetailAdapter( this, getActivity(), 
				adapterFlags);
		setListAdapter(dealsAdapter);

		startDownloadFlow();
	}


	/**
	 * The listener is removed only when no progress dialog is up and a request is pending, so a
	 * reply that is still being waited for on screen is still delivered.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!HandlerUtils.isProgressShowing()) {
			if (pendingRequestId != -1) {
				requestManager.removeListener(this);
			}


		}

		// The current downloadMode is returned as the activity result on every pause, so the
		// caller sees any mode set by the location or zip flows.
		Intent i = new Intent();
		i.putExtra("downloadMode", downloadMode);
		getActivity().setResult(Activity.RESULT_OK, i);

	}

	@Override
	public void onResume() {
		super.onResume();

		if(needsRefresh) {
			startDownloadFlow();
			needsRefresh = false;
		}
	}


	/**
	 * Saves the same values onCreate restores, including needsRefresh so a pending return from
	 * location settings survives recreation.
	 */
	@Override
	/// saving state
	public void onSaveInstanceState(Bundle outState) {
		outState.putByte(keyState, requestType);
		outState.putInt(keyCategoryId, categoryId);
		outState.putByte(keyDownloadMode, downloadMode);
		outState.putString(keyStoreName, storeName);
		outState.putString(keyLink, storeLink);

		outState.putBoolean(keyFromSettings, needsRefresh);
		outState.putBoolean("com.renritec.foodcoupons.localdealsdetail.isFromDeals", fromDeals);


		super.onSaveInstanceState(outState);
	}


	/**
	 * Sends the deals request with the current downloadMode and store link, or shows the closing
	 * network dialog when offline.
	 */
	final void requestDeals() {
		if(!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showAlertDialog(1);
		} else {
			// Avoids a second progress dialog when the location flow already shows one.
			if(!HandlerUtils.isProgressShowing()) {
				HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server,
						uiHandler, getSherlockActivity());
			}
			if(downloadMode == 12) {
				// Zip-code downloads store the marker that makes later mode-13 flows in
				// startDownloadFlow go straight to the zip-code path.
				prefs.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
			}
			Bundle bundle = new Bundle();
			bundle.putInt("com.renritec.foodcoupons.localdeals.bundleId", 5);
			bundle.putByte("localdealsdownloadmode",downloadMode);
			bundle.putString("localdealsdetaillink", storeLink);

			// The listener is registered before the request is sent so onRequestFinished can
			// receive the reply; the returned id is what it later matches against.
			requestManager.addListener(LocalDealsDetailFragment.this);
			pendingRequestId = requestManager.requestLocalDeals(bundle);

		}

	}

	/**
	 * Handles only the pending request: it clears the listener and id first, then picks the
	 * success or failure runnable.
	 */
	@Override
	public final void onRequestFinished(int requestId, int resultCode, Bundle result) {
		if(requestId == pendingRequestId) {
			responseBundle = result;
			requestManager.removeListener(LocalDealsDetailFragment.this);
			pendingRequestId = -1;

			// A result code of -1 means the request failed. The error extra then picks the
			// message, and a missing bundle gets the generic one. The UI work is posted to
			// uiHandler.
			if(resultCode != -1) {
				uiHandler.post(onSuccess);
			} else { 
				if(result != null) {
					int error = result.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);
					// Example: an error extra of 2 gives the parsing message, 1 the server
					// connection message, and any other value, including the -1 default, the
					// generic response message.
					if (error == 2) {
						errorMessage = getResources().getString(R.string.toast_parsing_error);
					}
					else if (error == 1) {
						errorMessage = getResources().getString(R.string.toast_server_connection_error);
					}
					else {
						errorMessage = getResources().getString(R.string.toast_response_error);		
					}
				} else {
					errorMessage = getResources().getString(R.string.toast_response_error);
				}

				uiHandler.post(onFailure);
			}
		}
	}

	/**
	 * A Success status reloads the list from the provider; a Failure status dismisses progress and
	 * shows the server's error_msg if it is not empty.
	 */
	private final Runnable onSuccess = new Runnable() {
		public final void run() {

			String status = responseBundle.getString("response_status");    
			if (status != null && status.equalsIgnoreCase("Success")) {
				onDealsReady();
			} else if(status != null && status.equalsIgnoreCase("Failure")) {
				HandlerUtils.dismissProgress(uiHandler);
				errorMessage = responseBundle.getString("error_msg");
				if(!TextUtils.isEmpty(errorMessage)) { 
					errorTitle = getResources().getString(R.string.dialog_error_title);
					showAlertDialog(1);
				}
			}
		}
	};


	/**
	 * Hides the list and shows the error chosen in onRequestFinished, whose OK button finishes the
	 * activity.
	 */
	private final Runnable onFailure = new Runnable() {
		public final void run() {
			HandlerUtils.dismissProgress(uiHandler);
			getListView().setVisibility(View.INVISIBLE);
			if(!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(R.string.dialog_error_title);
				showAlertDialog(1);
			}
		}
	};

	/**
	 * The nearby category reads straight from the provider without a request. Stores in mode 13 go
	 * to the zip path when the location-failure marker is 1 or a zip is saved, and otherwise try
	 * location; other modes request at once.
	 */
	private void startDownloadFlow() {
		AppLog.debug(TAG, "checkBusinessLogicToDownloadLocalDealsDetail");
		if(categoryId == CategoryIndexes.nearbyIndex) {

			prepareDealDetailList();
		} else if(categoryId == CategoryIndexes.storesIndex) {

			if(downloadMode == 13) {

				int LOCATION_COULD_NOT_DETERMINED_COUNT = prefs.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT",0);
				if(LOCATION_COULD_NOT_DETERMINED_COUNT == 1 || !TextUtils.isEmpty(prefs.getString("user_entered_zip",""))) {
					launchEnterZipcodeScreen();
				} else {
					continueWithLocationFlow();
				}

			} else {
				requestDeals();
			}
		}
	} 

	public final void onDealsReady() {

		prepareDealDetailList();

	}

	/**
	 * Destroying before init forces a fresh query instead of reusing a loader's old cursor. The
	 * isAdded check covers calls posted through uiHandler that may arrive after the fragment is
	 * detached.
	 */
	private void prepareDealDetailList() {
		Log.d(TAG, "Inside prepareDealDetailListCursor");

		if(isAdded()) { //For restarting the loader if there is any data update
			getLoaderManager().destroyLoader(9);
			getLoaderManager().initLoader(9, null, this);
		}
	}

	/**
	 * Opens the row's URL in a browser and logs an analytics event labelled with the row's column
	 * 3, using a separate event name for each category.
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {

		super.onListItemClick(list, view, position, id);
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		if(cursor != null && cursor.getCount() > 0) {
			// The adapter is told which row is selected so it can mark it.
			dealsAdapter.setSelection(position);
			// Column index 7 of the provider row holds the link.
			String url = cursor.getString(7);

			if(!TextUtils.isEmpty(url)) {				
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}

				// PDF links are opened through the Google Docs viewer
				if(url.contains(".pdf")) {
					url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
				}
				try {
					// Any failure to start a viewer, such as no app handling the Intent, is logged
					// and the click is otherwise dropped.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));			
				} catch (Exception e) {
					AppLog.error(TAG, "ShowWebBrowser()", e);
				}
			}
			
			/**
			 * Generating analytics for storename or content of clicked
			 */
			String label = cursor.getString(3);
			// Both branches send the same event to the custom analytics helper and to the app
			// tracker, with category and action set to one string.
			if(categoryId == CategoryIndexes.nearbyIndex) {
				Context context = getActivity();
				HashMap<String,String> params = new HashMap<String,String>();
				params.put(context.getResources().getString(R.string.analytics_event_spot_zot_coupon_entry_clicked),label);
				AnalyticsEvents.logEventWithParams(context, 
						R.string.analytics_event_spot_zot_coupon_entry_clicked, params);
				
				Resources resources = getActivity().getResources();

				MainApplication.instance.
						getTracker(MainApplication.TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder()
				.setCategory(resources.
						getString(R.string.analytics_event_spot_zot_coupon_entry_clicked))
						.setAction(resources.
								getString(R.string.analytics_event_spot_zot_coupon_entry_clicked))
						.setLabel(label).build());
			} else if(categoryId == CategoryIndexes.storesIndex) {
				Context context = getActivity();
				HashMap<String,String> params = new HashMap<String,String>();
				params.put(context.getResources().getString(R.string.analytics_event_spot_zot_stores_entry_clicked),label);
				AnalyticsEvents.logEventWithParams(context, 
						R.string.analytics_event_spot_zot_stores_entry_clicked, params);
				
				Resources resources = getActivity().getResources();

				MainApplication.instance.
						getTracker(MainApplication.TrackerName.APP_TRACKER)
				.send(new HitBuilders.EventBuilder()
				.setCategory(resources.
						getString(R.string.analytics_event_spot_zot_stores_entry_clicked))
						.setAction(resources.
								getString(R.string.analytics_event_spot_zot_stores_entry_clicked))
						.setLabel(label).build());
			}
		}
	}


	/**
	 * Builds the query for loader 9 and returns null for any other id.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> loader = null;

		switch (id) {
		case 9:

			if(categoryId == CategoryIndexes.storesIndex) {

				// The stores query filters only on the literal category value "5" and does not use
				// storeName.
				loader = new CursorLoader(
						getActivity(),
						LocalDealsCategoryTable.CONTENT_URI,
						null /* projection */, 
						"LOCAL_DEALS_CATEGORY_ID=?" /* selection */,
						new String[] {"5"} /*selection args */,
						null /* sort order */) ;
			} else {

				// Example: categoryId 3 with storeName "Deli" selects rows where
				// LOCAL_DEALS_CATEGORY_ID is "3" and LOCAL_DEALS_STORE_NAME is "Deli".
				loader = new CursorLoader(
						getActivity(),
						LocalDealsCategoryTable.CONTENT_URI,
						null /* projection */, 
						"LOCAL_DEALS_CATEGORY_ID=? AND LOCAL_DEALS_STORE_NAME=?" /* selection */,
								new String[] {categoryId + "", storeName} /*selection args */,
								null /* sort order */) ;
			}

			break;

		default:
			break;
		}

		return loader;
	}

	/**
	 * Detaches the cursor the loader is about to close so the adapter stops reading it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		dealsAdapter.swapCursor(null);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.share_menu_items, menu);

	}

	/**
	 * The share item opens a dialog offering SMS and e-mail sharing, or the network dialog when
	 * offline; the home item returns to HomeTabActivity, clearing activities above it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_share:
			if(!NetworkUtils.isNetworkAvailable(getActivity())) {
				errorMessage = getResources().getString(R.string.network_not_available_msg);
				errorTitle = getResources().getString(R.string.network_not_available_title);
				showAlertDialog(1);								
			} else {
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.dialog_product_share);
				dialog.setTitle(getResources().getString(R.string.share_dialog_title));

				Button closeButton = (Button)dialog.findViewById(R.id.share_close_button);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button shareWebButton = (Button)dialog.findViewById(R.id.open_browser_button);
				// The browser button from the shared layout is never shown on this screen.
				shareWebButton.setVisibility(View.GONE);

				Button shareTextButton = (Button) dialog.findViewById(R.id.share_text_button);
				// SMS sharing is hidden on tablets, leaving only e-mail there.
				if(DeviceUtils.isTablet()) {
					shareTextButton.setVisibility(View.GONE);
				} else {
					shareTextButton.setVisibility(View.VISIBLE);
				}



				shareTextButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String storeTitle = storeName;
						if(!TextUtils.isEmpty(storeTitle) && storeName.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
							storeTitle = "Free Grocery Coupons";
						}

						String encodedStoreName;
						try {
							// The message template gets the readable title and the URL-encoded
							// one; for example "Joe's Deli" encodes to "Joe%27s+Deli". If encoding
							// fails the raw title is used.
							encodedStoreName = URLEncoder.encode(storeTitle, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							encodedStoreName = storeTitle;
						}
						
						String shareText = 
							String.format(getResources().
								getString(R.string.share_local_detail_coupon_text), storeTitle, encodedStoreName);

						AppShareUtils.shareBySms(getActivity(),shareText);

						HandlerUtils.dismissProgress(uiHandler);

						dialog.dismiss();
					}
				});

				//For sending e-mail

				Button emailButton = (Button) dialog.findViewById(R.id.share_email_button);
				emailButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The subject uses the readable name and the body gets both readable and
						// encoded forms, the same way as the SMS text.
						String encodedStoreName = storeName;
						if(!TextUtils.isEmpty(storeName) && storeName.equalsIgnoreCase("0.00 Free Grocery Coupons")) {
							encodedStoreName = "Free Grocery Coupons";
						}
						/*url encode storeName*/
						String storeNameSubject = storeName;
						try {
							storeNameSubject = encodedStoreName;
							encodedStoreName = URLEncoder.encode(encodedStoreName, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						String shareSubject =
							String.format(getResources().getString(R.string.share_local_detail_coupon_title), storeNameSubject);
						
						String shareText = String.format(getResources().getString(R.string.share_local_detail_coupon_text),
								storeNameSubject,encodedStoreName);
						
						AppShareUtils.shareByEmail(getActivity(), 
								shareSubject, shareText);

						dialog.dismiss();
					}
				});

				dialog.show();
			} 
			break;

		case android.R.id.home:
			Intent intent = new Intent(getActivity(), HomeTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds and shows one of the alert dialogs by id: 1 is an error that finishes the activity, 8
	 * asks for location permission, 9 offers location settings, 10 and 35 report location
	 * failures, and all of 8, 9, 10 and 35 can lead to zip-code entry.
	 */
	final void showAlertDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// consuming search key press event.
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
			// Swallows the first press of the search key so it cannot act while the dialog is
			// showing; other keys pass through.
			public final boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true;
				}

				return false;
			}
		});

		switch (id) {

		case 1:
		{

			// A server connection error gets its own title in place of the caller's errorTitle.
			if(errorMessage != null 
					&& errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {

				errorTitle = getResources().getString(R.string.unable_to_connect_label);

			}
			builder.setIcon(R.drawable.icon)
					.setTitle(errorTitle)
					.setMessage((errorMessage != null ? errorMessage : ""))
					.setCancelable(false)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// Every id-1 dialog ends the screen when dismissed.
									getActivity().finish();
								}
							});
		}
		break;

		case 8:
		{

			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(getResources().getString(R.string.dialog_location_access_permission_message))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.btn_allow),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Allowing stores the permission flag before rerunning the
									// location flow, so the rerun gets past the permission check.
									LocationHandler.setGpsPermissionFlag(getActivity());
									continueWithLocationFlow();
								}
							})
					.setNegativeButton(
							R.string.btn_dont_allow,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// The stored refusal makes continueWithLocationFlow skip this
									// question on later runs.
									prefs.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
									launchEnterZipcodeScreen();
								}
							});
		}

		break;

		case 9:
		{

			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(getResources().getString(R.string.gps_setting_msg))
					.setCancelable(false)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// needsRefresh makes onResume rerun the flow on return; if
									// location is still off, continueWithLocationFlow then goes to
									// zip-code entry instead of showing this dialog again.
									startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									needsRefresh = true;
								}
							})
					.setNegativeButton(
							R.string.description_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									launchEnterZipcodeScreen();
								}
							});
		}

		break;

		case 10:
		{

			builder.setIcon(R.drawable.renritec_dialog_logo)
					.setTitle(" ")
					.setMessage(getActivity().getResources().
							getString(R.string.dialog_no_location_provider_found))
					.setCancelable(false)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									launchEnterZipcodeScreen();
								}
							});
		}
		break;

		// The message depends on whether the network location provider is enabled.
		case 35:
		{
			String locationFailureErrorMsg = null;
			boolean isNetworkEnabled = LocationProviders.isNetworkProviderEnabled(getActivity());
			if(isNetworkEnabled) {
				locationFailureErrorMsg = getActivity().getResources().getString(R.string.dialog_no_location_found);
			} else {
				locationFailureErrorMsg = getActivity().getResources().getString(R.string.dialog_no_location_found_wifi_disable);
			}
			builder.setIcon(R.drawable.icon)
					.setTitle(
							getResources().getString(R.string.dialog_no_location_found_title))
					.setMessage(locationFailureErrorMsg)
					.setCancelable(false)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// Stores the same marker requestDeals writes in mode 12, so
									// later mode-13 flows skip location detection.
									prefs.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
									launchEnterZipcodeScreen();
								}
							});
		}
		break;

		default:
			break;
		}

		builder.show();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	

	/**
	 * Unregisters from requests and location sources and releases the root view's drawables.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A reply or location fix still due goes to no fragment once this one is gone.
		requestManager.removeListener(this);
		removeLocationUpdates();

		if(rootView != null) {
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_deals_screen));
			System.gc();
		}
	}

	/**
	 * Uses the same Play Services test as continueWithLocationFlow, so the source that was
	 * registered is the one released.
	 */
	final void removeLocationUpdates() {
		AppLog.debug(TAG, "removeLocationUpdate()");
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) 
				!= ConnectionResult.SUCCESS) {

			locationProvider.deleteObserver(locationObserver);
			locationProvider.stopUpdates(
					(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
		} else {
			gmsLocationClient.deleteObserver(locationObserver);
			gmsLocationClient.unregister();
		}
	}


	/**
	 * Handles only the zip-code screen started with request code 21; any entered zip downloads in
	 * mode 12, and an empty one shows a closing error whose text differs on tablets.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.debug(TAG, "onActivityResult()");
		if(requestCode == 21 && resultCode == EnterZipcodeActivity.RESULT_ZIP_CODE_ENTERED) {
			if(!TextUtils.isEmpty(data.getStringExtra("user_entered_zip"))) {
				downloadMode = 12;
				requestDeals();
			} else {
				errorTitle = getResources().getString(R.string.dialog_error_title);
				errorMessage = getResources().getString(R.string.dialog_no_location_set);
				if(DeviceUtils.isTablet()) {
					errorMessage = getResources().getString(R.string.dialog_no_zipcode_set);
				}
				showAlertDialog(1);
			}
		}
	}

	// Downloads the deals for a newly determined location
	void locationUpdated(Location location) {
		AppLog.debug(TAG, "  locationUpdated(): " + location);
		// Mode 11 marks a location-based request.
		downloadMode = 11;
		requestDeals();
	}

	/**
	 * Without permission, tablets and users who refused earlier go to zip entry and others get the
	 * permission dialog. With permission, a fresh fix requests at once, and a stale fix starts
	 * updates if a provider is enabled or else offers settings.
	 */
	final void continueWithLocationFlow() {
		AppLog.debug(TAG, "continueWithLocationFlow");
		if(!LocationHandler.hasGpsPermission(getActivity())) {

			boolean LOCATION_NOT_ALLOWED_BY_USER = 
					prefs.getBoolean("LOCATION_NOT_ALLOWED_BY_USER", false);
			if(DeviceUtils.isTablet() || LOCATION_NOT_ALLOWED_BY_USER) {
				launchEnterZipcodeScreen();

			} else {
				// Ask for gps access permission
				showAlertDialog(8);  
			}

		} else {
			if(LocationHandler.isGpsFixStale(getActivity())) {
				if(LocationProviders.isGpsOrNetworkEnabled(getActivity())) {
					// The cancelable progress lets the user abandon the wait, which cancelListener
					// turns into zip-code entry.
					HandlerUtils.showCancelableProgress(getSherlockActivity(), uiHandler, cancelListener);
					AppLog.debug(TAG, "requestLocationUpdate()");
					if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) 
							!= ConnectionResult.SUCCESS) {


						locationProvider.addObserver(locationObserver);
						int status = locationProvider.requestLocation(
								getActivity().getApplicationContext(), 
								(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));


						// A status of -1 from requestLocation means no updates were started, so
						// the observer is removed and the progress is closed before dialog 10 is
						// shown.
						if(status == -1) {
							removeLocationUpdates();
							HandlerUtils.dismissProgress(uiHandler);
							showAlertDialog(10);
						}
					} else {
						//Use fused location provider
						gmsLocationClient.addObserver(locationObserver);
						// Fused updates are delivered to locationObserver, which was added just
						// before registering.
						gmsLocationClient.register(getActivity().getApplicationContext());

					}

				} else {
					// After a return from settings with location still off, zip entry is used
					// instead of repeating dialog 9.
					if(needsRefresh) {
						launchEnterZipcodeScreen();
					} else {
						showAlertDialog(9);
					}
				}
			} else {
				// A fresh fix is used at once, as in the list screen.
				downloadMode = 11;
				requestDeals();
			}

		}
	}

	/**
	 * A saved zip code skips the entry screen and requests in mode 12; otherwise the screen is
	 * started with request code 21, which onActivityResult matches.
	 */
	final void launchEnterZipcodeScreen() {
		if(!TextUtils.isEmpty(prefs.getString("user_entered_zip",""))) {
			downloadMode = 12;
			requestDeals();
		} else {
			AppLog.debug(TAG, "launchEnterZipcodeScreen");
			HandlerUtils.dismissProgress(uiHandler);
			Intent i = new Intent(getActivity(), EnterZipcodeActivity.class);
			startActivityForResult(i, 21);
		}
	}
	
	// Loader Cancel Listener
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		// Cancel
		@Override
		public final void onCancel(DialogInterface dialog) {
			// Stops waiting for a fix and falls back to zip-code entry.
			AppLog.debug(TAG, "ProgressBar : onCancel()");
			removeLocationUpdates();
			launchEnterZipcodeScreen();
		}
	};
	
	/**
	 * Display the ad to the user
	 */
	public final void showInterstitialAd() {
		// Uses the same gating as onCreate but also requires a loaded ad, and reads the launch
		// counter without incrementing it. Every path that shows no ad finishes the activity, and
		// a shown ad finishes it when closed.
		SharedPreferences globalPrefs =  AppPreferences.getPreferences(getActivity());
		boolean isShowedOnce  = globalPrefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE",false);
		if(categoryId == CategoryIndexes.nearbyIndex) {
			int nearbyDetailLaunchCount = globalPrefs.getInt("NEARBY_DETAIL_LAUNCH_COUNT", 0);
			String interstitialNearby = AppProperties.getProperty("interstitialNearby", getActivity());
			String interstitialNearbyMultiple = AppProperties.getProperty("interstitialNearbyMultiple", getActivity());
	      
			int nearbyMultiple = 0;
	      	try {
	      		nearbyMultiple =  Integer.parseInt(interstitialNearbyMultiple);
	        } catch(NumberFormatException e) {

				AppLog.debug(TAG, "Invalid input " + interstitialNearbyMultiple);
				if(getActivity() != null) {
		    		  getActivity().finish();
		    	}
				return;
	        }
			if(interstitialNearby != null && interstitialNearby.equalsIgnoreCase("true") 
						&& interstitialAd.isLoaded() 
						&& (!isShowedOnce || nearbyDetailLaunchCount % nearbyMultiple == 0 )) {
								
				interstitialAd.show();
				// Once set, this flag limits later ads to launches whose count is a multiple of
				// the configured value.
				globalPrefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
				//GA event
				AnalyticsEvents.logEvent(getActivity(),
						R.string.analytics_interstitial_ad_nearby);
				GoogleAnalyticsHits.sendEventFromResource(getActivity(),
						R.string.analytics_interstitial_ad_nearby);
			} else {
				if(getActivity() != null) {
		    		  getActivity().finish();
		    	}
			}
		} else if(categoryId == CategoryIndexes.storesIndex) {
			int couponsDetailLaunchCount = globalPrefs.getInt("COUPONS_DETAIL_LAUNCH_COUNT", 0);
			String interstitialCoupon = AppProperties.getProperty("interstitialCoupon", getActivity());
			String interstitialCouponMultiple = AppProperties.getProperty("interstitialCouponMultiple", getActivity());
		
			int couponMultiple = 0;
	      	try {
	      		couponMultiple =  Integer.parseInt(interstitialCouponMultiple);
	        } catch(NumberFormatException e) {

				AppLog.debug(TAG, "Invalid input " + interstitialCouponMultiple);
				if(getActivity() != null) {
		    		  getActivity().finish();
		    	}
				return;
	        }
			if(interstitialCoupon != null && interstitialCoupon.equalsIgnoreCase("true") 
						&& interstitialAd.isLoaded() 
						&& (!isShowedOnce || (couponsDetailLaunchCount % couponMultiple) == 0)) {

				interstitialAd.show();
				globalPrefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
				//GA event
				AnalyticsEvents.logEvent(getActivity(),
						R.string.analytics_interstitial_ad_coupons);
				GoogleAnalyticsHits.sendEventFromResource(getActivity(),
						R.string.analytics_interstitial_ad_coupons);
			} else {
				if(getActivity() != null) {
		    		  getActivity().finish();
		    	}
			}
		} else {
			// Categories other than nearby and stores never show an ad and close right away.
			if(getActivity() != null) {
	    		  getActivity().finish();
	    	}
		}
	}	
}

/*
 * Shows local deals for the category picked in a horizontal category panel. Each category is shown
 * either as a list backed by a cursor over the local deals table or as a web view fragment loaded
 * from that category's stored link. At start a stored category-status flag is cleared, so a
 * category update is requested. Its reply, matched by request id and posted to the handler, sets
 * the flag, rebuilds the panel and goes on to find the user's location. The location comes from a
 * fresh stored fix, from live updates through one of two location handlers, or from an entered zip
 * code, and each path ends in a deals request or a web view load. State that outlives the fragment
 * sits in shared preferences: category count, titles, links, downloaded flags, the zip code and a
 * location-failure marker.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
import com.renritec.foodcoupons.rest.ui.widget.IndexableListView;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MainApplication.TrackerName;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Serves as the loader callback for loader id 7 and as the request listener for category and deals
 * downloads. It adds itself to the request manager just before each request and removes itself
 * when the matching reply arrives or the fragment is destroyed.
 */
public class LocalDealsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

	private static final String LOG_TAG = "LocalDealsFragment";

	/**
	 * Tag under which the web view fragment is placed in the web view container. Selecting the
	 * stores category finds the fragment by this tag to remove it.
	 */
	private static final String WEBVIEW_FRAGMENT_TAG = "CUSTOM_WEBVIEW_FRAGMENT";

	// 1: category update request, 24: local deals request
	static byte requestType;
	/**
	 * One button per category. Position, view id and tag are all the category index, so
	 * category_Index picks its button directly.
	 */
	Button[] categoryButtons;

	private IndexableListView listview;

	private ViewGroup rootView;
	private LocalDealsAdapter adapter;
	private RequestManager requestManager;

	LocationHandler locationService;
	private GmsLocationHandler gmsLocationService;
	private LocalDealsLocationObserver locationObserver;
	/**
	 * Pixel width of the category strip minus the display width. Example: content 1400, display
	 * 1080 gives 320, and the next arrow hides once scrollX passes 320.
	 */
	int scrollMax;

	/**
	 * Created in onCreate. Request replies are posted to it so the follow-up runs on its thread,
	 * and it is handed to every progress helper call.
	 */
	Handler handler;

	private int adapterFlags;
	/**
	 * -1 means no request is outstanding. Otherwise it holds the id the request manager returned,
	 * and replies with any other id are ignored.
	 */
	private int pendingRequestId = -1;
	/**
	 * Set before either result runnable is posted, because the success runnable reads the response
	 * status and error text from it.
	 */
	Bundle responseBundle;

	/**
	 * The error fields are filled by the code that finds a problem and read by showDialog. Dialogs
	 * 1 and 36 need both set before the call.
	 */
	String errorTitle;
	String errorMessage;
	SharedPreferences prefs;
	private LinearLayout webviewContainer;
	/**
	 * Position of the selected category. It indexes categoryButtons, is the loader's selection
	 * argument, and is the suffix of the category preference keys.
	 */
	int category_Index = 0;
	/**
	 * Set when the user leaves for location settings from dialog 9. onResume then reruns
	 * checkCategoryDownload once and clears it, and while it is set checkGpsPermission skips
	 * dialog 9.
	 */
	boolean isFromSettings = false;
	LinearLayout bottomAdLinerLayout;

	private static final String KEY_IS_FROM_SETTINGS_SCREEN = "is_from_settings_screen";
	private static final String KEY_DEALS_CATEGORY_ID = "deals_categoryid";
	private static final String KEY_IS_FROM_DEALS_SCREEN = "is_from_deals_screen";
	/**
	 * These two come from saved state or the launching intent. onCreateView then replaces them
	 * with CategoryIndexes' pending values.
	 */
	private int dealsCategoryId = 0;
	private boolean isFromDeals = false;
	public static boolean pendingReload = false;
	/**
	 * True when a loader with id 7 already existed at onActivityCreated. The next onLoadFinished
	 * then leaves the progress dialog alone, and every finished load clears the flag.
	 */
	private boolean loaderPending = false;
	BitmapManager bitmapManager;
	// 11: by GPS position, 12: by entered zip code
	byte downloadMode;
	private boolean dealsRefreshPending = false;
	private RelativeLayout categoryPanelMain;
	AdView adview;

	/**
	 * Compared, ignoring case, with the path of an http launch URI to choose the stores or nearby
	 * category.
	 */
	private static final String COUPONS_PATH = "/coupons";
    private static final String LOCAL_COUPONS_PATH = "/coupons/local";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.debug(LOG_TAG, "onCreate()");

		// On recreation the restored id and flag are also pushed into the shared pending fields,
		// because onCreateView takes category_Index from those rather than from these fields.
		if (savedInstanceState != null) {
			isFromSettings = savedInstanceState.getBoolean(KEY_IS_FROM_SETTINGS_SCREEN);
			dealsCategoryId = savedInstanceState.getInt(KEY_DEALS_CATEGORY_ID);
			isFromDeals = savedInstanceState.getBoolean(KEY_IS_FROM_DEALS_SCREEN);

			CategoryIndexes.PENDING_CATEGORY_ID = dealsCategoryId;
			CategoryIndexes.PENDING_FROM_DEALS = isFromDeals;
		} else {
			isFromSettings = false;
			// Fresh start: the launching intent's extras, defaulting to 0 and false.
			dealsCategoryId = getActivity().getIntent().getIntExtra("com.renritec.foodcoupons.localdeals.isfromdealscategoryid", 0);
			isFromDeals = getActivity().getIntent().getBooleanExtra("com.renritec.foodcoupons.localdeals.isfromdealsscreen", false);
		}

		handler = new Handler();

		locationService = new LocationHandler();
		gmsLocationService = new GmsLocationHandler();
		// One observer bound to this fragment. requestLocationUpdates attaches it to whichever
		// handler it picks, and removeLocationUpdates detaches it.
		locationObserver = new LocalDealsLocationObserver(this);

		requestManager = RequestManager.getInstance(getActivity());

		prefs = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.preferences_name),
				Context.MODE_PRIVATE);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		AppLog.debug(LOG_TAG, "onCreateView()");
		setHasOptionsMenu(true);

		// Each pending pair is read and cleared, so it is used by one view creation only. When
		// nothing set them, the 0 and false values lead to the stores index below.
		dealsCategoryId = CategoryIndexes.PENDING_CATEGORY_ID;
		isFromDeals = CategoryIndexes.PENDING_FROM_DEALS;

		CategoryIndexes.PENDING_CATEGORY_ID = 0;
		CategoryIndexes.PENDING_FROM_DEALS = false;

		if (!isFromDeals) {
			category_Index = CategoryIndexes.storesIndex;
		} else {
			category_Index = dealsCategoryId;
		}

		// Inflated without a parent, so full-size layout params are set by hand on the next line.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_local_deal_list, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView = view;

		// Must run before onResume and bindCategoryPanelViews, which use the panel, web view
		// container and ad container it caches.
		bindViews();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		AppLog.debug(LOG_TAG, "onActivityCreated()");

		// Returns a loader only if one with id 7 survived, for example across a configuration
		// change.
		Loader<Object> localDealsLoader = getLoaderManager().<Object> getLoader(7);

		if (localDealsLoader != null) {
			loaderPending = true;
		}

		listview = (IndexableListView) getListView();
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		adapterFlags = 10;

		// Starts with no cursor; onLoadFinished replaces this adapter with one over the loaded
		// cursor.
		adapter = new LocalDealsAdapter(this, getActivity(), null, adapterFlags);
		listview.setAdapter(adapter);
		listview.setFastScrollEnabled(true);

		removeCategoryPanelViews();
		bindCategoryPanelViews();

		// Clearing the status flag first makes checkCategoryDownload take its reset branch, so
		// every activity creation asks for a fresh category update when the network is up.
		prefs.edit().putBoolean(CategoryIndexes.CATEGORY_STATUS_KEY, false).commit();

		checkCategoryDownload();
	}

	@Override
	public void onResume() {

		AppLog.debug(LOG_TAG, "onResume()");

		// On tablets the panel height is an integer resource in dp converted to pixels. Example:
		// 60 dp at density 2.0 gives 120 px.
		if (DeviceUtils.isTablet()) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.kindle_category_panel_height), dm);
			categoryPanelMain.getLayoutParams().height = px;
		}

		super.onResume();

		// Picks the banner unit. Coming from outside deals uses the coupon list unit. From deals,
		// the nearby and stores categories use their own units. Any other category gets no banner,
		// and each case needs its property to equal "true" ignoring case.
		if (!isFromDeals) {

			String val = AppProperties.getProperty("adCouponList", getActivity());
			if (val != null && val.equalsIgnoreCase("true")) {
				adview = new AdView(getActivity());
				adview.setAdSize(AdSize.BANNER);
				adview.setAdListener(adListener);
				adview.setAdUnitId(getResources().getString(R.string.coupon_list_ad_unit_id));
				loadAd();
			}
		} else if (category_Index == CategoryIndexes.nearbyIndex) {

			String val = AppProperties.getProperty("adLocalList", getActivity());
			if (val != null && val.equalsIgnoreCase("true")) {
				adview = new AdView(getActivity());
				adview.setAdSize(AdSize.BANNER);
				adview.setAdListener(adListener);
				adview.setAdUnitId(getResources().getString(R.string.local_list_ad_unit_id));
				loadAd();
			}

		} else if (category_Index == CategoryIndexes.storesIndex) {

			String val = AppProperties.getProperty("adStoreList", getActivity());
			if (val != null && val.equalsIgnoreCase("true")) {
				adview = new AdView(getActivity());
				adview.setAdSize(AdSize.BANNER);
				adview.setAdListener(adListener);
				adview.setAdUnitId(getResources().getString(R.string.store_list_ad_unit_id));
				loadAd();
			}
		}

		// Back from the location settings opened by dialog 9, so the whole category and location
		// check runs again.
		if (isFromSettings) {
			checkCategoryDownload();
			isFromSettings = false;
		}

	}

	@Override
	public void onPause() {
		// The banner is destroyed on pause rather than kept; onResume builds and loads a new one.
		if (bottomAdLinerLayout != null && adview != null) {
			adview.pause();
			bottomAdLinerLayout.removeAllViews();
			adview.destroy();
			adview = null;
			bottomAdLinerLayout.setVisibility(View.GONE);

		}
		super.onPause();
		AppLog.debug(LOG_TAG, "onPause()");
		// The listener is dropped only when a request is outstanding and no progress dialog shows.
		// While progress shows, it stays registered so the reply can still dismiss it.
		if (!HandlerUtils.isProgressShowing() && pendingRequestId != -1) {
			requestManager.removeListener(this);

		}
	}

	@Override
	public void onDestroy() {

		if (adview != null) {
			adview.destroy();
		}

		super.onDestroy();

		AppLog.debug(LOG_TAG, "onDestroy()");
		// A reply or location fix still due goes to no fragment once this one is gone.
		requestManager.removeListener(this);
		removeLocationUpdates();

		if (rootView != null) {
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_deals_screen));
			System.gc();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		AppLog.debug(LOG_TAG, "onSaveInstanceState()");

		outState.putByte("savedStateRequestType", requestType);

		outState.putBoolean(KEY_IS_FROM_SETTINGS_SCREEN, isFromSettings);
		outState.putInt(KEY_DEALS_CATEGORY_ID, dealsCategoryId);
		outState.putBoolean(KEY_IS_FROM_DEALS_SCREEN, isFromDeals);

		super.onSaveInstanceState(outState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any id other than 7 gets null.
		Loader<Cursor> loader = null;

		if (id == 7) {
			// Rows are grouped by store name so each store appears once, ordered by index. The
			// argument is category_Index as text, for example 2 becomes "2".
			loader = new CursorLoader(getActivity(), LocalDealsCategoryTable.CONTENT_URI, null, "LOCAL_DEALS_CATEGORY_ID=? GROUP BY LOCAL_DEALS_STORE_NAME",
					new String[] { category_Index + "" }, "LOCAL_DEALS_INDEX");

		}

		return loader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		AppLog.debug(LOG_TAG, "onLoadFinished()");

		// For the stores category this undoes callLocalDealListWithUrl, showing the list again and
		// hiding the web view container.
		if (category_Index == CategoryIndexes.storesIndex) {
			getListView().setVisibility(View.VISIBLE);
			webviewContainer.setVisibility(View.GONE);

		}

		if (loader.getId() == 7) {

			getListView().setVisibility(View.VISIBLE);

			// A load from a loader that already existed does not dismiss the progress dialog.
			if (!loaderPending) {
				HandlerUtils.dismissProgress(handler);
			}

			adapter = null;
			// A fresh adapter is built and set for every load instead of only swapping the cursor
			// on the old one.
			adapter = new LocalDealsAdapter(this, getActivity(), cursor, adapterFlags);
			listview.setAdapter(adapter);

			adapter.swapCursor(cursor);

			// Fast scroll needs at least 15 rows: 14 rows turns it off, 15 turns it on.
			if (cursor.getCount() >= 15) {
				listview.setFastScrollEnabled(true);
			} else {
				listview.setFastScrollEnabled(false);
			}

		}

		loaderPending = false;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Releases the cursor the loader is about to close.
		adapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		AppLog.debug(LOG_TAG, "onCreateOptionsMenu");
		// Clearing first means the share items replace whatever menu entries were there.
		menu.clear();
		inflater.inflate(R.menu.share_menu_items, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Home sets static fields on the deals fragment to choose its tab: my deals when a
			// login id is stored, otherwise online. The tab switch then picks them up.
			DealsFragment.tabChangePending = true;

			if ((prefs.getString("JANRAIN_LOGIN_ID", null)) != null) {
				DealsFragment.pendingTab = CategoryIndexes.myDealsIndex;
			} else {
				DealsFragment.pendingTab = CategoryIndexes.onlineIndex;
			}

			HomeTabActivity.selectDealsTab();
			break;

		case R.id.menu_share:

			// Sharing needs the network; offline it only shows dialog 1.
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				errorMessage = getResources().getString(R.string.network_not_available_msg);
				errorTitle = getResources().getString(R.string.network_not_available_title);
				showDialog(1);
			} else {

				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.dialog_product_share);
				dialog.setTitle(getResources().getString(R.string.share_dialog_title));

				Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
				closeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button shareText = (Button) dialog.findViewById(R.id.share_text_button);

				Button browserOption = (Button) dialog.findViewById(R.id.open_browser_button);
				browserOption.setVisibility(View.GONE);

				// Text sharing is hidden on tablets and offered on phones; email sharing is always
				// offered.
				if (DeviceUtils.isTablet()) {
					shareText.setVisibility(View.GONE);
				} else {
					shareText.setVisibility(View.VISIBLE);
				}

				shareText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String shareContent = getResources().getString(R.string.share_local_coupon_using_sms);
						AppShareUtils.shareBySms(getActivity(), shareContent);
						HandlerUtils.dismissProgress(handler);
						dialog.dismiss();
					}
				});

				Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
				shareEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Resources res = getResources();
						String subjectContent = res.getString(R.string.share_local_coupon_subject);
						String bodyContent = res.getString(R.string.share_local_coupon_using_email);
						AppShareUtils.shareByEmail(getActivity(), subjectContent, bodyContent);

						dialog.dismiss();
					}
				});

				dialog.show();
			}
			break;

		}
		// Both handled items fall through here, so the superclass result is returned rather than
		// true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {

		super.onListItemClick(l, v, position, id);

		// The adapter item is the cursor moved to the tapped row. Columns 2 and 12 are passed to
		// the detail screen as store name and link.
		final Cursor cursor = (Cursor) listview.getAdapter().getItem(position);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				adapter.setSelection(position);

				final Intent showDetailActivity = new Intent("android.intent.action.VIEW");
				showDetailActivity.putExtra("com.renritec.foodcoupons.localdealsdetail.categoryId", category_Index);
				showDetailActivity.putExtra("com.renritec.foodcoupons.localdealsdetail.storeName", cursor.getString(2));
				showDetailActivity.putExtra("com.renritec.foodcoupons.localdealsdetail.link", cursor.getString(12));
				showDetailActivity.putExtra("com.renritec.foodcoupons.localdealsdetail.downloadMode", downloadMode);
				showDetailActivity.putExtra("com.renritec.foodcoupons.localdealsdetail.isFromDeals", isFromDeals);
				showDetailActivity.setType("vnd.android.cursor.item/vnd.foodcoupons.localdealsdetailactivity");

				// Request code 10. onActivityResult reruns the category check when the detail
				// screen reports a different download mode.
				startActivityForResult(showDetailActivity, 10);
			}
		}
	}

	private void bindViews() {

		AppLog.debug(LOG_TAG, "bindViews()");

		categoryPanelMain = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main);
		getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSherlockActivity().getSupportActionBar().setCustomView(R.layout.custom_view_logo_text);

		webviewContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_webview_container);

		bottomAdLinerLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);

	}

	/**
	 * Hides the panel and divider and empties the button container. bindCategoryPanelViews is
	 * always called after it, so buttons are never added twice.
	 */
	private void removeCategoryPanelViews() {

		AppLog.debug(LOG_TAG, "removeCategoryPanelViews()");

		((RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main)).setVisibility(View.INVISIBLE);
		((LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container)).removeAllViews();
		((ImageView) rootView.findViewById(R.id.ImageView_list_divider)).setVisibility(View.INVISIBLE);
	}

	private void bindCategoryPanelViews() {

		AppLog.debug(LOG_TAG, "bindCategoryPanelViews()");

		((RelativeLayout) rootView.findViewById(R.id.RelativeLayout_category_panel_main)).setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final LinearLayout container = (LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container);
		// The first button layout is inflated before the loop. Each pass adds it and inflates the
		// next, so each button has its own layout and the last one inflated is never added.
		View businessBtn = inflater.inflate(R.layout.deals_category_panel_button, null);

		// A count of 0 builds nothing. The panel is shown empty and categoryButtons keeps its
		// earlier value.
		final int numberOfCategorise = prefs.getInt("category_count", 0);

		if (numberOfCategorise != 0) {
			categoryButtons = new Button[numberOfCategorise];

			for (int i = 0; i < numberOfCategorise; i++) {
				categoryButtons[i] = (Button) businessBtn.findViewById(R.id.Button_category_panel);
				// Id and tag both hold the index. The click listener uses the id to set
				// category_Index and the tag to find the button.
				categoryButtons[i].setId(i);
				categoryButtons[i].setTag(i);

				String categoryTitle = prefs.getString("category_title" + i, "");
				// A button titled "My Deals", ignoring case, shows only when a login id is stored.
				if (categoryTitle.equalsIgnoreCase("My Deals")) {
					if (prefs.getString("JANRAIN_LOGIN_ID", null) == null) {
						categoryButtons[i].setVisibility(View.GONE);
					} else {
						categoryButtons[i].setVisibility(View.VISIBLE);
					}
				}
				categoryButtons[i].setText(categoryTitle);

				if (DeviceUtils.isTablet()) {
					int px = getResources().getInteger(R.integer.kindle_category_panel_button_text_size);
					categoryButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, px);
				}

				categoryButtons[i].setOnClickListener(categoryClickListener);
				container.addView(businessBtn, ViewGroup.LayoutParams.WRAP_CONTENT);

				businessBtn = inflater.inflate(R.layout.deals_category_panel_button, null);

			}

			// The array is indexed directly, so category_Index must be below the category count
			// here.
			if (category_Index != -1) {
				categoryButtons[category_Index].setBackgroundResource(R.drawable.btn_category_panel_pressed);
			}

			final ImageView imgPrevious = (ImageView) rootView.findViewById(R.id.ImageView_previous);
			final ImageView imgNext = (ImageView) rootView.findViewById(R.id.ImageView_next);
			final HorizontalScrollView scroll = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);

			// Runs once after the first layout, when the strip has a measured width. It removes
			// itself first so later layouts don't recompute scrollMax here.
			scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {

					scroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					final View view = scroll.getChildAt(0);
					final int contentWidth = view.getMeasuredWidth();

					final int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
					scrollMax = contentWidth - displayWidth;

				}
			});

			imgPrevious.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// After the arrow scroll, the previous arrow hides at scrollX 0 and the next
					// arrow hides once scrollX passes scrollMax.
					scroll.arrowScroll(View.FOCUS_LEFT);

					if (scroll.getScrollX() == 0) {
						imgPrevious.setVisibility(View.INVISIBLE);
					} else {
						imgPrevious.setVisibility(View.VISIBLE);
					}

					if (scroll.getScrollX() > scrollMax) {
						imgNext.setVisibility(View.INVISIBLE);
					} else {
						imgNext.setVisibility(View.VISIBLE);
					}

				}
			});

			imgNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					scroll.arrowScroll(View.FOCUS_RIGHT);

					if (scroll.getScrollX() == 0) {
						imgPrevious.setVisibility(View.INVISIBLE);
					} else {
						imgPrevious.setVisibility(View.VISIBLE);
					}

					if (scroll.getScrollX() > scrollMax) {
						imgNext.setVisibility(View.INVISIBLE);
					} else {
						imgNext.setVisibility(View.VISIBLE);
					}

				}
			});

			scroll.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (scroll.getScrollX() == 0) {
						imgPrevious.setVisibility(View.INVISIBLE);
					} else {
						imgPrevious.setVisibility(View.VISIBLE);
					}

					if (scroll.getScrollX() > scrollMax) {
						imgNext.setVisibility(View.INVISIBLE);
					} else {
						imgNext.setVisibility(View.VISIBLE);
					}
					// Returning false lets the scroll view still handle the touch; this only
					// refreshes the arrows.
					return false;
				}
			});

			// Runs 100 ms later, after layout. A view takes focus in touch mode only while
			// focusable in touch mode, so that is turned on just for requestFocus and then off
			// again.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (category_Index != -1) {
						categoryButtons[category_Index].setFocusableInTouchMode(true);
						categoryButtons[category_Index].requestFocus();
						categoryButtons[category_Index].setFocusableInTouchMode(false);
						categoryButtons[category_Index].setFocusable(true);
					}

					updateScrollArrows();

				}
			}, 100);

			((ImageView) rootView.findViewById(R.id.ImageView_list_divider)).setVisibility(View.VISIBLE);

			if (category_Index != -1) {

				// Records the selected category's title as the last one chosen.
				saveLastCategory(category_Index);
			}
		}

	}

	/**
	 * If the status flag is clear, it wipes the stored category data and requests a category
	 * update. Otherwise it rebuilds the panel and starts the location decision.
	 */
	private void checkCategoryDownload() {

		AppLog.debug(LOG_TAG, "checkbusinesslogicToDownloadLocalDealsCategory()");

		final boolean isCategoryStatusFine = prefs.getBoolean(CategoryIndexes.CATEGORY_STATUS_KEY, false);

		if (!isCategoryStatusFine) {

			AppLog.debug(LOG_TAG, "resetDealsAndCategoryDownload()");

			getListView().setVisibility(View.INVISIBLE);
			removeCategoryPanelViews();

			final int numberOfCategorise = prefs.getInt("category_count", 0);

			// Downloaded flags are cleared for the old count, then the count is set to 0. Until it
			// is set again, bindCategoryPanelViews builds no buttons.
			for (int i = 0; i < numberOfCategorise; i++) {
				prefs.edit().putBoolean("category_downloaded" + i, false).commit();
			}
			prefs.edit().putInt("category_count", 0).commit();

			AppLog.debug(LOG_TAG, "callCategoryUpdateWS()");

			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				errorMessage = getResources().getString(R.string.network_not_available_msg);
				errorTitle = getResources().getString(R.string.network_not_available_title);
				showDialog(1);
			} else {

				if (!HandlerUtils.isProgressShowing()) {
					HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
				}

				// requestType is set before the request so the success runnable routes the reply
				// to checkingCategoryStatusFinishedDoSomething. The listener is added before the
				// request is sent.
				requestType = 1;
				requestManager.addListener(this);
				pendingRequestId = requestManager.requestCategoryUpdate();
			}

		} else {

			removeCategoryPanelViews();
			bindCategoryPanelViews();

			// The zip path is taken when the location-failure count is 1 or a zip is stored. With
			// count 0 and an empty zip, GPS is tried first.
			if (prefs.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0) == 1 || !(TextUtils.isEmpty(prefs.getString("user_entered_zip", "")))) {
				checkZipcode();
			} else {
				checkGpsPermission();
			}

		}
	}

	/**
	 * Handles a tap on a category button. It highlights the chosen button and, only when the
	 * category changes, switches content and logs analytics.
	 */
	private View.OnClickListener categoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View selectedView) {

			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				errorMessage = getResources().getString(R.string.network_not_available_msg);
				errorTitle = getResources().getString(R.string.network_not_available_title);
				showDialog(1);
			} else {

				Button selectedCategory = null;

				if (categoryButtons != null) {
					final int numberOfCategorise = categoryButtons.length;
					for (int i = 0; i < numberOfCategorise; i++) {
						if (i != selectedView.getId()) {
							categoryButtons[i].setBackgroundResource(getResources().getColor(android.R.color.transparent));
						}
					}
				}

				if (categoryButtons != null) {
					final int numberOfCategorise = categoryButtons.length;
					for (int i = 0; i < numberOfCategorise; i++) {
						// Buttons are matched by tag, which bindCategoryPanelViews sets to the
						// category index.
						if (categoryButtons[i].getTag().toString().equalsIgnoreCase(selectedView.getTag().toString())) {
							selectedCategory = categoryButtons[i];
							break;
						}
					}
				}
				selectedCategory.setBackgroundResource(R.drawable.btn_category_panel_pressed);

				// Tapping the current category only re-highlights its button.
				if (category_Index != selectedCategory.getId()) {
					category_Index = selectedCategory.getId();

					if (category_Index == CategoryIndexes.storesIndex) {

						// Leaving a web view category for stores removes that fragment. The stores
						// list then comes from the provider or a fresh download.
						final Fragment siteWebViewFragment = getSherlockActivity().getSupportFragmentManager().findFragmentByTag(WEBVIEW_FRAGMENT_TAG);
						if (siteWebViewFragment != null) {
							getSherlockActivity().getSupportFragmentManager().beginTransaction().remove(siteWebViewFragment).commitAllowingStateLoss();
						}

						getSherlockActivity().supportInvalidateOptionsMenu();

						saveLastCategory(category_Index);

						checkBusinessLogicToDownloadLocalDeals();

					} else if (category_Index == CategoryIndexes.nearbyIndex) {

						saveLastCategory(category_Index);

						if (prefs.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0) == 1 || !(TextUtils.isEmpty(prefs.getString("user_entered_zip", "")))) {
							checkZipcode();
						} else {
							checkGpsPermission();
						}

					} else {

						// Any other category is handed to the deals fragment through its static
						// fields and a tab switch.
						DealsFragment.tabChangePending = true;
						DealsFragment.pendingTab = category_Index;
						HomeTabActivity.selectDealsTab();

					}

					final int category = category_Index;

					AppLog.debug(LOG_TAG, "sendSpotZotCategoryClickAnalytics category = " + category);

					// Analytics are sent only for the nearby and stores categories, both through
					// the event logger and the app tracker.
					if (category == CategoryIndexes.nearbyIndex) {
						AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_spot_zot_coupon_clicked);

						final Resources res = getActivity().getResources();

						MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(res.getString(R.string.analytics_event_spot_zot_coupon_clicked))
								.setAction(res.getString(R.string.analytics_event_spot_zot_coupon_clicked)).build());

					} else if (category == CategoryIndexes.storesIndex) {

						AnalyticsEvents.logEvent(getActivity(), R.string.analytics_event_spot_zot_stores_clicked);

						final Resources res = getActivity().getResources();

						MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory(res.getString(R.string.analytics_event_spot_zot_stores_clicked))
								.setAction(res.getString(R.string.analytics_event_spot_zot_stores_clicked)).build());
					}

				}
			}
		}
	};

	@Override
	public final void onRequestFinished(final int requestId, final int requestStatus, Bundle responseBundle) {

		AppLog.debug(LOG_TAG, "onRequestFinished()");

		// Only the reply to the latest request is handled. The listener is removed and the id
		// reset before any UI work is posted.
		if (requestId == pendingRequestId) {

			this.responseBundle = responseBundle;

			requestManager.removeListener(this);
			pendingRequestId = -1;

			// a status of -1 marks a failed request
			if (requestStatus != -1) {
				handler.post(mRunnableHandleOnRequestFinishedSuccessState);
			} else {

				if (responseBundle != null) {

					// Error code 2 means a parsing error and 1 a server connection error. Any
					// other code, or none (-1), gets the generic response error.
					final int errorCode = responseBundle.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);

					if (errorCode == 2) {
						errorMessage = getResources().getString(R.string.toast_parsing_error);
					} else if (errorCode == 1) {
						errorMessage = getResources().getString(R.string.toast_server_connection_error);
					} else {
						errorMessage = getResources().getString(R.string.toast_response_error);
					}
				} else {
					errorMessage = getResources().getString(R.string.toast_response_error);
				}

				handler.post(mRunnableHandleOnRequestFinishedErrorState);
			}

		}

	}

	/**
	 * "Success" routes by requestType: 1 goes to category status, anything else to deals
	 * downloaded. "Failure" dismisses progress and shows dialog 36 only when the reply carries
	 * error text. Any other status, or none, changes nothing.
	 */
	private final Runnable mRunnableHandleOnRequestFinishedSuccessState = new Runnable() {

		@Override
		public void run() {

			AppLog.debug(LOG_TAG, "mRunnableHandleOnRequestFinishedSuccessState()");

			final String downloadStatus = responseBundle.getString("response_status");

			if (downloadStatus != null && downloadStatus.equalsIgnoreCase("Success")) {

				if (requestType == 1) {
					checkingCategoryStatusFinishedDoSomething();
				} else {
					localDealsDownloadedDoSomething();
				}
			} else if (downloadStatus != null && downloadStatus.equalsIgnoreCase("Failure")) {
				HandlerUtils.dismissProgress(handler);
				errorMessage = responseBundle.getString("error_msg");
				if (!TextUtils.isEmpty(errorMessage)) {
					errorTitle = getResources().getString(R.string.dialog_error_title);
					showDialog(36);
				}
			}

		}
	};

	/**
	 * Sets the category-status flag. While the view exists, an http launch URI can override
	 * category_Index before the panel is rebuilt.
	 */
	public final void checkingCategoryStatusFinishedDoSomething() {

		AppLog.debug(LOG_TAG, "checkingCategoryStatusFinishedDoSomething()");

		prefs.edit().putBoolean(CategoryIndexes.CATEGORY_STATUS_KEY, true).commit();
		if (rootView != null) {

			final Activity intentActivity = getActivity();
			final Intent startedIntent = intentActivity.getIntent();
			Uri couponUri;
			String path;

			if (startedIntent != null && startedIntent.getData() != null && startedIntent.getData().getScheme().equals("http")) {
				couponUri = startedIntent.getData();
				path = couponUri.getPath();

				if (path != null) {
					// Example: the path "/Coupons/Local" matches the local path ignoring case,
					// giving mode 13 and the nearby category. "/coupons" gives mode 13 and stores.
					if (path.equalsIgnoreCase(COUPONS_PATH) || path.equalsIgnoreCase(LOCAL_COUPONS_PATH)) {
						downloadMode = 13;
					}
					if (path.equalsIgnoreCase(COUPONS_PATH)) {
						category_Index = CategoryIndexes.storesIndex;
					} else if (path.equalsIgnoreCase(LOCAL_COUPONS_PATH)) {
						category_Index = CategoryIndexes.nearbyIndex;
					}
				}
			}

			removeCategoryPanelViews();
			bindCategoryPanelViews();
		}

		// With lateGPS "true" and the stores category, no location dialogs are shown. Permission
		// plus a fresh fix gives mode 11, otherwise a stored zip gives 12, and with neither it
		// uses 13.
		final String lateGPS = AppProperties.getProperty("lateGPS", getActivity());

		if (category_Index == CategoryIndexes.storesIndex && lateGPS != null && lateGPS.equalsIgnoreCase("true")) {

			boolean skipToAskZipcode = false;
			if (!(locationService.hasGpsPermission(getActivity())) || (locationService.isGpsFixStale(getActivity()))) {
				skipToAskZipcode = true;
			}

			if (!skipToAskZipcode) {
				callLocalDealListWS((byte) 11);
			} else {
				if (!(TextUtils.isEmpty(prefs.getString("user_entered_zip", "")))) {
					callLocalDealListWS((byte) 12);
				} else {
					callLocalDealListWS((byte) 13);
				}
			}

		} else {
			// Every other case makes the same zip-or-GPS choice as checkCategoryDownload.
			if (prefs.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0) == 1 || !(TextUtils.isEmpty(prefs.getString("user_entered_zip", "")))) {
				checkZipcode();
			} else {
				checkGpsPermission();
			}
		}
	}

	/**
	 * Works down a ladder: fresh fix, then live updates, then the settings dialog, then zip. Each
	 * step that acts returns, and every other case ends in checkZipcode.
	 */
	final void checkGpsPermission() {

		AppLog.debug(LOG_TAG, "checkGPSPermission()");

		if (locationService.hasGpsPermission(getActivity())) {
			if (!(locationService.isGpsFixStale(getActivity()))) {
				final String url = getCategoryLink(category_Index);
				// Nearby with a stored link loads the link in a web view; every other case
				// requests deals from the web service.
				if (category_Index == CategoryIndexes.nearbyIndex && !(TextUtils.isEmpty(url))) {
					callLocalDealListWithUrl((byte) 11, url);
				} else {
					callLocalDealListWS((byte) 11);
				}
				return;
			}
			if (LocationProviders.isGpsOrNetworkEnabled(getActivity())) {
				// The progress dialog can be cancelled, and cancelling stops updates and falls
				// back to the zip path.
				HandlerUtils.showCancelableProgress(getSherlockActivity(), handler, handleProgressBarCancel);
				requestLocationUpdates();
				return;
			}
			// No provider enabled: dialog 9 offers settings, unless the user just came back from
			// there, in which case it goes to the zip path.
			if (!isFromSettings) {
				showDialog(9);
				return;
			}
		} else {

			// Without permission, phones get dialog 8 unless the user already declined; tablets
			// and users who declined go straight to the zip path.
			boolean showingWarning = prefs.getBoolean("LOCATION_NOT_ALLOWED_BY_USER", false);

			if (!DeviceUtils.isTablet() && !showingWarning) {
				showDialog(8);
				return;
			}

		}
		checkZipcode();
	}

	/**
	 * A stored zip gives mode 12 by URL or web service. Without one it dismisses progress and
	 * opens zip entry with request code 21.
	 */
	public final void checkZipcode() {

		AppLog.debug(LOG_TAG, "Check business logic to get zipcode");

		if (!(TextUtils.isEmpty(prefs.getString("user_entered_zip", "")))) {
			final String url = getCategoryLink(category_Index);
			if (category_Index == CategoryIndexes.nearbyIndex && !(TextUtils.isEmpty(url))) {
				callLocalDealListWithUrl((byte) 12, url);
			} else {
				callLocalDealListWS((byte) 12);
			}
		} else {
			HandlerUtils.dismissProgress(handler);
			startActivityForResult(new Intent(getActivity(), EnterZipcodeActivity.class), 21);
		}
	}

	/**
	 * Only category_Index below the stored count is marked downloaded; other categories keep their
	 * flags.
	 */
	public final void localDealsDownloadedDoSomething() {

		AppLog.debug(LOG_TAG, "localDealsDownloadedDoSomething()");

		final SharedPreferences.Editor dataEditor = prefs.edit();

		final int numberOfCategorise = prefs.getInt("category_count", 0);
		for (int i = 0; i < numberOfCategorise; i++) {

			if (i == category_Index) {
				dataEditor.putBoolean("category_downloaded" + i, true);
			}
		}

		dataEditor.commit();

		populateViews();
	}

	final void populateViews() {

		AppLog.debug(LOG_TAG, "populateViews()");

		AppLog.debug(LOG_TAG, "prepareDealListCursor()");

		if (isAdded()) {
			// initLoader alone would reuse the existing loader and its old category argument.
			// Destroying it first forces a new query for the current category_Index. The isAdded
			// check skips this when the fragment is detached.
			getLoaderManager().destroyLoader(7);
			getLoaderManager().initLoader(7, null, this);
		}

	}

	final void saveLastCategory(final int lastSelectedCategoryIndex) {

		// An index with no stored title saves "".
		final String lastCategoryTitle = prefs.getString("category_title" + lastSelectedCategoryIndex, "");

		final SharedPreferences.Editor dataEditor = prefs.edit();
		dataEditor.putString("LAST_CATEGORY_SELECTED_BY_USER", lastCategoryTitle);
		dataEditor.commit();

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.debug(LOG_TAG, "onActivityResult()");

		if (requestCode == 21 && resultCode == EnterZipcodeActivity.RESULT_ZIP_CODE_ENTERED) {

			// The extra is only checked for being empty. The URL path then reads the zip from app
			// preferences, not from this extra.
			if (!(TextUtils.isEmpty(data.getStringExtra("user_entered_zip")))) {
				final String url = getCategoryLink(category_Index);
				if (category_Index == CategoryIndexes.nearbyIndex && !(TextUtils.isEmpty(url))) {
					callLocalDealListWithUrl((byte) 12, url);
				} else {
					callLocalDealListWS((byte) 12);
				}

			} else {
				errorTitle = getResources().getString(R.string.dialog_error_title);
				errorMessage = getResources().getString(R.string.dialog_no_location_set);
				// Tablets get the zip-code message instead of the location message.
				if (DeviceUtils.isTablet()) {
					errorMessage = getResources().getString(R.string.dialog_no_zipcode_set);
				}
				showDialog(36);
			}
		} else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
			// -1 when the detail screen sends no mode; any mismatch, including that one, reruns
			// the category check.
			final byte localDealDetailDownloadMode = data.getByteExtra("downloadMode", (byte) -1);

			if (localDealDetailDownloadMode != downloadMode) {
				checkCategoryDownload();
			}
		}

	}

	/**
	 * Returns "" for a category with no stored link, which callers treat as having no web view
	 * link.
	 */
	final String getCategoryLink(int categoryIndex) {

		AppLog.debug(LOG_TAG, "getUrlToLoadLocal()");

		return prefs.getString("category_link" + categoryIndex, "");

	}

	/**
	 * Loads a category link in the web view instead of the list, adding a locn parameter for modes
	 * 11 and 12.
	 */
	final void callLocalDealListWithUrl(final byte mode, String url) {

		AppLog.debug(LOG_TAG, "callLocalDealListWithUrl()");

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showDialog(1);
		} else {

			// No request reply will come for a web view load, so any progress dialog is dismissed
			// here.
			HandlerUtils.dismissProgress(handler);

			downloadMode = mode;

			// Mode 12 sets the location-failure count to 1, so later checks go to the zip path
			// first.
			if (downloadMode == 12) {
				prefs.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
			}

			AppLog.debug(LOG_TAG, "prepareRequestUrl()");

			switch (mode) {

			case 11:
				double latlong[] = locationService.loadLatLon(getActivity());
				// Example: link "x?a=b" with stored 40.7 and -74.0 becomes
				// "x?a=b&locn=40.7,-74.0". Mode 12 with zip "10001" appends "&locn=10001". Any
				// other mode leaves the link as it is.
				url = url + "&locn=" + latlong[0] + "," + latlong[1];
				break;
			case 12:
				final SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
				String user_entered_zip = preferences.getString("user_entered_zip", "");
				url = url + "&locn=" + user_entered_zip;
				break;

			}

			final Bundle args = new Bundle();
			args.putString("CustomWebviewFragment#web_url", url);
			// The list is hidden and the container shown, and replace swaps out any web view
			// fragment already there.
			getListView().setVisibility(View.GONE);
			webviewContainer.setVisibility(View.VISIBLE);
			final FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			final Fragment siteWebViewFragment = Fragment.instantiate(getActivity(), WebviewFragment.class.getName(), args);
			fragTransaction.replace(R.id.LinearLayout_webview_container, siteWebViewFragment, WEBVIEW_FRAGMENT_TAG);
			// commitAllowingStateLoss allows the commit after state was saved, for example from a
			// location or dialog callback, but the change may be lost if state is then restored.
			fragTransaction.commitAllowingStateLoss();
		}
	}

	private void callLocalDealListWS(final byte mode) {

		AppLog.debug(LOG_TAG, "callLocalDealListWS()");

		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			errorMessage = getResources().getString(R.string.network_not_available_msg);
			errorTitle = getResources().getString(R.string.network_not_available_title);
			showDialog(1);
		} else {

			// If a progress dialog is already up, it is reset and reattached to the current
			// activity instead of opening a second one.
			if (!HandlerUtils.isProgressShowing()) {
				HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
			} else {
				HandlerUtils.resetProgress();
				HandlerUtils.attachProgress(getActivity());
				HandlerUtils.showAttachedProgress();
			}

			final Bundle extras = new Bundle();
			// The request carries the category index and download mode; requestType 24 routes a
			// success to localDealsDownloadedDoSomething.
			extras.putInt("com.renritec.foodcoupons.localdeals.bundleId", category_Index);
			extras.putByte("localdealsdownloadmode", mode);

			requestType = 24;

			downloadMode = mode;

			if (downloadMode == 12) {
				prefs.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
			}

			requestManager.addListener(this);
			pendingRequestId = requestManager.requestLocalDeals(extras);
		}
	}

	private void requestLocationUpdates() {

		AppLog.debug(LOG_TAG, "requestLocationUpdate()");

		// Without Google Play services the platform location manager handler is used, otherwise
		// the Play services handler. removeLocationUpdates relies on the same test.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			locationService.addObserver(locationObserver);
			final int errorCode = locationService.requestLocation(getActivity().getApplicationContext(),
					(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
			// -1 from requestLocation makes it detach the observer and dismiss progress. Dialog 10
			// then sends the user to the zip path.
			if (errorCode == -1) {
				removeLocationUpdates();
				HandlerUtils.dismissProgress(handler);
				showDialog(10);
			}
		} else {
			gmsLocationService.addObserver(locationObserver);
			gmsLocationService.register(getActivity().getApplicationContext());
		}

	}

	final void removeLocationUpdates() {

		AppLog.debug(LOG_TAG, "removeLocationUpdate()");

		// The same availability check as in requestLocationUpdates decides which handler is
		// detached, so it matches the one that was attached.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			locationService.deleteObserver(locationObserver);
			locationService.stopUpdates((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
		} else {
			gmsLocationService.deleteObserver(locationObserver);
			gmsLocationService.unregister();
		}

	}

	/**
	 * The fix is only logged. On the URL path, mode 11 reads the stored position through
	 * loadLatLon.
	 */
	final void locationUpdated(Location location) {

		AppLog.debug(LOG_TAG, "  locationUpdated(): " + location);

		final String url = getCategoryLink(category_Index);
		if (category_Index == CategoryIndexes.nearbyIndex && !(TextUtils.isEmpty(url))) {
			callLocalDealListWithUrl((byte) 11, url);
		} else {
			callLocalDealListWS((byte) 11);
		}
	}

	/**
	 * Builds and shows an alert for the given id. An id with no case still shows a dialog with
	 * only the key listener set.
	 */
	void showDialog(int id) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		// swallow the search key while a dialog is shown
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface arg0, final int keyCode, final KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true;
				}
				return false;
			}
		});

		switch (id) {
		case 1:
			dialog.setIcon(R.drawable.icon).setTitle(errorTitle).setMessage(errorMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});
			break;

		case 36:
			// errorMessage must be set before id 36; the server connection error gets its own
			// title.
			if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
				errorTitle = getResources().getString(R.string.unable_to_connect_label);
			}
			dialog.setIcon(R.drawable.icon).setTitle(errorTitle).setMessage(errorMessage).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();

					// Closing the error returns the user to the deals tab, choosing my deals or
					// online the same way the home button does.
					DealsFragment.tabChangePending = true;

					if ((prefs.getString("JANRAIN_LOGIN_ID", null)) != null) {
						DealsFragment.pendingTab = CategoryIndexes.myDealsIndex;
					} else {
						DealsFragment.pendingTab = CategoryIndexes.onlineIndex;
					}

					HomeTabActivity.selectDealsTab();

				}
			});
			break;
		case 9:
			dialog.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ").setMessage(getResources().getString(R.string.gps_setting_msg)).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							// OK opens location settings and marks the return, so onResume reruns
							// the check; cancel goes to the zip path.
							startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
							isFromSettings = true;
						}
					}).setNegativeButton(R.string.description_cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							checkZipcode();
						}
					});
			break;
		case 10:
			dialog.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ").setMessage(getActivity().getResources().getString(R.string.dialog_no_location_provider_found))
					.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							checkZipcode();
						}
					});
			break;
		case 35:
			String message = getActivity().getResources().getString(R.string.dialog_no_location_found_wifi_disable);

			boolean networkProvider = LocationProviders.isNetworkProviderEnabled(getActivity());

			if (networkProvider) {
				message = getActivity().getResources().getString(R.string.dialog_no_location_found);
			}

			dialog.setIcon(R.drawable.icon).setTitle(getResources().getString(R.string.dialog_no_location_found_title)).setMessage(message).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();

							// OK sets the location-failure count to 1, so later checks try the zip
							// path first.
							prefs.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 1).commit();
							checkZipcode();
						}
					});
			break;
		case 8:
			dialog.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ").setMessage(getResources().getString(R.string.dialog_location_access_permission_message)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.btn_allow), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							// Allow stores the permission flag and reruns the check. Don't allow
							// stores the refusal, which suppresses this dialog from then on, and
							// goes to the zip path.
							locationService.setGpsPermissionFlag(getActivity());
							checkGpsPermission();

						}
					}).setNegativeButton(R.string.btn_dont_allow, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.dismiss();
							prefs.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
							checkZipcode();
						}
					});
			break;
		}

		dialog.show();

	}

	/**
	 * A category already downloaded reloads from the provider. Otherwise it fetches using the
	 * current downloadMode, which is 0 until a mode was chosen.
	 */
	private void checkBusinessLogicToDownloadLocalDeals() {

		AppLog.debug(LOG_TAG, "checkBusinessLogicToDownloadLocalDeals()");

		final int numberOfCategorise = prefs.getInt("category_count", 0);

		for (int i = 0; i < numberOfCategorise; i++) {
			if (i == category_Index) {
				boolean isDownloaded = prefs.getBoolean("category_downloaded" + i, false);
				if (isDownloaded) {
					populateViews();
					return;
				}
			}
		}

		final String url = getCategoryLink(category_Index);
		if (category_Index == CategoryIndexes.nearbyIndex && !(TextUtils.isEmpty(url))) {
			callLocalDealListWithUrl(downloadMode, url);
		} else {
			callLocalDealListWS(downloadMode);
		}

	}

	/**
	 * Dismisses progress and hides the list; dialog 36 is shown only when an error message was
	 * set.
	 */
	private final Runnable mRunnableHandleOnRequestFinishedErrorState = new Runnable() {

		@Override
		public void run() {

			AppLog.debug(LOG_TAG, "mRunnableHandleOnRequestFinishedErrorState()");

			HandlerUtils.dismissProgress(handler);

			getListView().setVisibility(View.INVISIBLE);

			if (!TextUtils.isEmpty(errorMessage)) {
				errorTitle = getResources().getString(R.string.dialog_error_title);
				showDialog(36);
			}

		}
	};

	/**
	 * Same arrow rule as the panel listeners, recomputing scrollMax from the current widths, but
	 * it hides arrows with GONE instead of INVISIBLE.
	 */
	final void updateScrollArrows() {

		if (rootView != null) {
			HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.ScrollView_category_panel);

			ImageView imgPrevious = (ImageView) rootView.findViewById(R.id.ImageView_previous);
			ImageView imgNext = (ImageView) rootView.findViewById(R.id.ImageView_next);

			final View view = scrollView.getChildAt(0);
			final int contentWidth = view.getMeasuredWidth();
			final int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			scrollMax = contentWidth - displayWidth;

			if (scrollView.getScrollX() == 0) {
				imgPrevious.setVisibility(View.GONE);
			} else {
				imgPrevious.setVisibility(View.VISIBLE);
			}

			if (scrollView.getScrollX() > scrollMax) {
				imgNext.setVisibility(View.GONE);
			} else {
				imgNext.setVisibility(View.VISIBLE);
			}

		}

	}

	private void loadAd() {

		// Does nothing when no banner was created in onResume.
		if (adview != null) {
			AdRequest adRequest = new AdRequest.Builder().build();

			adview.loadAd(adRequest);
		}

	}

	private AdListener adListener = new AdListener() {

		@Override
		public void onAdLoaded() {

			try {

				if (bottomAdLinerLayout != null) {

					// An old banner view is removed first so the container holds only the current
					// one.
					if (bottomAdLinerLayout.getChildCount() != 0) {
						bottomAdLinerLayout.removeAllViews();
					}
					bottomAdLinerLayout.addView(adview);

					bottomAdLinerLayout.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {

				AppLog.error(LOG_TAG, "Error is" + e);

			}

		}

		@Override
		public void onAdFailedToLoad(int errorCode) {

			if (bottomAdLinerLayout != null) {
				bottomAdLinerLayout.setVisibility(View.GONE);
			}

		}

	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes the display width, so scrollMax and the arrows are recomputed.
		updateScrollArrows();

	}
	
	/**
	 * Cancelling the location progress stops location updates and falls back to the zip path.
	 */
	private DialogInterface.OnCancelListener handleProgressBarCancel = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			AppLog.debug(LOG_TAG, "ProgressBar : onCancel()");

			removeLocationUpdates();
			checkZipcode();
		}
	};

}

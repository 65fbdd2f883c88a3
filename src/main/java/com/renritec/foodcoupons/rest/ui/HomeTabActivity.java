/*
 * Hosts the app's main five-tab screen and wires its launch-time analytics, app indexing and
 * deep-link handling. onCreate builds the tabs through setupTabs and TabManager, restores the
 * saved tab, then lets an incoming link pick the scan tab. The TabHost is held in a static field,
 * so other screens can switch tabs through selectDealsTab and selectLocalDealsTab while this
 * activity exists. The LocalActivityManager and GoogleApiClient created in onCreate are driven by
 * the later lifecycle callbacks, and onDestroy reports the session length and releases the tab
 * drawables.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MainApplication.TrackerName;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi.AppIndexingLink;
import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeTabActivity extends BaseActivity {

	/**
	 * Static so the static tab selectors can reach it; it is null until setupTabs runs, which is
	 * why those selectors check for null.
	 */
	private static TabHost tabHost;
	private TabManager tabManager;

	private final String tabKey = "tab";
	private LocalActivityManager localActivityManager;
	private String dealsTabLabel;
	private String scanTabLabel;
	private String searchTabLabel;
	private String moreTabLabel;
	private String localCouponsTabLabel;	
	/**
	 * Path of an incoming http link that opens the scan tab; it is compared ignoring case.
	 */
	private final String upcScanPath = "/upcbarcodescan";

	private GoogleApiClient apiClient;
	static final Uri homePageUri = Uri
			.parse("android-app://com.example.foodcoupons/http/couponsite.example/homepage/");
	static final Uri websiteUri = Uri
			.parse("https://www.couponsite.example");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_tabhost);
		
		// Must exist before setupTabs, which passes it to TabHost.setup; onPause and onResume
		// forward lifecycle events to it.
		localActivityManager = new LocalActivityManager(this, false);
        GoogleAnalyticsHits.reportActivityStart(this);
        
		setupTabs();
		// Restoring by tag only works after setupTabs has added the tabs, because tags are the tab
		// labels given to createTabSpec.
		if (savedInstanceState != null) {
			tabHost.setCurrentTabByTag(savedInstanceState.getString(tabKey));

		}
		
		// Runs after the saved-tab restore, so a matching link wins over the restored tab.
		Intent appLinkIntent = getIntent();
		if(appLinkIntent != null && appLinkIntent.getData() != null){
			if(appLinkIntent.getData().getScheme().equals("http")){
				String appUrlPath = appLinkIntent.getData().getPath();
				if(appUrlPath != null && appUrlPath.equalsIgnoreCase(upcScanPath)){
					if(tabHost !=null ){
					// Index 2 is the scan tab, whether the camera or the manual-entry fragment was
					// added there.
					tabHost.setCurrentTab(2);
					}
				}
			}
		}
		// Messure user usage count
		
		AnalyticsEvents.logEvent(this,
				R.string.analytics_event_app_launched);

		Resources res= getResources();
		MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(
				new HitBuilders.EventBuilder()
								.setCategory(res
								.getString(R.string.analytics_event_app_launched))
								.setAction(res
										.getString(R.string.analytics_event_app_launched))
								.build());
			
         // Built here so that onStart, which always follows onCreate, can connect it.
         apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();
	}
	
	 @Override
	 public void onStart() {
	   super.onStart();

	   // Connects first, then reports a view of the home page; onStop ends the view in the reverse
	   // order before disconnecting.
	   apiClient.connect();
	   List<AppIndexingLink> deepLinks = new ArrayList<AppIndexingLink>();
	   AppIndex.AppIndexApi.view(apiClient, this, homePageUri, "CouponSite Deals", websiteUri, deepLinks);
	 }

	 @Override
	 public void onStop() {
	   super.onStop();

	   AppIndex.AppIndexApi.viewEnd(apiClient, this, homePageUri);
	   apiClient.disconnect();
	 }
    
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()) {

			// The action bar home button always returns to the deals tab, then falls through to
			// the superclass handling.
			case android.R.id.home:
				HomeTabActivity.selectDealsTab();
				break;
			}
			return super.onOptionsItemSelected(item);
		}

	private void setupTabs() {
		Resources res = getResources();
		dealsTabLabel = res.getString(R.string.label_tab_deals);
		scanTabLabel = res.getString(R.string.label_tab_scan);
		searchTabLabel = res.getString(R.string.label_tab_search);
		moreTabLabel = res.getString(R.string.label_tab_more);
		localCouponsTabLabel = res.getString(R.string.label_tab_local_coupons);
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// The activity manager must be dispatched a create before TabHost.setup receives it.
		localActivityManager.dispatchCreate(null); // This api is deprecated
		tabHost.setup(localActivityManager);

		// Only an autofocus camera counts here; devices without one, or those flagged for manual
		// scanning, get ManualBarcodeFragment in slot 2.
		boolean hasCamera = getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_AUTOFOCUS);

		tabManager = new TabManager(this, tabHost);
		
		// Tabs are added in the order deals, search, scan, local coupons, more, giving indices 0
		// to 4, which setCurrentTab(2), selectDealsTab and selectLocalDealsTab rely on.
		tabManager.addTab(createTabSpec(dealsTabLabel,
				res.getDrawable(R.drawable.selector_deals_tab)),
				DealsFragment.class, 0);

		tabManager.addTab(createTabSpec(searchTabLabel,
				res.getDrawable(R.drawable.selector_search_tab)),
				SearchDealsFragment.class, 1);

		if (hasCamera && !DeviceUtils.isManualScanDevice()) {
			tabManager.addTab(
					createTabSpec(scanTabLabel,
							res.getDrawable(R.drawable.selector_scan_tab)),
					ScanBarcodeFragment.class, 2);
		} else {
			tabManager.addTab(
					createTabSpec(scanTabLabel,
							res.getDrawable(R.drawable.selector_scan_tab)),
					ManualBarcodeFragment.class, 2);
		}
		tabManager.addTab(createTabSpec(localCouponsTabLabel,
				res.getDrawable(R.drawable.selector_daily_deals_tab)),
				LocalDealsFragment.class, 3);		
		tabManager.addTab(createTabSpec(moreTabLabel,
				res.getDrawable(R.drawable.selector_more_tab)),
				MoreFragment.class, 4);

		// Set the heights and background of the tabs
		TabWidget tabWidget = tabHost.getTabWidget();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		// Default height in dp. Large medium-density screens get 98 unless they are manual-scan
		// devices, and manual-scan devices always get 72, since that check comes last.
		int tabHeightInDP = 60;
		
		if (DeviceUtils.isLargeScreen(getResources())
				&& metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			if (!DeviceUtils.isManualScanDevice()) {
				tabHeightInDP = 98;
			}
		}
		if (DeviceUtils.isManualScanDevice()){
			tabHeightInDP = 72;
		}
		// Converts dp to pixels, truncating. For example, 60 dp at density 1.5 gives 90 px, and 98
		// dp at density 1.0 gives 98 px.
		int tabHeight = (int) (tabHeightInDP * density);
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = tabHeight;
		}
		tabWidget.setBackgroundResource(android.R.color.black);

		// Remove the strip line below the tab bar
		boolean stripSet = false;

		// Calls the public setStripEnabled reflectively. Only NoSuchMethodException leaves
		// stripSet false and triggers the field-based fallback below; any other failure marks it
		// as handled and skips the fallback.
		try {
			tabWidget.getClass()
					.getMethod("setStripEnabled", boolean.class)
					.invoke(tabWidget, false);
			stripSet = true;
		} catch (NoSuchMethodException nsme) {
			
			AppLog.error("HomeTabActivity", "NoSuchMethod", nsme);
		} catch (Exception e) {
			
			AppLog.error("HomeTabActivity", "NoSuchMethod", e);
			stripSet = true;
		}

		// Fallback that swaps the private bottom strip drawables of TabWidget for a transparent
		// drawable, making their fields accessible first.
		if (!stripSet) {

			try {
				Field leftStripField = tabWidget.getClass().getDeclaredField(
						"mBottomLeftStrip");

				Field rightStripField = tabWidget.getClass().getDeclaredField(
						"mBottomRightStrip");

				if (!leftStripField.isAccessible()) {
					leftStripField.setAccessible(true);
				}

				if (!rightStripField.isAccessible()) {
					rightStripField.setAccessible(true);
				}

				leftStripField.set(tabWidget,
						this.getResources().getDrawable(
								R.drawable.tab_background_trans));

				rightStripField.set(tabWidget,
						this.getResources().getDrawable(
								R.drawable.tab_background_trans));

			} catch (Exception e) {
				
				AppLog.error("HomeTabActivity",
						"NoSuchMethod setStripAvailable", e);
			}
		}

		tabManager.updateTabColors();

		if (DeviceUtils.isFoodBlogEnabled(this)) {

			// The listener is put on the third tab indicator, so tapping that tab runs this
			// handler, which logs analytics and opens the configured URL.
			tabWidget.getChildAt(2).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							AppLog.log("HomeTabActivity", "click on the food coupon tab");

							Resources res = getResources();
							MainApplication.instance.getTracker(
									TrackerName.APP_TRACKER).send(
									new HitBuilders.EventBuilder()
													.setCategory(
															res.getString(R.string.analytics_screen_food_blog_displayed))
													.setAction(
															res.getString(R.string.analytics_screen_food_blog_displayed))
													.build());
							
							AnalyticsEvents
									.logEvent(
											HomeTabActivity.this,
											R.string.analytics_screen_food_blog_displayed);


							String foodBlogURL = AppProperties
									.getProperty(
											"FoodBlogURL",
											HomeTabActivity.this);

							if (foodBlogURL != null) {

								if (!foodBlogURL.startsWith("http://")
										&& !foodBlogURL
												.startsWith("https://")) {

									foodBlogURL = "http://"
											+ foodBlogURL;

								}

								// Open PDF files through the Google Docs viewer
								if(foodBlogURL.contains(".pdf"))
								{
									// Any URL containing ".pdf" is appended, encoded, to the viewer
									// address.
									foodBlogURL = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(foodBlogURL);
								}
								
								// A failure to start a viewer, such as no app handling the intent,
								// is only logged.
								try {

									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(foodBlogURL)));

								} catch (Exception ex) {
									
									AppLog.error("HomeTabActivity", "ShowWebBrowser()", ex);
								}

							}

						}
					});

		}

	}

	/**
	 * Uses the static tabHost, so it must run after setupTabs assigns it. The label is both the
	 * tab tag and the shown title.
	 */
	private TabHost.TabSpec createTabSpec(String tag, Drawable tabImage) {

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		// Passing the tab widget as parent with attach false lets the indicator get layout params
		// suited to that parent without being added to it.
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator,
				tabHost.getTabWidget(), // tab widget is the parent
				false);

		final TextView title = (TextView) tabIndicator
				.findViewById(R.id.title);
		title.setText(tag);

		final ImageView icon = (ImageView) tabIndicator
				.findViewById(R.id.icon);
		icon.setImageDrawable(tabImage);

		tabSpec.setIndicator(tabIndicator);
		return tabSpec;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onPause() {
		// Passes isFinishing so the child activities are told whether this pause ends the host.
		localActivityManager.dispatchPause(isFinishing());
		super.onPause();
	}

	@Override
	protected void onResume() {
		localActivityManager.dispatchResume();
		Settings.publishInstallAsync(HomeTabActivity.this,getResources().getString(R.string.facebook_app_id)); // facebook
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the tag (the tab label), which onCreate hands back to setCurrentTabByTag.
		outState.putString(tabKey, tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The first back press goes to the search fragment, found by the search tab label, when it
		// has its own history; otherwise normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Fragment searchFragment = getSupportFragmentManager()
					.findFragmentByTag(searchTabLabel);
			if (searchFragment instanceof SearchDealsFragment
					&& ((SearchDealsFragment) searchFragment).canGoBack()) {
				((SearchDealsFragment) searchFragment).goBack();
				return true;

			}

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Messure user usage count in seconds

		SharedPreferences appSharePreference = AppPreferences
				.getPreferences(this);
		// Time spent is seconds since the stored app_start_time. For example, a start of 1,000,000
		// ms and a now of 1,065,000 ms gives 65.0, which is sent as the text "65.0". With no
		// stored value the default 0 is used.
		long appStartTimeLong = appSharePreference.getLong(
				"app_start_time", 0);
		long currentTimeLong = System.currentTimeMillis();
		double AppDuration = (currentTimeLong - appStartTimeLong) / 1000.0;

		HashMap<String, String> userTimeSpent = new HashMap<String, String>();
		userTimeSpent.put(getResources().getString(R.string.analytics_event_time_spent_in_app), AppDuration + "");

		AnalyticsEvents.logEventWithParams(this,
				R.string.analytics_event_time_spent_in_app, userTimeSpent);

		Resources res= getResources();
		MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(
		new HitBuilders.EventBuilder()
						.setCategory(res
								.getString(R.string.analytics_event_time_spent_in_app))
						.setAction(res
								.getString(R.string.analytics_event_time_spent_in_app))
						.setLabel(AppDuration + "")
						.build());
		
		AppLog.log("FlurryHelper", "stopFlurry");
		FlurryAgent.onEndSession(this);

		View tabContainer = findViewById(android.R.id.tabhost);
		// Releases drawables held by the tab container's view tree after the superclass has
		// destroyed the activity.
		DeviceUtils.unbindDrawables(tabContainer);
		System.gc();
	}

	/**
	 * Switches tabs only while a tab host has been set up; otherwise it does nothing.
	 */
	public static void selectDealsTab() {

		if (tabHost != null) {
			tabHost.setCurrentTab(0);
		}
	}
	
	public static void selectLocalDealsTab() {

		if (tabHost != null) {
			tabHost.setCurrentTab(3);
		}
	}
}

/*
 * Shows one deal's details (title, prices, shipping, rebate, HTML body, image) and drives the
 * actions around it: buying in the browser, comparing prices by search, adding or removing a
 * shopping alert, sharing and reporting errors. Deal fields come from the host activity's intent
 * extras or the saved-instance bundle in onCreate, or from a deal-detail web-service reply when an
 * http deep link opened the activity; bindViews copies them into the views. Each web-service call
 * stores a static requestType and the returned requestId and registers the fragment with
 * RequestManager; onRequestFinished matches the id and posts one of two runnables that branch on
 * requestType. Errors are staged in errorTitle and errorMessage and shown by showErrorDialog.
 * Interstitial ads load in onCreate on a launch-count schedule kept in shared preferences and are
 * shown by showInterstitialAd, which otherwise finishes the activity.
 */
package com.renritec.foodcoupons.rest.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.text.util.Linkify.TransformFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.CreateAlertActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.ui.phone.SearchDealsActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi;
import com.google.android.gms.common.api.GoogleApiClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the RequestManager listener only while a request it started is pending: each call site
 * adds it, and onRequestFinished, onPause and onDestroy remove it. As DownloadListener, it hands
 * download URLs to another app.
 */
public class DealsDetailFragment extends SherlockFragment implements DownloadListener, RequestListener {
        
    /**
     * Log tag; it is the simple class name, so log lines read "DealsDetailFragment".
     */
    final String TAG = DealsDetailFragment.class.getSimpleName();
    
    /** keys for Bundle which is used for storing data */
    private final String iconUrlKey = "deal_icon_url";
    /**
     * The same key strings name both the intent extras read in onCreate and the saved-state
     * entries written in onSaveInstanceState, so a deal passes through either path unchanged.
     */
    private final String buyUrlKey = "deal_buy_url";
    private final String shippingInfoKey = "deal_shipping_info";
    private final String categoryNameKey = "deal_category_name";
    private final String descriptionKey = "deal_description";
    private final String publishDateKey = "deal_publish_date";
    private final String titleKey = "deal_title";
    private final String salePriceKey = "deal_sale_price";
    private final String rebateAmountKey = "deal_rebate_amount";
    private final String rebateUrlKey = "deal_rebate_url";
    private final String rebateExpirationKey = "deal_rebate_expiration";
    private final String expirationKey = "deal_expiration";
    private final String manuPartNumberKey = "deal_manu_part_number";
    private final String newsIdKey = "deal_news_id";
    private final String couponCodeKey = "deal_coupon_code";
    @SuppressWarnings("unused")
    private final String categoryIdKey = "deal_category_id";
    private final String shortTitleKey = "deal_short_title";
    @SuppressWarnings("unused")
	private final String vendorKey = "deal_vendor";
    private final String itemCategoryIdKey = "deal_item_category_id";
    private final String itemSubCategoryIdKey = "deal_item_sub_category_id";
    private final String originalPriceKey = "deal_original_price";
    private final String alertIdKey = "deal_alert_id";
    private final String expressPreferenceKey = "deal_express_preference_val";
    private final String guidKey = "deal_guid";
    private final String brandKey = "deal_brand";
    
    /** Handler used for processing messages and runnables */
    Handler handler;

    /** Static request type of web service request */
    static byte requestType;
    
    /** Request manager for handling web service requests */
    RequestManager requestManager;

    /** info for Deals detail screen */
    String iconUrl, buyUrl, shippingInfo, description, publishDate, title, expirationDate;
    String salePrice, categoryName, manuPartNumber, newsId, shortTitle;
    String errorTitle, errorMessage;
    String guid;

    /** Bundle of the last web service response */
    Bundle  responseBundle;

    /** ID of WebService request being processed */
    int requestId = -1;

    /** Root view */
    private ViewGroup rootView;

    /** Button which adds or removes a shopping alert */
    Button shoppingAlertButton;

    /** alert id of existing alert */
    String alertId;

    /** Express preference for this users */
    String expressPreference;

    /** TextView that displays expiration period of a deal */
    private TextView expiredStatusView;

    /** category name of blog entries */
    private final String blogCategory = "Blog";

    /** category name of blog posts */
    private final String blogPostCategory = "Blog Post";

    /** Container for entire information within Deals Detail screen */
    private RelativeLayout dealContainer;

    /** AdView for Deals Detail screen */
    private AdView  adView;

    /** rebate amount of a deal */
    private String rebateAmount;

    /** rebate url link of a deal */
    String rebateUrl;

    /** rebate expiration period of a deal */
    private String rebateExpiration;

    /** price of product before discount */
    private String originalPrice;

    private String couponCode;

    /** brand of product */
    String brand;

    /** 2nd level category id of product */
    String itemCategoryId;

    /** 3rd level category id of product */
    String itemSubCategoryId;

    /** format of date that one will receive after parsing deal detail Web Service response */
    private SimpleDateFormat primaryDateFormat, secondaryDateFormat;

    /** Interstitial Ad for Deals Detail screen */
    private InterstitialAd interstitialAd;

    /**  google client used for app indexing */
    private GoogleApiClient appIndexClient;
    
    /**  dealsAppUri for app indexing */
    final static Uri dealsAppUri = Uri.parse("android-app://com.renritec.foodcoupons/http/coupon-site.example/deals/");
    
    /**  app index uri of the current deal data */
    Uri appIndexUri = null;
    
    /** WebView that loads deals detail information */
    private WebView webView;
    
    /**
     * Restores all deal fields from the saved bundle after recreation, otherwise from the
     * launching intent, then sets up the handler, request manager, app-indexing client and
     * interstitial ad. Any missing extra leaves its field null; later code treats null and empty
     * alike through TextUtils.isEmpty.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        AppLog.debug(TAG, "onCreate");
        
        if (savedInstance == null) {
            Intent intent = getActivity().getIntent();
            
            iconUrl = intent.getStringExtra(iconUrlKey);
            buyUrl = intent.getStringExtra(buyUrlKey);
            shippingInfo = intent.getStringExtra(shippingInfoKey);
            description = intent.getStringExtra(descriptionKey);
            salePrice = intent.getStringExtra(salePriceKey);
            publishDate = intent.getStringExtra(publishDateKey);
            title = intent.getStringExtra(titleKey);
            rebateAmount = intent.getStringExtra(rebateAmountKey);
            rebateUrl = intent.getStringExtra(rebateUrlKey);
            rebateExpiration = intent.getStringExtra(rebateExpirationKey);
            expirationDate = intent.getStringExtra(expirationKey);
            categoryName = intent.getStringExtra(categoryNameKey);
            manuPartNumber = intent.getStringExtra(manuPartNumberKey);
            newsId = intent.getStringExtra(newsIdKey);
            couponCode = intent.getStringExtra(couponCodeKey);
            shortTitle = intent.getStringExtra(shortTitleKey);
            itemCategoryId = intent.getStringExtra(itemCategoryIdKey);
            itemSubCategoryId = intent.getStringExtra(itemSubCategoryIdKey);
            originalPrice = intent.getStringExtra(originalPriceKey);
            alertId = intent.getStringExtra(alertIdKey);
            expressPreference = intent.getStringExtra(expressPreferenceKey);
            guid = intent.getStringExtra(guidKey);
            brand = intent.getStringExtra(brandKey);
        } else {
            iconUrl = savedInstance.getString(iconUrlKey);
            buyUrl = savedInstance.getString(buyUrlKey);
            shippingInfo = savedInstance.getString(shippingInfoKey);
            description = savedInstance.getString(descriptionKey);
            salePrice = savedInstance.getString(salePriceKey);
            publishDate = savedInstance.getString(publishDateKey);
            title = savedInstance.getString(titleKey);
            rebateAmount = savedInstance.getString(rebateAmountKey);
            rebateUrl = savedInstance.getString(rebateUrlKey);
            rebateExpiration = savedInstance.getString(rebateExpirationKey);
            expirationDate = savedInstance.getString(expirationKey);
            categoryName = savedInstance.getString(categoryNameKey);
            manuPartNumber = savedInstance.getString(manuPartNumberKey);
            newsId = savedInstance.getString(newsIdKey);
            couponCode = savedInstance.getString(couponCodeKey);
            shortTitle = savedInstance.getString(shortTitleKey);
            itemCategoryId = savedInstance.getString(itemCategoryIdKey);
            itemSubCategoryId = savedInstance.getString(itemSubCategoryIdKey);
            originalPrice = savedInstance.getString(originalPriceKey);
            alertId = savedInstance.getString(alertIdKey);
            expressPreference = savedInstance.getString(expressPreferenceKey);
            guid = savedInstance.getString(guidKey);
            brand = savedInstance.getString(brandKey);
        }

        // Created here, on the thread running the lifecycle, so runnables posted from
        // onRequestFinished run on that thread and may touch views.
        handler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());
        
        // Create an ATI client. onStart() will connect to ATI.
        appIndexClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.APP_INDEX_API).build();
        // Default indexing URL built from the intent's newsId; a deep link replaces it in
        // onActivityCreated, which the lifecycle runs before onStart reads it.
        appIndexUri = Uri.parse("https://www.coupon-site.example/?post_type=deals&p=" + newsId);
                
        // Interstitial Ads
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));
        // Closing the interstitial ends the activity, so a shown ad takes over finishing from
        // showInterstitialAd. The null check covers a close that arrives after the fragment has
        // detached.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                if(getActivity()!=null)
                    getActivity().finish();
            }

        });
        
            // Launch-count bookkeeping: every deals-detail launch increments
            // DEALS_DETAIL_LAUNCH_COUNT, and an ad is preloaded when the schedule says one is due.
            SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
            int dealsDetailLaunchCount = prefs.getInt("DEALS_DETAIL_LAUNCH_COUNT", 0);
            boolean isInterstitialShowedOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
            
            String showInterstitialsDeals = AppProperties.getProperty("interstitialDeal", getActivity());
            String interstitialsDealsMultiple = AppProperties.getProperty("interstitialDealMultiple", getActivity());

            int multiple;
            try {
                // interstitialDealMultiple must parse as an int. If it does not, onCreate returns
                // here, so the launch is not counted and no ad is loaded.
                multiple = Integer.parseInt(interstitialsDealsMultiple);
            } catch (NumberFormatException nfe) {
                AppLog.debug(TAG, "Invalid input " + interstitialsDealsMultiple);
                return;
            }
            
            // Written before the show decision, so the incremented count is what both this check
            // and showInterstitialAd see.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DEALS_DETAIL_LAUNCH_COUNT", ++dealsDetailLaunchCount).commit();
            
            if (showInterstitialsDeals != null && showInterstitialsDeals.equalsIgnoreCase("true")) {
                // An ad is due when none has ever been shown, or when the new count is a multiple
                // of the configured value. The value must be non-zero because it is the modulo
                // divisor. Example with multiple 3 after a first ad: a stored count of 5 becomes
                // 6, and 6 % 3 == 0 loads an ad; a stored 6 becomes 7 and nothing loads.
                if (!isInterstitialShowedOnce || dealsDetailLaunchCount % multiple == 0) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            }
    }

    /**
     * Inflates the layout and binds the deal fields known so far. It must run before onResume and
     * onPause, which use adView, webView and other views that bindViews assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which adds the share items.
        setHasOptionsMenu(true);
        AppLog.debug(TAG, "onCreateView");

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_deals_detail_screen, null);

        // Fills the container in both directions, because the view was inflated with no parent and
        // so has no layout params of its own.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bindViews();

        return rootView;
    }

    
    /**
     * Handles deep links. Only an http URI whose path contains "/deals/" and ends in an id
     * triggers a deal-detail request; without an intent, data URI or path, fields from onCreate
     * are all the screen has.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Intent intent = getActivity().getIntent();
        if (intent == null)
            return;
        
        if (intent.getData() == null)
            return;
        
        // handle a deep link
        String scheme = intent.getData().getScheme();
        if (scheme.equals("http")) {
            String path = intent.getData().getPath();
            if (path == null)
                return;
            
            if (path.contains("/deals/")) {
                String dealsNewsId = null;

                // Takes the last path segment as the id. "/deals/12345" splits to ["", "deals",
                // "12345"]: length 3 passes the check and the id is "12345". "/deals/" splits to
                // ["", "deals"] because split drops trailing empty strings, so nothing is
                // requested.
                String[] dealPathArray = path.split("/");
                if (dealPathArray.length > 2) {
                    dealsNewsId = dealPathArray[dealPathArray.length - 1];
                    appIndexUri = Uri.parse("https://www.coupon-site.example/?post_type=deals&p=" + dealsNewsId);
                    Log.d(TAG, "NewsID is :" + dealsNewsId);
                    
                    // Offline, the fragment shows an error and keeps the fields it already has.
                    // Online, it shows progress and asks for the deal by id; the success reply
                    // refills the fields and rebinds in responseRunnable's requestType 5 branch.
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        
                        HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
                        
                        // Set before the request is sent, because the runnables branch on this
                        // value when the reply arrives.
                        requestType = 5;
                        requestManager.addListener(this);
                        Bundle extras = new Bundle();
                        extras.putString("deals_newsId", dealsNewsId);
                        requestId = requestManager.requestDealDetail(extras);
                    } else {
                        errorMessage = getResources().getString(R.string.network_not_available_msg);
                        errorTitle = getResources().getString(R.string.network_not_available_title);
                        showErrorDialog();
                    }
                }
            }
        }
    }
    
    // Connects the app indexing client and starts the view session
    @Override
    public void onStart() {
    	// Starts an app-indexing view session for this deal. If title is null or empty, a fixed
    	// fallback label is used.
    	super.onStart();
    	appIndexClient.connect();
    	ArrayList<AppIndexApi.AppIndexingLink> actions = new ArrayList<AppIndexApi.AppIndexingLink>();
    	 
    	// appIndexUri already holds the deep-link id when a link opened the screen, because
    	// onActivityCreated runs before onStart.
    	AppIndex.AppIndexApi.view(appIndexClient, getActivity(), dealsAppUri,
    	                       title != null && !title.isEmpty() ? title : "Coupon Site Deals", appIndexUri, actions);
    	
    }
  
    // Ends the view session and disconnects the app indexing client
    @Override
    public void onStop() {
    // Ends the session started in onStart with the same dealsAppUri, then disconnects the client.
    super.onStop();
    AppIndex.AppIndexApi.viewEnd(appIndexClient, getActivity(), dealsAppUri);
    appIndexClient.disconnect();
    	
    }    
    
    /**
     * Pauses the banner ad and WebView. The listener is dropped only when no progress dialog is
     * showing and a request is still pending; while progress is up it stays registered so the
     * reply can still dismiss the dialog.
     */
    @Override
    public void onPause() {
        AppLog.debug(TAG, "onPause");
        adView.pause();
        super.onPause();
        if (!HandlerUtils.isProgressShowing() && requestId != -1) {
            requestManager.removeListener(this);
        }
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume");
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.resume();
        // The alert button reads "add" only when no alert id is known and the express preference
        // is not "true". Either one being set makes it "remove", matching the click handler's
        // order of checks in bindViews.
        if (TextUtils.isEmpty(alertId) && (TextUtils.isEmpty(expressPreference) || !expressPreference.equalsIgnoreCase("true"))) {
            shoppingAlertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
        } else {
            shoppingAlertButton.setText(getResources().getString(R.string.label_remove_shopping_alert));
        }
        // Moves focus onto the deal container on each resume; onConfigurationChanged does the same
        // after a configuration change.
        dealContainer.setFocusable(true);
        dealContainer.requestFocusFromTouch();
        webView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes back every field that onCreate restores, under the same keys. A field added to
        // one method has to be added to the other, or it is lost on recreation.
        AppLog.debug(TAG, "onSaveInstanceState");
        bundle.putString(iconUrlKey, iconUrl);
        bundle.putString(buyUrlKey, buyUrl);
        bundle.putString(shippingInfoKey, shippingInfo);
        bundle.putString(descriptionKey, description);
        bundle.putString(salePriceKey, salePrice);
        bundle.putString(publishDateKey, publishDate);
        bundle.putString(titleKey, title);
        bundle.putString(rebateAmountKey, rebateAmount);
        bundle.putString(rebateUrlKey, rebateUrl);
        bundle.putString(rebateExpirationKey, rebateExpiration);
        bundle.putString(expirationKey, expirationDate);
        bundle.putString(categoryNameKey, categoryName);
        bundle.putString(manuPartNumberKey, manuPartNumber);
        bundle.putString(newsIdKey, newsId);
        bundle.putString(couponCodeKey, couponCode);
        bundle.putString(shortTitleKey, shortTitle);
        bundle.putString(itemCategoryIdKey, itemCategoryId);
        bundle.putString(itemSubCategoryIdKey, itemSubCategoryId);
        bundle.putString(originalPriceKey, originalPrice);
        bundle.putString(alertIdKey, alertId);
        bundle.putString(expressPreferenceKey, expressPreference);
        bundle.putString(guidKey, guid);
        bundle.putString(brandKey, brand);

        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the share items to the options menu.
        inflater.inflate(R.menu.share_menu_items, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns to HomeTabActivity with CLEAR_TOP. Share opens a dialog with SMS and email
        // buttons. Any other item goes to the superclass.
        int menuItemId = item.getItemId();
        String url;
        switch (menuItemId) {
        case android.R.id.home:
            Intent intent = new Intent(getActivity(), HomeTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;

        case R.id.menu_share:
            // Offline, no dialog is built; the error is shown and the call returns.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                errorMessage = getResources().getString(R.string.network_not_available_msg);
                errorTitle = getResources().getString(R.string.network_not_available_title);
                showErrorDialog();
                return super.onOptionsItemSelected(item);
            }
            
            // Not cancelable, so the dialog closes only through its close button or one of the
            // share actions.
            final Dialog dialog = new Dialog(getActivity());
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_product_share);
            dialog.setTitle(getResources().getString(R.string.share_dialog_title));
            Button shareCloseButton = (Button) dialog.findViewById(R.id.share_close_button);
            
            // Without a newsId the shared link points at the deals listing rather than a single
            // deal.
            if (TextUtils.isEmpty(newsId)){
                url = "https://www.coupon-site.example?post_type=deals";
            } else {
                url = "https://www.coupon-site.example?post_type=deals&p=" + newsId;
            }
                                
            // Final copy of url so the anonymous click listeners below can capture it.
            final String finalUrl = url;
            
            shareCloseButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            
            // The print and open-in-browser buttons of the shared dialog layout are hidden here,
            // so only SMS and email remain.
            Button shareWebPage = (Button) dialog.findViewById(R.id.print_in_webView_button);
            shareWebPage.setVisibility(View.GONE);
            
            Button openBrowser = (Button) dialog.findViewById(R.id.open_browser_button);
            openBrowser.setVisibility(View.GONE);
            
            Button shareText = (Button) dialog.findViewById(R.id.share_text_button);
            // SMS sharing is offered on phones only.
            if (DeviceUtils.isTablet()) {
                shareText.setVisibility(View.GONE);
            } else {
                shareText.setVisibility(View.VISIBLE);
            }
            shareText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // SmsShareTask receives this fragment and the deal URL. The dialog is
                    // dismissed and the share is logged to both analytics services.
                    new SmsShareTask(DealsDetailFragment.this, finalUrl).execute();
                    dialog.dismiss();
                    Context context = getActivity();
                    AnalyticsEvents.logShareItem(context, title, "sms");
                    GoogleAnalyticsHits.sendShareItem(context, title, "sms");
                }
            });

            Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
            shareEmail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    Resources resources = getResources();
                    String sharedText = resources.getString(R.string.email_share_text);
                    String htmlMsg = null;

                    // Blog posts share their guid as the link; other deals share the deal URL. The
                    // title is HTML-escaped before it goes into the format string, because the
                    // result is parsed as HTML next.
                    if(isBlogPost()){
                        htmlMsg = String.format(resources.getString(R.string.share_using_email_body_text), DeviceUtils.escapeHtml(title), guid);
                    } else {
                        htmlMsg = String.format(resources.getString(R.string.share_using_email_body_text), DeviceUtils.escapeHtml(title), finalUrl);
                    }
                    // The fixed share text is appended after the formatted body, then the whole
                    // string is turned into styled text by Html.fromHtml.
                    htmlMsg = htmlMsg + sharedText;
                    
                    Spanned htmlFormattedText = Html.fromHtml(htmlMsg);

                    // The email subject is the short title followed by " Deal".
                    String emailTitle = shortTitle + " Deal";
                    Context context = getActivity();
                    AppShareUtils.shareByEmail(context, emailTitle, htmlFormattedText);

                    dialog.dismiss();
                    AnalyticsEvents.logShareItem(context, title, "email");
                    GoogleAnalyticsHits.sendShareItem(context, title, "email");
                }
            });
            
            dialog.show();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Destroys the banner ad and drops the request listener. The drawables under the root view are
     * then unbound and a garbage collection is requested.
     */
    @Override
    public void onDestroy() {
        adView.destroy();
        AppLog.debug(TAG, "onDestroy");
        super.onDestroy();
        // A reply still due goes to no fragment once this one is gone.
        requestManager.removeListener(this);
        // rootView is null if the view was never created, and then there is nothing to unbind.
        if (rootView != null) {
            DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_deal_deatails_screen));
            System.gc();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.debug(TAG, "onConfigurationChanged");
        // Focus goes back onto the deal container after a configuration change, as it does in
        // onResume.
        dealContainer.setFocusable(true);
        dealContainer.requestFocusFromTouch();
    }

    /**
     * Binds all views with either default or values got from server
     */
    @SuppressLint("SetJavaScriptEnabled")
    final void bindViews() {
        AppLog.debug(TAG, "bindViews");
        Resources resources = getResources();

        TextView shippingPriceTextView = (TextView) rootView.findViewById(R.id.textView_shipping_charge);

        dealContainer = (RelativeLayout) rootView.findViewById(R.id.relative_layout_deals_detail_screen);
        expiredStatusView = (TextView) rootView.findViewById(R.id.textView_expired_status);

        // The action bar shows the category name with "&amp;" turned back into "&", or an empty
        // title when there is no category.
        String appTitle = "";
        if (!TextUtils.isEmpty(categoryName)) {
            appTitle = categoryName;
            appTitle = appTitle.replaceAll("&amp;", "&");
        }
        DeviceUtils.setActionBarTitle(appTitle, getSherlockActivity());

        // The expired label is only ever made visible here, never hidden. If both date patterns
        // fail, parseExpirationDate returns null and Date.after(null) throws; the catch below logs
        // it and the label stays as it was.
        try {
            if (!TextUtils.isEmpty(expirationDate)) {
                AppLog.debug(TAG, "checkDealExiprationStatus");
                Date date = new Date();
                Date expDate = parseExpirationDate(expirationDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                if (date.after(expDate)) {
                    expiredStatusView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, "Exception Message : " + e.getMessage());
        }

        TextView productTitleView = (TextView) rootView.findViewById(R.id.textView_product_title);
        productTitleView.setText(TextUtils.isEmpty(title) ? "" : title);

        TextView productPriceView = (TextView) rootView.findViewById(R.id.textView_product_price);

        // Price row: a free deal shows the free label, a sale price that formats to "$0.00" hides
        // the price and the plus sign, and any other price is shown as given. With no sale price
        // the price and plus sign are hidden.
        if (!TextUtils.isEmpty(salePrice)) {
            // A deal that arrives after the first bind shows the views that bind hid.
            productPriceView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.textView_plus_sign).setVisibility(View.VISIBLE);
            if (DeviceUtils.isFree(originalPrice, salePrice)) {
                productPriceView.setVisibility(View.VISIBLE);
                productPriceView.setText(resources.getString(R.string.label_free));
            } else {
                if (!DeviceUtils.formatPrice(salePrice).equals("$0.00")) {
                    productPriceView.setText(salePrice);
                } else {
                    productPriceView.setVisibility(View.GONE);
                    TextView priceAddTextView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
                    priceAddTextView.setVisibility(View.GONE);
                }
            }
        } else {
            productPriceView.setVisibility(View.GONE);
            TextView priceAddTextView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
            priceAddTextView.setVisibility(View.GONE);
        }

        TextView productOriginalPriceLabelView = (TextView) rootView.findViewById(R.id.TextView_list_price_label);
        TextView productOriginalPriceView= (TextView) rootView.findViewById(R.id.TextView_list_price);
        
        // set value of previous price and percentage
        int percent = DeviceUtils.discountPercent(originalPrice, salePrice);
        // A zero discount hides both list-price views. Otherwise the label shows the original
        // price and the second view shows the percentage, e.g. 25 becomes "25%" inside the
        // list_price_text format.
        if (percent == 0) {
            productOriginalPriceView.setVisibility(View.GONE);
            productOriginalPriceLabelView.setVisibility(View.GONE);
        } else {
            String priceLabel = getResources().getString(R.string.list_price_text_label) + " " + originalPrice;
            productOriginalPriceLabelView.setText(priceLabel);
            productOriginalPriceLabelView.setVisibility(View.VISIBLE);
            
            String priceText = String.format(getResources().getString(R.string.list_price_text), String.valueOf(percent) + "%");
            productOriginalPriceView.setText(priceText);
            productOriginalPriceView.setVisibility(View.VISIBLE);
        }
        
        
        // setting the shipping charge and icon to VISIBLE OR NOT
        if (!TextUtils.isEmpty(shippingInfo)) {
            // A "$0.00" shipping price shows the free-shipping label only when both item category
            // ids are known and neither is in the listed excluded values. Otherwise the shipping
            // view and plus sign are hidden. A non-zero price gets the shipping label prefixed.
            String formattedShippingPrice = DeviceUtils.formatPrice(shippingInfo);
            if (formattedShippingPrice.equals("$0.00")) {
                if ((itemCategoryId != null) && (itemSubCategoryId != null)
                        && !(itemCategoryId.equals("2")) && !(itemCategoryId.equals("0")) && !(itemCategoryId.equals("10"))
                        && !(itemSubCategoryId.equals("301")) && !(itemSubCategoryId.equals("1401"))
                        && !(itemSubCategoryId.equals("2309"))) {
                    formattedShippingPrice = resources.getString(R.string.label_free_shipping);
                } else {
                    shippingPriceTextView.setVisibility(View.GONE);
                    TextView textView = (TextView) rootView.findViewById(R.id.textView_plus_sign);
                    textView.setVisibility(View.GONE);
                }
            } else {
                formattedShippingPrice = resources.getString(R.string.label_shipping) + formattedShippingPrice;
            }
            // Runs in every branch, so the hidden shipping view still receives the "$0.00" text.
            shippingPriceTextView.setText(formattedShippingPrice);
        }
                
        // The deal body is rendered from the description string as HTML, with no cache, JavaScript
        // on and zoom controls.
        webView = (WebView) rootView.findViewById(R.id.webView_deals_detail_body);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        
        webView.setWebChromeClient(new WebChromeClient() {
        });
        
        // Only on large screens, the WebView's default font size is set from the medium text
        // dimension, so the body text matches the rest of the layout.
        if (DeviceUtils.isLargeScreen(getActivity())) {
            if  (!DeviceUtils.isLargeScreen(getActivity()) || DeviceUtils.isLargeScreen()) {
                int deviceScreenFontSize =  (int) resources.getDimension(R.dimen.text_size_medium);
                webView.getSettings().setDefaultFontSize(deviceScreenFontSize);
            }
        }
        
        // Links and page loads inside the body go through DealsDetailWebViewClient, which is given
        // this fragment.
        webView.setWebViewClient(new DealsDetailWebViewClient(this));
        // The description is loaded as inline HTML with a null base URL, so relative links in it
        // have no base to resolve against.
        webView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView_product_image);
        // Without an icon URL the image view keeps whatever the layout gives it. With one,
        // BitmapManager shows the placeholder first and then the image at the configured big size.
        if (!TextUtils.isEmpty(iconUrl)) {
            BitmapManager bitmapManager = new BitmapManager(getActivity());
            bitmapManager.setPlaceholder(BitmapFactory.decodeResource(resources, R.drawable.tab_background_trans));
            int largeWidth = resources.getInteger(R.integer.image_width_big);
            int largeHeight = resources.getInteger(R.integer.image_width_big);
            bitmapManager.display(iconUrl, imageView, largeWidth, largeHeight);
        }
        // Tapping the image does the same as the shop button below: it logs the buy-now event to
        // both analytics services with the short title and opens buyUrl. Nothing happens when
        // buyUrl is empty.
        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(buyUrl)) {
                    Context context = getActivity();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(context.getResources().getString(R.string.analytics_event_buy_now_clicked), shortTitle);
                    AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_buy_now_clicked, params);
                    Resources res = getActivity().getResources();
                    MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder()
                            .setCategory(res.getString(R.string.analytics_event_buy_now_clicked))
                            .setAction(res.getString(R.string.analytics_event_buy_now_clicked))
                            .setLabel(shortTitle).build());
                    showWebBrowser(buyUrl);
                }
            }
        });

        // Same action as the image tap. Blog posts hide this button further down.
        Button shopButton = (Button) rootView.findViewById(R.id.button_shop_now);
        shopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(buyUrl)) {
                    Context context = getActivity();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(context.getResources().getString(R.string.analytics_event_buy_now_clicked), shortTitle);
                    AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_buy_now_clicked, params);
                    Resources res = getActivity().getResources();
                    MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                            .send(new HitBuilders.EventBuilder()
                            .setCategory(res.getString(R.string.analytics_event_buy_now_clicked))
                            .setAction(res.getString(R.string.analytics_event_buy_now_clicked))
                            .setLabel(shortTitle).build());
                    showWebBrowser(buyUrl);
                }
            }
        });

        Button comparePriceButton = (Button) rootView.findViewById(R.id.button_compare_price);

        // The compare button and its separator are shown only when a manufacturer part number
        // exists; otherwise they keep their layout visibility.
        if (!TextUtils.isEmpty(manuPartNumber)) {
            comparePriceButton.setVisibility(View.VISIBLE);
            View vseparator = rootView.findViewById(R.id.separatorSecond);
            vseparator.setVisibility(View.VISIBLE);
        }

        // Starts a product search on the part number, then logs the compare event. The reply is
        // handled in onSearchFinished through requestType 3.
        comparePriceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                callSearchStoreWS(manuPartNumber);

                Context context = getActivity();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(context.getResources().getString(R.string.analytics_event_compare_price_clicked), shortTitle);
                AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_compare_price_clicked, params);
                Resources res = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory(res.getString(R.string.analytics_event_compare_price_clicked))
                        .setAction(res.getString(R.string.analytics_event_compare_price_clicked))
                        .setLabel(shortTitle).build());
            }
        });

        // Assigned here so onResume and the delete-alert reply can change its label later.
        shoppingAlertButton = (Button) rootView.findViewById(R.id.button_add_shopping_alert);

        shoppingAlertButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: an express preference of "true" deletes by deal id and
                // hash, a known alert id deletes by alert id, and only otherwise does the add flow
                // below run.
                if (!TextUtils.isEmpty(expressPreference) && expressPreference.equalsIgnoreCase("true")) {
                    callDeleteShoppingListExpressPrefsWS();
                    return;
                }
                
                if (!TextUtils.isEmpty(alertId)) {
                    callDeleteShoppingListWS();
                    return;
                }
               
                // Logs the wish-list event to both analytics services before deciding how to add
                // the alert.
                Context context = getActivity();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(context.getResources().getString(R.string.analytics_event_wish_list_clicked), shortTitle);
                AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_wish_list_clicked, params);
                Resources res = getActivity().getResources();
                MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory(res.getString(R.string.analytics_event_wish_list_clicked))
                        .setAction(res.getString(R.string.analytics_event_wish_list_clicked))
                        .setLabel(shortTitle).build());
                
                SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
                // A stored login id means a signed-in user. A new user who has not yet seen the
                // product-preference screen is sent there with request code 29, and
                // onActivityResult continues the flow. Everyone else fetches express preferences
                // at once.
                if (prefs.getString("JANRAIN_LOGIN_ID", null) != null) {

                    if (!prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false) && !prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {
                        Intent i = new Intent(getActivity(), ProductPreferenceActivity.class);
                        startActivityForResult(i, 29);
                    } else {
                        fetchPreferenceData();
                    }
                    
                } else {
                    // With no stored login id, only the offline error is handled; online, nothing
                    // further happens here.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        errorMessage = getResources().getString(R.string.network_not_available_msg);
                        errorTitle = getResources().getString(R.string.network_not_available_title);
                        showErrorDialog();
                    }
                }
            }
        });

        TextView reportErrorTextView = (TextView) rootView.findViewById(R.id.textView_report_error);
        reportErrorTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                
                // Blog posts pass their guid as well as the news id when preparing the link
                // attached to the error report.
                if (isBlogPost()) {
                    AppShareUtils.prepareShareLink(getActivity(), newsId, guid);
                } else {
                    AppShareUtils.prepareShareLink(getActivity(), newsId, null);
                }
                AppShareUtils.reportError(getActivity());
            }
        });

        LinearLayout rebateLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout_rebate_info_container);
        // The rebate block needs all three of amount, URL and expiration; if any is missing, it is
        // hidden.
        if (!TextUtils.isEmpty(rebateAmount) && !TextUtils.isEmpty(rebateUrl) && !TextUtils.isEmpty(rebateExpiration)) {
            rebateLayout.setVisibility(View.VISIBLE);
            TextView rebateTextView = (TextView) rootView.findViewById(R.id.textView_rebate_amount);
            rebateTextView.setText(rebateAmount);
            TextView rebateTextExp = (TextView) rootView.findViewById(R.id.textView_rebate_expiration);
            rebateTextExp.setText(resources.getString(R.string.label_Rebate_Expiration) + rebateExpiration);

            String linkText = resources.getString(R.string.label_rebate);
            TextView rebateLinkify = (TextView) rootView.findViewById(R.id.textView_rebate_linkify_text);
            rebateLinkify.setText(linkText);

            // Accepts every match, so each occurrence of the label text is linked.
            MatchFilter matchFilter = new MatchFilter() {
                @Override
                public boolean acceptMatch(CharSequence s, int start, int end) {
                    return true;
                }
            };

            // Ignores the matched text and always links to rebateUrl, which is read when the
            // transform runs rather than copied here.
            TransformFilter transformFilter = new TransformFilter() {
                @Override
                public String transformUrl(Matcher match, String url) {
                    return rebateUrl;
                }
            };

            // The rebate label text is compiled as the regex, so the label becomes its own link.
            // Any regex metacharacters in the label string are treated as pattern syntax, not
            // literal text.
            Pattern pattern = Pattern.compile(linkText);
            // The empty scheme means nothing is prefixed to rebateUrl by Linkify.
            Linkify.addLinks(rebateLinkify, pattern, "", matchFilter, transformFilter);

        } else {
            rebateLayout.setVisibility(View.GONE);
        }

        // Blog posts have nothing to buy, so the shop button, image, first separator and both
        // price containers are hidden.
        if (isBlogPost()) {
            shopButton.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            View firstSeparatorView = rootView.findViewById(R.id.separatorFirst);
            LinearLayout itemListInfoContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout_list_price_info_container);
            LinearLayout shippingInfoContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout_price_info_container);
            firstSeparatorView.setVisibility(View.GONE);
            itemListInfoContainer.setVisibility(View.GONE);
            shippingInfoContainer.setVisibility(View.GONE);
        }

        // Assigned last; onResume, onPause and onDestroy call methods on it, so bindViews must
        // have run before them.
        adView = (AdView) rootView.findViewById(R.id.adView);
        
    }

    /**
     * Called by RequestManager when a request completes. Replies for any other id are ignored. The
     * UI work is posted to the handler so it runs on the handler's thread, not the caller's.
     */
    @Override
    public final void onRequestFinished(int requestId, int resultCode, Bundle bundle) {
        AppLog.debug(TAG, "onRequestFinished");
        if (requestId == this.requestId) {

            // Stored for the runnables posted below, which read it after this method returns.
            responseBundle = bundle;

            // The listener is removed and the id cleared before handling, so one request produces
            // at most one handling.
            requestManager.removeListener(this);
            this.requestId = -1;

            // A resultCode of -1 goes to the failure runnable. The error extra picks the message:
            // 2 gives the parsing message, 1 the server-connection message, and anything else, or
            // a missing bundle, the generic response message.
            if (resultCode == -1) {
                if (bundle != null) {
                    int error = bundle.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);
                    if (error == 2) {
                        errorMessage = getResources().getString(R.string.toast_parsing_error);
                    } else if (error == 1) {
                        errorMessage = getResources().getString(R.string.toast_server_connection_error);
                    } else {
                        errorMessage = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    errorMessage = getResources().getString(R.string.toast_response_error);
                }
                handler.post(requestFailedRunnable);
                
            } else {
                handler.post(responseRunnable);
            }
        }
    }
    
    /** Runnable which is used in case of requestFailed */
    private final Runnable requestFailedRunnable = new Runnable() {
        @Override
        public void run() {
            // Dismisses the progress dialog, then picks the message to show based on requestType.
            HandlerUtils.dismissProgress(handler);
            // For search (3) and deal detail (5) with a reply bundle, the server's error_msg
            // replaces the message set in onRequestFinished, falling back to the network message
            // when absent.
            if (requestType == 3 && responseBundle != null) {
                errorMessage = responseBundle.getString("error_msg");
                if (errorMessage == null) {
                    errorMessage = getResources().getString(R.string.network_not_available_msg);
                }
            } else if (requestType == 5 && responseBundle != null) {
                errorMessage = responseBundle.getString("error_msg");
                if (errorMessage == null) {
                    errorMessage = getResources().getString(R.string.network_not_available_msg);
                }
            } else if (requestType == 26) {
                // A failed express-preferences fetch still opens alert creation with this deal's
                // data. errorMessage is still set from onRequestFinished, so the error dialog
                // below also appears.
                Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.alerttype", "Product");
                intent.putExtra("com.renritec.foodcoupons.rest.ui.keyword", shortTitle);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.categoryid", itemCategoryId);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.targetprice", salePrice);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.imageurl", iconUrl);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.manupartnum", manuPartNumber);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.itemCategoryid", itemCategoryId);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.itemSubCategoryid", itemSubCategoryId);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.upc", "");
                intent.putExtra("com.renritec.foodcoupons.rest.ui.dealBrand", brand);
                getActivity().startActivity(intent);
            } 

            // Other request types keep the message chosen in onRequestFinished. Nothing is shown
            // when the message ended up empty.
            if (!TextUtils.isEmpty(errorMessage)) {
                errorTitle = getResources().getString(R.string.dialog_error_title);
                showErrorDialog();
            }
        }
    };
    
    /** Runnable which is used in case of responses */
    private final Runnable responseRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only for replies that onRequestFinished did not treat as failures, so
            // responseBundle is read without a null check. A status that is neither "Success" nor
            // "Failure" only dismisses the progress dialog.
            HandlerUtils.dismissProgress(handler);

            String responseStatus = responseBundle.getString("response_status");

            if (responseStatus != null && responseStatus.equalsIgnoreCase("Success")) {
                SharedPreferences prefs = AppPreferences.getPreferences(getActivity());

                if (requestType == 16) { // Product preference(if user signed up) 
                    boolean isExistingUser = prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false);
                    if (isExistingUser) {
                        fetchPreferenceData();
                    } else {

                        // New users see the product-preference screen once, through request code
                        // 29; after it has been shown, preferences are fetched directly.
                        boolean isPreferenceScreenShown = prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false);
                        if (!isPreferenceScreenShown) {
                            Intent i = new Intent(getActivity(), ProductPreferenceActivity.class);
                            startActivityForResult(i, 29);
                        } else {
                            fetchPreferenceData();
                        }
                    }
                } else if (requestType == 3) { // search
                    onSearchFinished();
                } else if (requestType == 26) { // express preferences
                    // Stores the selected vendor, category and email values from the reply so that
                    // CreateAlertActivity can use them, then opens it with this deal's data.
                    String vendor = responseBundle.getString("vendors");
                    String products = responseBundle.getString("categories");
                    String email = responseBundle.getString("emailOn");

                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("PRODUCT_IDS_SELECTED", products);
                    editor.putString("VENDOR_IDS_SELECTED", vendor);
                    editor.putString("EMAIL_SELECTED", email);
                    editor.commit();

                    // Same extras as the failure path, with an empty upc. The category id is sent
                    // under two keys.
                    Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.alerttype", "Product");
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.keyword", shortTitle);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.categoryid", itemCategoryId);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.targetprice", salePrice);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.imageurl", iconUrl);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.manupartnum", manuPartNumber);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.itemCategoryid", itemCategoryId);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.itemSubCategoryid", itemSubCategoryId);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.upc", "");
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.dealBrand", brand);
                    getActivity().startActivity(intent);

                } else if (requestType == 14) { // delete shopping alert
                    // Clearing both values makes the alert button and onResume treat the deal as
                    // having no alert. The stored GCM alert id, express value and hash are removed
                    // to match.
                    alertId = "";
                    expressPreference = "";
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("GCM_EXPRESS_VAL");
                    editor.remove("GCM_ALERT_ID");
                    editor.remove("GCM_HASH_VAL");
                    editor.commit();
                    shoppingAlertButton.setText(getResources().getString(R.string.label_add_shopping_alert));

                } else if (requestType == 5) {
                    // Refills the deal fields from the detail reply. Rebate, coupon, original
                    // price, alert and category-id fields are not in the reply and keep their
                    // earlier values.
                    iconUrl = responseBundle.getString("picture");
                    buyUrl = responseBundle.getString("link");
                    shippingInfo = responseBundle.getString("shipping");
                    description = responseBundle.getString("content");
                    salePrice = responseBundle.getString("salePrice");
                    publishDate = responseBundle.getString("pubDate");
                    title = responseBundle.getString("title");
                    expirationDate = responseBundle.getString("expirationDate");
                    categoryName = responseBundle.getString("category");
                    manuPartNumber = responseBundle.getString("manupartnum");
                    newsId = responseBundle.getString("newsId");
                    shortTitle = responseBundle.getString("shortTitle");
                    guid = responseBundle.getString("guid");
                    brand = responseBundle.getString("brand");
                    // Rebinding finds all views again, attaches fresh listeners, reloads the
                    // WebView and reassigns adView and webView.
                    bindViews();
                }

            } else if (responseStatus != null && responseStatus.equalsIgnoreCase("Failure")) {

                // Search failures get the no-results message. Other types show the server's
                // error_msg, or the generic response message when it is absent.
                errorTitle = getResources().getString(R.string.dialog_error_title);
                
                if (requestType == 3) {
                    errorMessage = getResources().getString(R.string.dialog_msg_no_search_result);
                } else {
                    errorMessage = responseBundle.getString("error_msg", getResources().getString(R.string.toast_response_error));
                }
                
                showErrorDialog();
            }
        }
    };

    /**
     * This method is used to makes a call to server to fetch Product Preference
     */
    final void fetchPreferenceData() {
        AppLog.debug(TAG, "userAuthenticatedDoSomething");
        AppLog.debug(TAG, "getPreferenceDataFromServer");
        
        // Starts the express-preferences fetch used before creating an alert. Its reply is handled
        // under requestType 26 in both runnables.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showErrorDialog();
            return;
        }
        
        // Progress may already be up from an earlier step in the same flow, so it is shown only
        // when no dialog is showing.
        if (!HandlerUtils.isProgressShowing()) {
            HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
        }

        Bundle extras = new Bundle();
        // The worker mode byte is read by the request handler.
        extras.putByte("expresspreferencesworkermode", (byte) 2);

        // Set before the request is sent, as the runnables read it when the reply arrives.
        requestType = 26;
        requestManager.addListener(this);
        requestId = requestManager.requestExpressPreferences(extras);
    }

    /**
     * This method is used to show error dialog
     */
    final void showErrorDialog() {
        
        // Builds and shows a modal dialog from errorTitle and errorMessage; errorMessage must be
        // set first because it is compared below.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Swallows a first Search key press and a long Menu press, so neither leaves the dialog;
        // other keys get the default handling.
        dialogBuilder.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                        || keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
                    return true;
                }
                return false;
            }
        });

        // An empty title shows the app logo with a blank title; otherwise the app icon with the
        // title.
        if (errorTitle == null || TextUtils.isEmpty(errorTitle)) {
            dialogBuilder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
        } else {
            dialogBuilder.setIcon(R.drawable.icon).setTitle(errorTitle);
        }
        // The server-connection message always gets the unable-to-connect title, overriding the
        // one chosen above.
        if (errorMessage.equals(getResources().getString(R.string.toast_server_connection_error))) {
            errorTitle = getResources().getString(R.string.unable_to_connect_label);
            dialogBuilder.setTitle(errorTitle);
        }
        dialogBuilder.setMessage(errorMessage);
        // Not cancelable; only OK closes it.
        dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

        // The title is cleared after showing, so a later error that sets no title gets the
        // blank-title style.
        errorTitle = null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.debug(TAG, "onActivityResult");
        // 29: product preference screen opened for a new shopping alert, 30: preferences were saved
        if (requestCode == 29 && resultCode == 30) {
            
            // After the preference screen reports a save, the alert flow continues by fetching
            // preferences, as on the other paths.
            fetchPreferenceData();
        }
    }

    /**
     * This method is called after search is finished. If more than one product is found the search result
     * screen is opened, otherwise the product detail screen of the found product
     */
    public final void onSearchFinished() {
        AppLog.debug(TAG, "searchingFinishedDoSomething");

        // Reads rows saved by the search request from the product-details provider.
        // loadInBackground runs synchronously here on the calling thread.
        CursorLoader cursorLoader = new CursorLoader(getActivity(), ProductDetailsTable.CONTENT_URI, null, "PRODUCT_TYPE='search'", null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            // More than one row opens the search-results screen. Exactly one row with news type
            // "-1" opens the product screen for that product. Zero rows, or one row of another
            // type, do nothing.
            if (cursor.getCount() > 1) { // if storesearch has more than 1 product
                Intent intent = new Intent(getActivity(), SearchDealsActivity.class);

                // Paging values default to the first page with zero counts. Each missing or empty
                // value in the reply falls back to the same default.
                String page = "1", numResults = "0", newsResults = "0", extResults = "0", offset = "0", start = "0", end = "0";
                // The extras and the search text are attached only when a reply bundle exists;
                // otherwise only the compare flag and title go to the search screen.
                if (responseBundle != null) {
                    page = responseBundle.getString("page");
                    if (TextUtils.isEmpty(page))
                        page = "1";

                    numResults = responseBundle.getString("numResults");
                    if (TextUtils.isEmpty(numResults))
                        numResults = "0";

                    newsResults = responseBundle.getString("newsResults");
                    if (TextUtils.isEmpty(newsResults))
                        newsResults = "0";

                    extResults = responseBundle.getString("extResults");
                    if (TextUtils.isEmpty(extResults))
                        extResults = "0";

                    offset = responseBundle.getString("offset");
                    if (TextUtils.isEmpty(offset))
                        offset = "0";

                    start = responseBundle.getString("start");
                    if (TextUtils.isEmpty(start))
                        start = "0";

                    end = (responseBundle.getString("end"));
                    if (TextUtils.isEmpty(end))
                        end = "0";

                    intent.putExtra("end", end);
                    intent.putExtra("extResults", extResults);
                    intent.putExtra("newsResults", newsResults);
                    intent.putExtra("numResults", numResults);
                    intent.putExtra("offset", offset);
                    intent.putExtra("page", page);
                    intent.putExtra("start", start);
                    intent.putExtra("searchtext", manuPartNumber);

                }

                // Flags the search screen as opened from the compare button and passes the short
                // title as its screen title.
                intent.putExtra("IS_FROM_COMPARE_BUTTON_CLICK", true);
                intent.putExtra("SCREEN_TITLE", shortTitle);// Passing title to be showed on Search Screen
                startActivity(intent);

            } else if (cursor.moveToFirst()) {
                // Columns are read by fixed index, so this depends on the column order of the
                // product-details table.
                String newsType = cursor.getString(14);
                String productId = cursor.getString(11);

                AppLog.debug(TAG, "showDealsNewsDetailsScreen");

                if (newsType.equals("-1")) { // Product detail page
                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra("productdetailtext", productId);
                    intent.putExtra("productdetailtype", "productdetailsearch");
                    startActivity(intent);
                } 
            }
            // Closed in both branches; a null cursor needs no closing.
            cursor.close();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        AppLog.debug(TAG, "onDownloadStart");

        // Hands the download URL to whatever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * This method is called to check blog post or not
     */
    final boolean isBlogPost(){
        // True when the category is "Blog" or "Blog Post", in any letter case; a null category is
        // never a blog post.
        return ((categoryName != null) && (categoryName.equalsIgnoreCase(blogCategory) || categoryName.equalsIgnoreCase(blogPostCategory)));
    }

    /**
     * Displays the given url in Web Browser, logs an error if it cannot be opened
     */
    final void showWebBrowser(String url) {
        // A null URL does nothing.
        if (url != null) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            // Any URL containing ".pdf" is wrapped in the Google Docs viewer, with the original
            // URL encoded as its url parameter.
            if (url.contains(".pdf")) {
                url = "https://docs.google.com/gview?embedded=true" + "&url=" + Uri.encode(url);
            }
            // Failures such as no app handling the intent are logged, not thrown.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                AppLog.error(TAG, "ShowWebBrowser()", e);
            }
        }
    }

    /**
     * Parses expiration date 
     * @param dealDate: expiration date string from data 
     * @return Date object contains expiration date
     */
    private Date parseExpirationDate(String dealDate) {

        AppLog.debug(TAG, "formatDate");

        // Two accepted shapes: the first needs hours and minutes, the second hours only. Both read
        // day and month names, AM/PM and a time zone.
        final String dateFmt1 = "EEE MMM d, yyyy hh:mm aaa z";
        final String dateFmt2 = "EEE MMM d, yyyy hh aaa z";
        Date formattedDate = null;

        // Locale.US makes day names, month names and AM/PM parse as English on any device locale.
        // The formats are rebuilt on each call and kept in the fields.
        primaryDateFormat = new SimpleDateFormat(dateFmt1, Locale.US);
        secondaryDateFormat = new SimpleDateFormat(dateFmt1, Locale.US);

        try {

            // Parses, formats back and parses again, so the returned Date is what the pattern can
            // express.
            Date parsedDate = primaryDateFormat.parse(dealDate);
            String outputText = secondaryDateFormat.format(parsedDate);
            formattedDate = secondaryDateFormat.parse(outputText);

        } catch (ParseException e) {
            AppLog.error(TAG, "formatDate(): First time", e);

            // trying to format 2nd time
            primaryDateFormat = new SimpleDateFormat(dateFmt2, Locale.US);
            // Retried with the hour-only pattern only after the first pattern throws.
            secondaryDateFormat = new SimpleDateFormat(dateFmt2, Locale.US);

            try {

                Date parsedDate = primaryDateFormat.parse(dealDate);
                String outputText = secondaryDateFormat.format(parsedDate);
                formattedDate = secondaryDateFormat.parse(outputText);

            } catch (ParseException ex) {

                AppLog.error(TAG, "formatDate(): Second time", ex);

            }

        }
        // Null when both patterns fail; the caller's catch block handles that case.
        return formattedDate;

    }

    /**
     * Makes a WebService Call to search a Product
     */
    private void callSearchStoreWS(String searchText) {
        AppLog.debug(TAG, "callSearchStoreWS");
        
        // Offline, only the error dialog is shown. Online, the search is logged and sent for the
        // first page; the reply goes to onSearchFinished, which reads the same paging keys back.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showErrorDialog();
            
        } else {
            AnalyticsEvents.logSearchClicked(getActivity(), searchText);
            GoogleAnalyticsHits.sendSearchClicked(getActivity(), searchText);

            // Progress is dismissed by whichever runnable handles the reply.
            HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());

            // 3 routes the reply to onSearchFinished on success, and to the no-results message on
            // a "Failure" status.
            requestType = 3;
            requestManager.addListener(this);
            Bundle extras = new Bundle();
            extras.putString("searchtext", searchText);
            extras.putString("end", "0");
            extras.putString("extResults", "0");
            extras.putString("newsResults", "0");
            extras.putString("numResults", "0");
            extras.putString("offset", "0");
            extras.putString("page", "1");
            extras.putString("start", "0");

            requestId = requestManager.requestSearch(extras);
        }
    }

    /**
     * Makes a WebService Call to Remove a Product Preference
     */
    private void callDeleteShoppingListWS() {

        // Deletes the alert by its id. On success, requestType 14 clears the alert state and
        // resets the button label.
        AppLog.debug(TAG, "callDeleteShoppingListWS");

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showErrorDialog();
            
        } else {
            // Shown only if not already up, so repeated taps add no second dialog.
            if (!HandlerUtils.isProgressShowing()) {
                HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
            }
            
            Bundle extras = new Bundle();
            // Set before the request is sent, as the runnables read it when the reply arrives.
            requestType = 14;
            extras.putString("alert_id", alertId);
            extras.putByte("alertworkermode", (byte) 2);
            requestManager.addListener(this);
            requestId = requestManager.requestAlert(extras);
        }
    }

    /**
     * Makes a WebService Call to Remove a Product Preference using Express Preference
     */
    private void callDeleteShoppingListExpressPrefsWS() {

        // Deletes the alert tied to this deal through the express-preference path. It sends the
        // deal's newsId with the stored GCM hash, which is null if none was saved, and uses worker
        // mode 6.
        AppLog.debug(TAG, "callDeleteShoppingListExpressPrefsWS");

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showErrorDialog();
            
        } else {

            if (!HandlerUtils.isProgressShowing()) {
                HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
            }

            // The hash is read at call time. The success path removes it together with the other
            // GCM keys.
            SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
            String hash = prefs.getString("GCM_HASH_VAL", null);
            Bundle extras = new Bundle();
            // Shares requestType 14 with the id-based delete, so both get the same success
            // handling.
            requestType = 14;
            extras.putString("deal_id", newsId);
            extras.putString("hash_val", hash);
            extras.putByte("alertworkermode", (byte) 6);
            requestManager.addListener(this);
            requestId = requestManager.requestAlert(extras);
        }
    }
    
    /**
     * Shows the interstitial ad if it is enabled and due, otherwise finishes the activity. 
     */
    public final void showInterstitialAd() {
        
        // Repeats the due check from onCreate against the count onCreate already incremented, so
        // an ad preloaded there is the one shown here.
        SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
        int dealsDetailLaunchCount = prefs.getInt("DEALS_DETAIL_LAUNCH_COUNT", 0);
        boolean isInterstitialShowedOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
        
        String showInterstitialsDeals = AppProperties.getProperty("interstitialDeal", getActivity());
        String interstitialsDealsMultiple = AppProperties.getProperty("interstitialDealMultiple", getActivity());

        // An unparsable multiple finishes the activity without showing anything.
        int multiple;
        try {
            multiple = Integer.parseInt(interstitialsDealsMultiple);
        } catch (NumberFormatException nfe) {
            AppLog.debug(TAG, "Invalid input " + interstitialsDealsMultiple);
            if(getActivity()!=null)
                getActivity().finish();
            return;
        }
        
        // Show a full screen/Interstitial ads if possible
        if (showInterstitialsDeals != null
                && showInterstitialsDeals.equalsIgnoreCase("true") && interstitialAd.isLoaded()) {

                // Showing an ad leaves finishing to the onAdClosed listener, marks an ad as shown
                // so later launches follow the modulo schedule, and logs the event to both
                // analytics services.
                if (!isInterstitialShowedOnce || dealsDetailLaunchCount % multiple == 0) {
                    interstitialAd.show();
                    
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true)
                            .commit();
                    
                    Context context = getActivity();
                    AnalyticsEvents.logEvent(context, R.string.analytics_interstitial_ad_deal);
                    GoogleAnalyticsHits.sendEventFromResource(context, R.string.analytics_interstitial_ad_deal);
                }else if(getActivity()!=null){
                    getActivity().finish();
                }

        }else if(getActivity()!=null){
            // Ads disabled or none loaded yet: the activity finishes at once. The null check
            // covers a detached fragment.
            getActivity().finish();
        }
    }    

}

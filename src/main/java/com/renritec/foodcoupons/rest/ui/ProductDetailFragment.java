/*
 * Shows one product's details. It first settles on a location source: a fresh fix, live location
 * updates or a saved zip code. It then asks RequestManager for the product detail, reads the
 * stored row from ProductDetailsTable into a ProductDetail and fills the header views. A
 * CursorLoader loads local offers from LocalOffersTable into OffersAdapter, and footers below the
 * rows hold a local-offers link, a static note and a bottom bar. Each request registers this
 * fragment as listener, keeps its id in pendingRequestId and its kind in the static requestType.
 * onRequestFinished then posts successRunnable or failureRunnable, which branch on that kind. The
 * alert button removes an existing alert or fetches preferences and opens CreateAlertActivity.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.LocalOffersTable;
import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.location.GmsLocationHandler;
import com.renritec.foodcoupons.rest.location.LocationHandler;
import com.renritec.foodcoupons.rest.location.LocationProviders;
import com.renritec.foodcoupons.rest.ui.phone.CreateAlertActivity;
import com.renritec.foodcoupons.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.ui.widget.CustomTextView;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.HistoryManager;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.renritec.foodcoupons.rest.d.ProductDetail;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

public class ProductDetailFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

    // request types of the pending request.
    private static final byte REQUEST_PRODUCT_DETAIL = 6, REQUEST_LOCAL_OFFERS = 7,
            REQUEST_REMOVE_ALERT = 14, REQUEST_EXPRESS_PREFERENCES = 16,
            REQUEST_CREATE_ALERT_LAUNCH = 26;

    // download modes of the product detail request.
    private static final byte MODE_CURRENT_LOCATION = 11, MODE_USER_ZIPCODE = 12,
            MODE_NO_ZIPCODE = 13;

    /**
     * Request codes passed to startActivityForResult and the matching result codes that
     * onActivityResult accepts. Any other result code, including a cancelled screen, is ignored,
     * and no request is sent.
     */
    private static final int REQCODE_USER_ENTERED_ZIP = 21, RESULT_ZIP_CODE_ENTERED = 22,
            REQCODE_PRODUCT_PREFERENCE = 29, RESULT_PRODUCT_PREFERENCE_ENTERED = 30;

    /**
     * Id of the only loader this fragment runs. onCreateLoader builds a loader only for this id,
     * and onLoadFinished updates the adapter only for it.
     */
    private static final int LOADER_LOCAL_OFFERS = 5;

    private final String logTag = "ProductDetailFragment";

    TextView titleView, priceView, sellersView, descriptionView;

    ImageView productImage;

    private ImageView zoomImage;

    private View bottomBarView;

    View localOffersFooter;

    CustomTextView staticMsgView;

    /**
     * Row limit handed to OffersAdapter when it is built in onActivityCreated, where it is set to
     * 10.
     */
    private int offersLimit;

    OffersAdapter offersAdapter;

    /**
     * Static, so it is shared by every instance of this fragment. The most recent request started
     * through any instance decides which branch the result runnables take.
     */
    static byte requestType;

    /**
     * Mode of the last product-detail request. requestLocalOffers sends the same value, so offers
     * follow the location choice made for the product.
     */
    byte downloadMode;

    /**
     * Set to true when the user is sent to the system location settings. On return, onResume calls
     * resolveLocation and clears the flag. While it is still true, resolveLocation falls back to
     * the zip code instead of showing the settings dialog again.
     */
    boolean fromSettingsScreen = false;

    ScrollView scrollView;

    /**
     * Built from the first detail row only on a successful product-detail result. It is set to
     * null when the table holds no detail row. Click handlers that read it before then see
     * whatever value it had.
     */
    ProductDetail product;

    /**
     * Type passed to ZoomImageDialogFragment.newInstance when the title is clicked; image clicks
     * pass dialogTypeImage instead.
     */
    static int dialogTypeDescription = 1;

    static int dialogTypeImage = 2;

    /**
     * Read from the launching intent or saved state in onCreate. detailType selects barcode or
     * search handling, detailText is sent as the query and saved as the scan code, and a non-empty
     * alertId means an alert exists, so the button offers removal.
     */
    String detailText, detailType, alertId;

    /**
     * Barcode extras kept only to be forwarded to the search screen when the server answers with
     * error code "500U".
     */
    String barcodeFormat, barcodeDate, barcodeTime;

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. The three barcode fields are saved
     * under their intent extra names instead of keys like these.
     */
    private final String detailTypeKey = "product_detail_type";

    private final String detailTextKey = "product_detail_text";

    private final String alertIdKey = "product_alert_id";

    private final String fromSettingsKey = "is_from_settings_screen";

    /**
     * Used when Google Play services is available. locationHelper is used otherwise. Both feed the
     * same locationObserver, and removeLocationUpdates repeats the same availability check so that
     * it stops the source that was started.
     */
    private GmsLocationHandler locationClient;

    LocationHandler locationHelper;

    private ProductDetailLocationObserver locationObserver;

    /**
     * Created only when detailType is "productdetailbarcode". showInterstitialThenFinish touches
     * it only on that same path.
     */
    private InterstitialAd interstitialAd;

    /**
     * Id returned by the last RequestManager call, or -1 when no request is pending.
     * onRequestFinished ignores results that carry any other id and resets this field to -1 once
     * it accepts a result.
     */
    int pendingRequestId = -1;

    /**
     * Created in onCreate on the thread that runs the fragment's lifecycle. Request results are
     * posted through it, so the runnables update views on that thread.
     */
    Handler handler;

    RequestManager requestManager;

    /**
     * Message for the DIALOG_NETWORK_ERROR dialog. Callers set it, and usually dialogTitle, before
     * calling showDialog, which reads both while building the dialog.
     */
    String dialogMessage;

    String dialogTitle;

    /**
     * Response bundle of the last result accepted by onRequestFinished. successRunnable reads its
     * status, error and alert preference keys.
     */
    Bundle responseData;

    /**
     * Opened by the name in R.string.preferences_name. It holds the location counters and the
     * refusal flag, while AppPreferences.getPreferences serves the zip code, login and
     * interstitial keys.
     */
    SharedPreferences preferences;

    Button addAlertButton;

    private boolean noShareInfo = false;

    /**
     * The banner ad at the bottom of the screen.
     */
    AdView adView; 

    /**
     * The inflated root view of the fragment.
     */
    ViewGroup rootView;
    
    /**
     * True once the user has expanded the description with "read more".
     */
    boolean descriptionExpanded = false;
    
    /**
     * If true, the activity stays open when the error dialog is dismissed,
     * otherwise it is finished.
     */
    boolean finishOnDismiss = false;
    
    /**
     * Container of the bottom banner ad.
     */
     LinearLayout bottomAdContainer = null;

    /**
     * Runs on the handler after a result with a non -1 code. A response_status of "Success"
     * branches on requestType, and "Failure" shows the server's error or jumps to search. Any
     * other status, or none, leaves the screen as it is.
     */
    private final Runnable successRunnable = new Runnable() {

        @Override
        public void run() {
            final String resp_status = responseData.getString("response_status");
            if (resp_status != null && resp_status.equalsIgnoreCase("Success")) {
                // Only the express-preferences and create-alert branches read these preferences.
                final SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
                if (requestType == REQUEST_PRODUCT_DETAIL) {
                    HandlerUtils.dismissProgress(handler);
                    Cursor cursor = null;
                    Resources rs = getResources();
                    // loadInBackground runs the query at once on this thread. It returns the rows
                    // the detail request stored with PRODUCT_TYPE 'detail'.
                    cursor = new CursorLoader(getActivity(), ProductDetailsTable.CONTENT_URI, null,
                            "PRODUCT_TYPE='detail'", null, null).loadInBackground();
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // moveToFirst below places the cursor on the first row, and only that
                            // row is read even if several rows match.
                            cursor.moveToPosition(-1);
                            product = new ProductDetail();
                            cursor.moveToFirst();
                            // Columns are read by fixed index, so this mapping depends on the
                            // column order of ProductDetailsTable. Adding or reordering columns
                            // there shifts every value read below.
                            product.productId = cursor.getString(11);
                            product.title=cursor.getString(3);
                            product.price=cursor.getString(7);
                            product.sellerCount=cursor.getString(8);
                            product.description=cursor.getString(6);
                            product.imageUrl=cursor.getString(1);
                            product.headerTitle=cursor.getString(15);
                            product.bottomBarText=cursor.getString(20);
                            product.bottomBarUrl=cursor.getString(19);
                            // The stored text is compared with "true" ignoring case, and any other
                            // text gives false.
                            product.hasLocalOffers= (cursor.getString(12).equalsIgnoreCase("true") ? true : false);
                            product.displayImageUrl=cursor.getString(2);
                            product.localOfferId=cursor.getString(13);
                            product.shareText=cursor.getString(24);
                            product.manufacturerPartNumber=cursor.getString(4);
                            product.upc=cursor.getString(5);
                            product.providerName=cursor.getString(21);

                            // set the data to view.
                            populateViews(product, rs);
                            loadOffers();
                            setListAdapter(offersAdapter);
                        } else {
                            product = null;
                        }
                        cursor.close();
                    }

                    // For a barcode scan that found a product, the product is saved to history
                    // with the scanned text as its scan code. The scan is then reported to both
                    // analytics services.
                    if (product != null && detailType.equalsIgnoreCase("productdetailbarcode")) {
                        // store the scanned product in the history.
                        final Bundle historyBundle = new Bundle();
                        historyBundle.putString("HISTORY_TITLE", product.title);
                        historyBundle.putString("HISTORY_ITEM_ID", product.productId);
                        historyBundle.putString("CREATION_DATE", HistoryManager.getCreationDate());
                        historyBundle.putString("IMAGE_URL", product.imageUrl);
                        historyBundle.putString("PRICE", product.price);
                        historyBundle.putString("NUM_OF_SELLER", product.sellerCount);
                        historyBundle.putString("SCAN_CODE", detailText);
                        historyBundle.putString("HISTORY_TYPE", "ProductHistory");
                        HistoryManager.addHistory(getActivity(), historyBundle);

                        if (product != null) {
                            // Builds the event label from "name : value " pairs, one for each
                            // non-empty field, in a fixed order. For example, upc 123 and title
                            // Tea with the other two fields empty give "<upc label> : 123 <title
                            // label> : Tea ".
                            final StringBuilder builder = new StringBuilder("");
                            if (!TextUtils.isEmpty(product.upc)) {
                                builder.append(rs.getString(R.string.analytics_upc));
                                builder.append(" : ");
                                builder.append(product.upc);
                                builder.append(" ");
                            }
                            if (!TextUtils.isEmpty(product.manufacturerPartNumber)) {
                                builder.append(rs.getString(R.string.analytics_manu_part_number));
                                builder.append(" : ");
                                builder.append(product.manufacturerPartNumber);
                                builder.append(" ");
                            }
                            if (!TextUtils.isEmpty(product.title)) {
                                builder.append(rs.getString(R.string.analytics_title));
                                builder.append(" : ");
                                builder.append(product.title);
                                builder.append(" ");
                            }
                            if (!TextUtils.isEmpty(product.providerName)) {
                                builder.append(rs.getString(R.string.analytics_provider_name));
                                builder.append(" : ");
                                builder.append(product.providerName);
                                builder.append(" ");
                            }
                            final Context context = getActivity();
                            final HashMap<String, String> params = new HashMap<String, String>();
                            // The event name string also serves as the key of the event's single
                            // parameter, whose value is the label built above.
                            params.put(context.getResources().getString(R.string.analytics_event_scan_bar_code),
                                    builder.toString());
                            AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_scan_bar_code, params);

                            final Resources scanResources = getActivity().getResources();
                            final Tracker t = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
                            t.send(new HitBuilders.EventBuilder()
                                .setCategory(scanResources.getString(R.string.analytics_event_scan_bar_code))
                                .setAction(scanResources.getString(R.string.analytics_event_scan_bar_code))
                                .setLabel(builder.toString())
                                .build());
                        }
                    }

                    // Search results report the clicked product title to both analytics services
                    // instead of creating a history entry.
                    if (product != null && detailType.equalsIgnoreCase("productdetailsearch")) {
                        AnalyticsEvents.logSearchItemClicked(getActivity(), product.title);
                        GoogleAnalyticsHits.sendSearchItemClicked(getActivity(), product.title);
                    }
                } else if (requestType == REQUEST_LOCAL_OFFERS) {

                    HandlerUtils.dismissProgress(handler);

                    // The "view local offers" footer is removed because the offers it asked for
                    // are now being loaded into the list.
                    if (localOffersFooter != null) {
                        getListView().removeFooterView(localOffersFooter);
                    }
                    
                    loadOffers();

                    if (staticMsgView != null) {
                        // Any earlier static note is removed first, so repeated local-offer
                        // results never leave two copies in the footer.
                        getListView().removeFooterView(staticMsgView);    
                    }
                    
                    // Rows whose priority is 'z' are the local offers. The static note is added
                    // only when at least one such row exists.
                    Cursor localCursor = new CursorLoader(getActivity(), LocalOffersTable.CONTENT_URI, null,
                            "OFFERS_PRIORITY='z'", null, null).loadInBackground();

                    if (localCursor != null) {
                        if (localCursor.getCount() > 0) {

                            staticMsgView = new CustomTextView(getActivity());

                            staticMsgView.setBackgroundColor(getResources().getColor(
                                    android.R.color.white));
                            staticMsgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources()
                                    .getInteger(R.integer.text_size_local_offer_static_msg));
                            Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
                                    "fonts/DroidSans.ttf");
                            staticMsgView.setTypeface(tf, Typeface.NORMAL);
                            staticMsgView.setPadding(5, 0, 5, 0);
                            staticMsgView.setText(getResources().getString(
                                    R.string.label_local_offer_milo_static_text));
                            staticMsgView.setTextColor(getResources().getColor(R.color.color_gray));
                            staticMsgView.setOnClickListener(null);
                            getListView().addFooterView(staticMsgView);
                        }
                        localCursor.close();
                    }

                    // The bottom bar is added again after the new footers. addBottomBarFooter
                    // removes the earlier copy, so the bar moves to the end of the footer list.
                    // This line reads product, so it relies on a detail having been loaded.
                    if (!TextUtils.isEmpty(product.bottomBarText)) {
                        addBottomBarFooter(product.bottomBarText);
                    }

                } else if (requestType == REQUEST_EXPRESS_PREFERENCES) {

                    HandlerUtils.dismissProgress(handler);
                    // Existing users go straight to requestExpressPreferences. Other users first
                    // see ProductPreferenceActivity once, tracked by PRODUCT_PREFERENCE_SHOWN, and
                    // its result in onActivityResult leads to the same request.
                    if(prefs.getBoolean("JANRAIN_IS_EXISTING_USER",false))
                    {
                        requestExpressPreferences();
                    }
                    else
                    {
                        if (!prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false))
                        {
                            startActivityForResult(new Intent(getActivity(),
                                    ProductPreferenceActivity.class), REQCODE_PRODUCT_PREFERENCE);
                        } else{
                            requestExpressPreferences();
                        }
                    }
                    
                } else if (requestType == REQUEST_REMOVE_ALERT) {

                    HandlerUtils.dismissProgress(handler);

                    // Clearing alertId makes the next button click take the create path. onResume
                    // applies the same rule when it sets the button label.
                    alertId = "";
                    addAlertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
                        
                } else if (requestType == REQUEST_CREATE_ALERT_LAUNCH) {

                    HandlerUtils.dismissProgress(handler);
                    // The server's vendor, category and email choices are written to preferences
                    // and committed before CreateAlertActivity starts, so those keys already hold
                    // them when it opens.
                    String selectedVendorIds = responseData.getString("vendors");

                    String selectedCategoryIds = responseData.getString("categories");

                    String emailOn = responseData.getString("emailOn");

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PRODUCT_IDS_SELECTED", selectedCategoryIds);
                    editor.putString("VENDOR_IDS_SELECTED", selectedVendorIds);
                    editor.putString("EMAIL_SELECTED", emailOn);

                    editor.commit();
                    
                    Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.alerttype", "Product");
                    // Product fields prefill the alert screen. Without a product, only the alert
                    // type is passed.
                    if (product != null) {
                        intent.putExtra("com.renritec.foodcoupons.rest.ui.keyword", product.title);
                        intent.putExtra("com.renritec.foodcoupons.rest.ui.targetprice", product.price);
                        intent.putExtra("com.renritec.foodcoupons.rest.ui.imageurl", product.imageUrl);
                        intent.putExtra("com.renritec.foodcoupons.rest.ui.manupartnum", product.manufacturerPartNumber);
                        intent.putExtra("com.renritec.foodcoupons.rest.ui.upc", product.upc);
                    }
                    getActivity().startActivity(intent);
                }
            } else if (resp_status != null && resp_status.equalsIgnoreCase("Failure")) {

                HandlerUtils.dismissProgress(handler);

                final String error_code = responseData.getString("error_code");
                final String error_msg = responseData.getString("error_msg");

                // Error code "500U" opens the search-deals screen with the scanned value and
                // barcode details, then finishes this activity without showing a dialog.
                if (error_code.equalsIgnoreCase("500U")) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setType("vnd.android.cursor.item/vnd.foodcoupons.searchdealsactivity");
                    intent.putExtra("IS_FROM_SCAN_SCREEN", true);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_DATE", barcodeDate);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_TIME", barcodeTime);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_FORMAT", barcodeFormat);
                    intent.putExtra("SEARCH_SCREEN_BARCODE_VAL", detailText);
                    startActivity(intent);
                    getActivity().finish();
                }
                else
                {
                    // Shows the server's own message. Local-offers and alert-removal failures set
                    // finishOnDismiss, so OK keeps the product screen open. Any other failure
                    // finishes the activity when OK is pressed.
                    dialogMessage = error_msg;
                    if (requestType == REQUEST_LOCAL_OFFERS) {
                        finishOnDismiss = true;
                        showDialog(DIALOG_NETWORK_ERROR);
                    } else if (requestType == REQUEST_REMOVE_ALERT) {
                        finishOnDismiss = true;
                        showDialog(DIALOG_NETWORK_ERROR);
                    } else {
                        finishOnDismiss = false;
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                }
                
            }
        }
    };

    private final Runnable failureRunnable = new Runnable() {

        @Override
        public void run() {

            // Runs after a result with code -1. By then onRequestFinished has already picked
            // dialogMessage from the error extra, so only some branches below replace it.
            HandlerUtils.dismissProgress(handler);
            
            // dialogMessage was already set in onRequestFinished before this runnable was posted.
            // Only the title is set here.
            finishOnDismiss = false;

            // A failed local-offers request keeps the product visible. The static note goes, the
            // message becomes the no-local-offers text, and OK leaves the screen open.
            if (requestType == REQUEST_LOCAL_OFFERS) {
                if (staticMsgView != null) {
                    getListView().removeFooterView(staticMsgView);
                }
                dialogMessage = getResources().getString(R.string.error_msg_no_local_offers_found);
                finishOnDismiss = true;
            } else if (requestType == REQUEST_CREATE_ALERT_LAUNCH) {
                // When fetching preferences for a new alert fails, CreateAlertActivity still opens
                // with the product fields. The error dialog is shown as well, and because
                // finishOnDismiss stays false, OK finishes this activity.
                Intent intent = new Intent(getActivity(), CreateAlertActivity.class);
                intent.putExtra("com.renritec.foodcoupons.rest.ui.alerttype", "Product");
                if (product != null) {
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.keyword", product.title);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.targetprice", product.price);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.imageurl", product.imageUrl);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.manupartnum", product.manufacturerPartNumber);
                    intent.putExtra("com.renritec.foodcoupons.rest.ui.upc", product.upc);
                }
                getActivity().startActivity(intent);
            }
            
            // Every failure gets the generic error title here. showDialog later swaps it for the
            // connection title when the message is the server-connection error.
            dialogTitle = getResources().getString(R.string.dialog_error_title);
            showDialog(DIALOG_NETWORK_ERROR);

        }
    };

    /**
     * Fills the header views from the product and adds the list footers. A null product changes
     * nothing, so the scroll view keeps the visibility it has in the layout.
     */
    private void populateViews(ProductDetail product, Resources rs) {
        AppLog.debug(logTag, "populateViews()");
        if (product != null) {
            DeviceUtils.setActionBarTitle(product.headerTitle, getSherlockActivity());
            scrollView.setVisibility(View.VISIBLE);
            titleView.setText(product.title);

            // An empty price leaves the price views as laid out. A formatted price of "$0.00"
            // hides both the price and the minus-sign view, and any other value is shown.
            if (!TextUtils.isEmpty(product.price)) {
                final String price = DeviceUtils.formatPrice(product.price);
                if (!price.equals("$0.00")) {
                    priceView.setText(price);
                } else {
                    // hide the price when it is zero.
                    priceView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.textView_minus_sign).setVisibility(View.GONE);
                }
            }

            if (!TextUtils.isEmpty(product.description)) {
                descriptionView.setText(product.description);
            } else {
                descriptionView.setText(rs.getString(R.string.product_detail_no_desc));
            }

            if (!TextUtils.isEmpty(product.sellerCount)) {
                // sellerCount must hold an integer. "1" gets label_seller appended, and "3" gets
                // label_sellers, giving the count followed by the label.
                if (Integer.parseInt(product.sellerCount) > 1) {
                    sellersView.setText(product.sellerCount + rs.getString(R.string.label_sellers));
                } else {
                    sellersView.setText(product.sellerCount + rs.getString(R.string.label_seller));
                }
            }

            if (!TextUtils.isEmpty(product.displayImageUrl)) {
                // Builds a new BitmapManager on each call. It shows a transparent placeholder
                // until the image loads into productImage at the size given by two integer
                // resources.
                final BitmapManager bitmapManager = new BitmapManager(getActivity());
                bitmapManager.setPlaceholder(BitmapFactory.decodeResource(rs,
                        R.drawable.tab_background_trans));
                final int width = rs.getInteger(R.integer.image_width);
                final int height = rs.getInteger(R.integer.image_height);
                bitmapManager.display(product.displayImageUrl, productImage, width, height);
            }

            // A localOfferId of "-1" means there are no local offers. Otherwise a tappable footer
            // is added, after removing any earlier one so it appears only once, and tapping it
            // calls requestLocalOffers.
            if (!product.localOfferId.equals("-1")) {
                if (localOffersFooter != null) {
                    getListView().removeFooterView(localOffersFooter);
                }
                localOffersFooter = ((LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_header, null);
                final TextView footerTitle = (TextView) localOffersFooter
                        .findViewById(R.id.TextView_list_header_title);
                footerTitle.setText(getResources().getString(R.string.label_click_to_view_local_offers));
                footerTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestLocalOffers();
                    }
                });
                getListView().addFooterView(localOffersFooter);
            }

            if (!TextUtils.isEmpty(product.bottomBarText)) {
                addBottomBarFooter(product.bottomBarText);
            }
        }
    }

    /**
     * Needs a loaded product and a prior detail request, since it sends product.localOfferId and
     * the stored downloadMode. When offline it shows a network dialog that keeps the screen open.
     */
    private void requestLocalOffers() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            dialogMessage = getResources().getString(R.string.network_not_available_msg);
            dialogTitle = getResources().getString(R.string.network_not_available_title);
            finishOnDismiss = false;
            showDialog(DIALOG_NETWORK_ERROR);
        } else {
            HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
            requestManager.addListener(this);
            final Bundle bundle = new Bundle();
            bundle.putByte("productdetaildownloadmode", downloadMode);
            bundle.putString("productdetaillocalofferid", product.localOfferId);
            requestType = REQUEST_LOCAL_OFFERS;
            pendingRequestId = requestManager.requestLocalOffers(bundle);
        }
    }

    /**
     * Inflates the layout, caches view references and wires the click handlers. The handlers read
     * fields such as product and alertId when clicked, not at creation time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View rootView_ = inflater.inflate(R.layout.fragment_product_details_screen, null);
        
        rootView_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = (ViewGroup) rootView_;
        scrollView = (ScrollView) rootView_.findViewById(R.id.product_detail_root_view);
        titleView = (TextView) rootView_.findViewById(R.id.textView_product_title);
        priceView = (TextView) rootView_.findViewById(R.id.textView_product_price);
        sellersView = (TextView) rootView_.findViewById(R.id.textView_sellers_count);
        descriptionView = (TextView) rootView_.findViewById(R.id.textView_product_details);
        zoomImage = (ImageView) rootView_.findViewById(R.id.imageView_product_zoomIn_image);
        
        // The global layout listener shows "read more" while the description takes more than three
        // lines and has not been expanded. A click raises the limit to 500 lines and sets
        // descriptionExpanded, so later layouts keep the link hidden.
        final TextView readMoreView = (TextView) rootView.findViewById(R.id.textView_read_more);
        readMoreView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                descriptionExpanded = true;
                descriptionView.setMaxLines(500);
                readMoreView.setVisibility(View.GONE);
            }
        });
        
        descriptionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                if (descriptionView.getLineCount() > 3 && !descriptionExpanded) {
                    readMoreView.setVisibility(View.VISIBLE);
                } else {
                    readMoreView.setVisibility(View.GONE);
                }
            }
        });
        productImage = (ImageView) rootView_.findViewById(R.id.imageView_product_image);
        productImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Any fragment already tagged "dialog" is removed in the same transaction, and the
                // transaction goes on the back stack. Only one zoom dialog is shown at a time, and
                // Back closes it.
                final FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
                        .beginTransaction();
                final Fragment prev = getSherlockActivity().getSupportFragmentManager()
                        .findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                final ZoomImageDialogFragment dialogFrag = ZoomImageDialogFragment.newInstance(
                        product, dialogTypeImage);
                dialogFrag.show(ft, "dialog");
            }
        });

        
        addAlertButton = (Button) rootView_.findViewById(R.id.button_add_shopping_alert);
        addAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
                // A non-empty alertId means this product already has an alert, so the click asks
                // the server to remove it. Otherwise the click is logged and the create-alert flow
                // begins.
                if (!TextUtils.isEmpty(alertId)) {
                    // remove the alert id.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                        dialogMessage = getResources().getString(R.string.network_not_available_msg);
                        dialogTitle = getResources().getString(R.string.network_not_available_title);
                        // Here finishOnDismiss is true, so the offline dialog closes without
                        // leaving the product screen.
                        finishOnDismiss = true;
                        showDialog(DIALOG_NETWORK_ERROR);
                    } else {
                        // A progress dialog is shown only if none is already up, so a running
                        // indicator is not stacked.
                        if (!HandlerUtils.isProgressShowing()) {
                            HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
                        }
                        final Bundle bundle = new Bundle();
                        requestType = REQUEST_REMOVE_ALERT;
                        bundle.putString("alert_id", alertId);
                        bundle.putByte("alertworkermode", (byte) 2);
                        requestManager.addListener(ProductDetailFragment.this);
                        pendingRequestId = requestManager.requestAlert(bundle);
                    }
                } else {
                    
                    final Context context = getActivity();
                    final HashMap<String, String> params = new HashMap<String, String>();
                    // The analytics calls read product.title, so this path expects the detail to
                    // have loaded before the button is pressed.
                    params.put(context.getResources().getString(
                            R.string.analytics_event_product_detail_wish_list_clicked), product.title);
                    AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_product_detail_wish_list_clicked, 
                            params);
                    
                    //for Google analytics
                    String productName = product.title;
                    final Resources rs = getActivity().getResources();
                    final Tracker t = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory(rs.getString(R.string.analytics_event_product_detail_wish_list_clicked))
                        .setAction(rs.getString(R.string.analytics_event_product_detail_wish_list_clicked))
                        .setLabel(productName)
                        .build());
                    
                    // With no login id stored, the click does nothing beyond logging, plus an
                    // offline dialog when the network is down. That dialog leaves finishOnDismiss
                    // unchanged.
                    if (prefs.getString("JANRAIN_LOGIN_ID", null) == null) {
                        // user is not logged in.
                        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                            dialogMessage = getResources().getString(R.string.network_not_available_msg);
                            dialogTitle = getResources().getString(R.string.network_not_available_title);
                            showDialog(DIALOG_NETWORK_ERROR);
                        }
                    } else {
                        // user is already logged in , so show the product
                        // preference activity or request the express prefs.
                        if (!prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false)) {
                            if (!prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {
                                startActivityForResult(new Intent(getActivity(),
                                        ProductPreferenceActivity.class),
                                        REQCODE_PRODUCT_PREFERENCE);
                            } else {
                                requestExpressPreferences();
                            }
                        } else {
                            requestExpressPreferences();
                        }
                    }

                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title opens the zoom dialog in description mode, using the same
                // remove-previous and back-stack pattern as the image click.
                final FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
                        .beginTransaction();
                final Fragment prev = getSherlockActivity().getSupportFragmentManager()
                        .findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                final ZoomImageDialogFragment dialogFrag = ZoomImageDialogFragment.newInstance(
                        product, dialogTypeDescription);
                dialogFrag.show(ft, "dialog");
            }
        });

        zoomImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager()
                        .beginTransaction();
                final Fragment prev = getSherlockActivity().getSupportFragmentManager()
                        .findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                final ZoomImageDialogFragment dialogFrag = ZoomImageDialogFragment.newInstance(
                        product, dialogTypeImage);
                dialogFrag.show(ft, "dialog");

            }
        });



        // initialize the LinearLayout in the root view.
        bottomAdContainer = (LinearLayout) rootView.findViewById(R.id.LinearLayout_BottomAd);

        // Returns the same view that is kept in rootView. onResume, onDestroy and populateViews
        // look child views up through that field later.
        return rootView_;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On first creation, inputs come from the launching intent. After recreation they come
        // from saved state. The location, request and preference helpers are then built, and
        // barcode views also count launches and may preload the interstitial.
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            detailType = getActivity().getIntent().getStringExtra(
                    "productdetailtype");
            detailText = getActivity().getIntent().getStringExtra(
                    "productdetailtext");
            alertId = getActivity().getIntent().getStringExtra(
                    "productalertid");
            barcodeFormat = getActivity().getIntent().getStringExtra("productdetailformat");
            barcodeDate = getActivity().getIntent().getStringExtra("productdetaildate");
            barcodeTime = getActivity().getIntent().getStringExtra("productdetailtime");
            // Starts false on first creation. On recreation it is restored, so a pending return
            // from the settings screen still makes onResume call resolveLocation.
            fromSettingsScreen = false;
        } else {
            detailType = savedInstanceState.getString(detailTypeKey);
            detailText = savedInstanceState.getString(detailTextKey);
            alertId = savedInstanceState.getString(alertIdKey);
            fromSettingsScreen = savedInstanceState.getBoolean(fromSettingsKey);
            barcodeFormat = savedInstanceState.getString("productdetailformat");
            barcodeDate = savedInstanceState.getString("productdetaildate");
            barcodeTime = savedInstanceState.getString("productdetailtime");
        }
        locationHelper = new LocationHandler();
        locationClient = new GmsLocationHandler();
        locationObserver = new ProductDetailLocationObserver(this);
        handler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());
        preferences = getActivity().getSharedPreferences(
                getActivity().getResources().getString(R.string.preferences_name), 0);


        // create the interstitial ad.
        if(detailType.equalsIgnoreCase("productdetailbarcode")) {
            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getResources().getString(
                    R.string.interstitials_ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // quit the activity.
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });
            final SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
            final int launchCount = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
            final boolean isInterstitialOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);

            final String isAvail = AppProperties.getProperty("interstitialScan",
                    getActivity());

            final String displayRatio = AppProperties.getProperty("interstitialScanMultiple",
                    getActivity());
            int displayRatioInt = 0;
            // An interstitialScanMultiple value that is not a number returns from onCreate before
            // the counter is raised and before any ad loads. The helpers above are already built,
            // so the rest of the screen still works.
            try {
                displayRatioInt= Integer.parseInt(displayRatio);
            } catch (final NumberFormatException e) {
                AppLog.debug(logTag, "Invalid input " + displayRatio);
                return;
            }
            
            // The counter is committed already raised by one, so showInterstitialThenFinish later
            // reads the value for this launch.
            prefs.edit().putInt("SCAN_DETAIL_LAUNCH_COUNT", launchCount+1).commit();
            if(isAvail != null && isAvail.equalsIgnoreCase("true")) {
                /** 
                 *  Show the interstitial ad for the first open time.
                 *  Or 
                 *  show every $displayRatioInt times
                 */
                if(!isInterstitialOnce) {
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
                else if((launchCount+1)%displayRatioInt == 0) {
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // This runs here because the list view exists only once the activity is created. Single
        // choice mode is set before the adapter is built and location resolution begins, which
        // leads to the detail request.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        offersLimit = 10;

        offersAdapter = new OffersAdapter(this, getActivity(), offersLimit);
        resolveLocation();
    }

    /**
     * The banner is paused, taken out of its container, destroyed and dropped on each pause, and
     * onResume builds a new one.
     */
    @Override
    public void onPause() {
        // destroy the ad.
        if ((bottomAdContainer != null) && (adView != null)) {
            adView.pause();
            bottomAdContainer.removeAllViews();
            adView.destroy();
            adView = null;
            bottomAdContainer.setVisibility(View.GONE);
        }
        super.onPause();
        // The request listener is removed only when no progress dialog is showing and a request is
        // pending. A request shown with progress keeps its listener through a pause.
        if (!HandlerUtils.isProgressShowing()) {
            if (pendingRequestId != -1) {
                requestManager.removeListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // A new banner is built and its load starts on every resume. It is placed into
        // bottomAdContainer only by bannerAdListener.onAdLoaded.
        adView= new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdListener(bannerAdListener);
        adView.setAdUnitId(getResources().getString(R.string.main_ad_unit_id));
        if (adView != null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        LinearLayout linearLayout = (LinearLayout) rootView
                .findViewById(R.id.root_view_product_details_screen);
        // Moves focus onto the root layout so the screen starts with it rather than another view.
        linearLayout.setFocusable(true);
        linearLayout.requestFocusFromTouch();

        // update the button with the existing alert id.
        if (!TextUtils.isEmpty(alertId)) {
            addAlertButton.setText(getResources().getString(R.string.label_remove_shopping_alert));
        }
        else
        {
            addAlertButton.setText(getResources().getString(R.string.label_add_shopping_alert));
        }
        
        // After returning from the settings screen, location is resolved once more and the flag is
        // cleared so the retry is not repeated.
        if (fromSettingsScreen) {
            resolveLocation();
            fromSettingsScreen = false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fields restored by onCreate when savedInstanceState is not null. The barcode values use
        // the intent extra names as keys.
        outState.putString(detailTextKey, detailText);
        outState.putString(detailTypeKey, detailType);
        outState.putString(alertIdKey, alertId);
        outState.putBoolean(fromSettingsKey, fromSettingsScreen);
        outState.putString("productdetaildate", barcodeDate);
        outState.putString("productdetailtime", barcodeTime);
        outState.putString("productdetailformat", barcodeFormat);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar.
        inflater.inflate(R.menu.share_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Go back to the home activity.
                final Intent intent = new Intent(getActivity(), HomeTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            case R.id.menu_share:
                // When there is nothing to share, an error dialog is shown, and finishOnDismiss
                // keeps the screen open after OK.
                if (noShareInfo) {
                    // Can't share this product.
                    dialogMessage = getResources().getString(R.string.no_info_to_share);
                    dialogTitle = getResources().getString(R.string.dialog_error_title);
                    finishOnDismiss = true;
                    showDialog(DIALOG_NETWORK_ERROR);
                } else {
                    // Builds a new share dialog each time the menu item is chosen. Close dismisses
                    // it, the browser button is hidden, and the SMS and email buttons share the
                    // product.
                    final Dialog share = new Dialog(getActivity());
                    share.setContentView(R.layout.dialog_product_share);
                    share.setTitle(getResources().getString(R.string.share_dialog_title));

                    final Button cancel = (Button) share.findViewById(R.id.share_close_button);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            share.dismiss();
                        }
                    });

                    final Button browser = (Button) share.findViewById(R.id.open_browser_button);
                    // no need to show the open in browser button.
                    browser.setVisibility(View.GONE);

                    final Button sms = (Button) share.findViewById(R.id.share_text_button);
                    if (DeviceUtils.isAmazonDevice()) {
                        sms.setVisibility(View.GONE);
                    } else {
                        sms.setVisibility(View.VISIBLE);
                    }

                    sms.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String alertShareText = product.shareText;
                            final String defaultText = getResources().getString(
                                    R.string.renritec_link_to_share_product);
                            // The product's share text is used when present. Otherwise the default
                            // share string resource is sent by SMS.
                            final String message = !TextUtils.isEmpty(alertShareText) ? alertShareText
                                    : defaultText;
                            new SmsShareTask(ProductDetailFragment.this, message).execute();
                            share.dismiss();
                            AnalyticsEvents.logShareItem(getActivity(), product.title, "sms");
                            
                            //Google analytics
                            GoogleAnalyticsHits.sendShareItem(getActivity(), product.title, "sms");
                        }
                    });

                    final Button email = (Button) share.findViewById(R.id.share_email_button);
                    email.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Spanned spannedContent;
                            String body = "";
                            String title = "";
                            final Resources rs = getResources();
                            final String emailSubject = rs
                                    .getString(R.string.share_email_sub_text);
                            final String emailRenritecText = rs
                                    .getString(R.string.email_share_text);

                            // The subject is fixed, and the body puts the decoded title, " from "
                            // and the price together with the share text into the body format. The
                            // fixed email text is appended, and Html.fromHtml turns the result
                            // into styled text for the email.
                            title = DeviceUtils.decode(product.title);
                            title += " from " + product.price;
                            body = String.format(
                                    rs.getString(R.string.share_using_email_body_text), title,
                                    product.shareText);
                            final String contents = body + emailRenritecText;
                            spannedContent = Html.fromHtml(contents);
                            AppShareUtils.shareByEmail(getActivity(), emailSubject, spannedContent);
                            share.dismiss();
                            AnalyticsEvents.logShareItem(getActivity(), product.title, "email");
                            
                            //Google analytics
                            GoogleAnalyticsHits.sendShareItem(getActivity(), product.title, "email");
                        }
                    });
                    share.show();
                }
                break;
        }
        // Both handled items break out of the switch, so the superclass result is returned for
        // every item.
        return super.onOptionsItemSelected(item);
    }

    public final void resolveLocation() {
        // see whether the user has enable the gps support or NOT.
        // Procedure is
        // 1.check for gps, location permission is set or NOT.
        // 2.if set, request the location updates.
        // 3.if error , check for gps is enabled.
        // 4.if not enable, show dialog to enable the gps.
        // 5.ask for the user zipcode and request the product detail with it.

        if (LocationHandler.hasGpsPermission(getActivity())) {
            // if location not determined, then ask user to edit the location.
            final int noOfTimes = preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT", 0);
            // The count is written by the "location could not be determined" dialog. Only the
            // value 1 forces the zip path here; a count of 2 or more goes through the checks below
            // again.
            if (noOfTimes == 1) {
                ensureZipcode();
            } else if (!TextUtils.isEmpty(preferences.getString("user_entered_zip",
                    ""))) {
                // User enter the zip , hence query the same.
                ensureZipcode();
            } else {
                // A fix that is not stale is used at once, without waiting for new updates.
                if (!LocationHandler.isGpsFixStale(getActivity())) {
                    requestProductDetail(MODE_CURRENT_LOCATION);
                } else {
                    if (LocationProviders.isGpsOrNetworkEnabled(getActivity())) {
                        // get the geo locations.
                        HandlerUtils.showCancelableProgress(getSherlockActivity(), handler, onCancelListener);
                        AppLog.debug(logTag, "requestLocationUpdate()");
                        // now check the gps service is available or NOT.
                        if (GooglePlayServicesUtil
                                .isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
                            // old way
                            locationHelper.addObserver(locationObserver);
                            // A return of -1 means no provider could be used. Updates are stopped,
                            // progress is dismissed and the dialog shown leads to ensureZipcode
                            // when OK is pressed.
                            if (locationHelper.requestLocation(
                                    getActivity().getApplicationContext(),
                                    (LocationManager) getActivity().getSystemService(
                                            Context.LOCATION_SERVICE)) == -1) {
                                removeLocationUpdates();
                                HandlerUtils.dismissProgress(handler);
                                // no location provider could be used.
                                showDialog(DIALOG_ERROR_ACCURATE_LOCATION_NOT_FOUND);
                            }
                        } else {
                            // new way.
                            locationClient.addObserver(locationObserver);
                            locationClient
                                    .register(getActivity().getApplicationContext());
                        }
                    } else if (!fromSettingsScreen) {
                        showDialog(DIALOG_LOCATION_SETTINGS);
                    } else {
                        ensureZipcode();
                    }
                }
            }
        } else {
            // request for the gps permission first.
            boolean locationNotAllowed = preferences.getBoolean("LOCATION_NOT_ALLOWED_BY_USER",
                    false);
            if (DeviceUtils.isAmazonDevice() || locationNotAllowed) {
                ensureZipcode();
            } else {
                showDialog(DIALOG_LOCATION_PERMISSION);
            }
        }
    }

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // The user cancelled the wait for a fix. Updates are stopped and the zip code path
            // takes over.
            AppLog.debug(logTag, "ProgressBar : onCancel()");
            removeLocationUpdates();
            ensureZipcode();
        }

    };

    void locationUpdated(Location location) {
        // The location argument is only logged. The request carries MODE_CURRENT_LOCATION, not the
        // coordinates.
        AppLog.debug(logTag, "  locationUpdated(): " + location);
        requestProductDetail(MODE_CURRENT_LOCATION);
    }

    public final void ensureZipcode() {
        final SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
        // An empty saved zip opens EnterZipcodeActivity, and onActivityResult then sends the
        // request. A non-empty zip requests the detail straight away in zip-code mode.
        final String zip = prefs.getString("user_entered_zip", "");
        // either got the location or location not determined , so make sure it
        // has the zip code or not.
        if (TextUtils.isEmpty(zip)) {
            startActivityForResult(new Intent(getActivity(), EnterZipcodeActivity.class),
                    REQCODE_USER_ENTERED_ZIP);
        } else {
            // user has entered the zipcode, so request the product detail.
            requestProductDetail(MODE_USER_ZIPCODE);
        }
    }

    /**
     * Ids accepted by showDialog. DIALOG_NETWORK_ERROR also depends on dialogMessage, dialogTitle
     * and finishOnDismiss set by the caller.
     */
    private static final int DIALOG_LOCATION_PERMISSION = 8,
            DIALOG_LOCATION_SETTINGS = 9, DIALOG_ERROR_ACCURATE_LOCATION_NOT_FOUND = 10,
            DIALOG_ERROR_LOCATION_COULD_NOT_DETERMINED = 35, DIALOG_NETWORK_ERROR = 13;

    void showDialog(int dialogType) {
        // Builds a new non-cancelable AlertDialog on each call, so Back does not close it and one
        // of its buttons must be pressed.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // The first press of the Search key is consumed so it has no effect while the
                // dialog is open. Other keys and repeats fall through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        switch (dialogType) {
            case DIALOG_LOCATION_PERMISSION:
                // ask to allow or not allow the use of geo coordinates.

                dialog.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(
                                getResources().getString(
                                        R.string.dialog_location_access_permission_message))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.btn_allow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Allow stores the permission flag and reruns
                                        // resolveLocation, which then takes the permission branch.
                                        LocationHandler.setGpsPermissionFlag(getActivity());
                                        resolveLocation();
                                    }
                                })
                        .setNegativeButton(R.string.btn_dont_allow,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        // user has selected never allow.
                                        preferences.edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true).commit();
                                        ensureZipcode();
                                    }
                                });
                break;
            case DIALOG_LOCATION_SETTINGS:
                /**
                 * Asks the user to enable the location providers in the settings.
                 */
                dialog.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(getResources().getString(R.string.gps_setting_msg))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                // The flag is set after the settings screen starts, so onResume
                                // sees it when the user comes back.
                                fromSettingsScreen = true;
                            }
                        })
                        .setNegativeButton(R.string.description_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        ensureZipcode();
                                    }
                                });
                break;
            case DIALOG_ERROR_ACCURATE_LOCATION_NOT_FOUND:
                dialog.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(
                                getActivity().getResources().getString(
                                        R.string.dialog_no_location_provider_found))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ensureZipcode();
                            }
                        });
                break;
            case DIALOG_NETWORK_ERROR:
                // dialogMessage must be set before this dialog is requested. The server-connection
                // message swaps in its own title, whatever the caller set.
                if (dialogMessage.equals(getResources().getString(
                        R.string.toast_server_connection_error))) {
                    dialogTitle = getResources().getString(R.string.unable_to_connect_label);
                }

                dialog.setIcon(R.drawable.icon)
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // False finishes the activity when OK is pressed, and true only
                                // closes the dialog.
                                if(!finishOnDismiss) {
                                    getActivity().finish();
                                }
                            }
                        });
                break;
            case DIALOG_ERROR_LOCATION_COULD_NOT_DETERMINED:
                // The message depends on whether the network location provider is enabled.
                final String message = LocationProviders.isNetworkProviderEnabled(getActivity()) ? getActivity()
                        .getResources().getString(R.string.dialog_no_location_found)
                        : getActivity().getResources().getString(
                                R.string.dialog_no_location_found_wifi_disable);

                dialog.setIcon(R.drawable.icon)
                        .setTitle(getResources().getString(R.string.dialog_no_location_found_title))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The count rises by one on each OK. Since resolveLocation forces
                                // the zip path only at 1, the first OK gives 1 and the zip path,
                                // and a second one gives 2, so later calls try location again.
                                int noOfTimes = preferences.getInt("LOCATION_COULD_NOT_DETERMINED_COUNT",
                                        0);
                                noOfTimes += 1;
                                preferences.edit().putInt("LOCATION_COULD_NOT_DETERMINED_COUNT", noOfTimes).commit();
                                ensureZipcode();
                            }
                        });
                break;
        }
        dialog.show();
    }

    final void removeLocationUpdates() {
        AppLog.debug(logTag, "removeLocationUpdate()");
        // Stops the same source that resolveLocation started, chosen by the same Play services
        // check, and detaches the shared observer from it.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            locationHelper.deleteObserver(locationObserver);
            locationHelper.stopUpdates((LocationManager) getActivity().getSystemService(
                    Context.LOCATION_SERVICE));
        } else {
            locationClient.deleteObserver(locationObserver);
            // stop getting geo coordinates.
            locationClient.unregister();
        }
    }

    private void requestProductDetail(byte mode) {
        // The mode is stored even when offline, so a later local-offers request sends it.
        this.downloadMode = mode;

        // check for the network.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            // first show the busy indicator for downloading.
            HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());

            // register the request callback.
            requestManager.addListener(this);

            // request.
            final Bundle bundle = new Bundle();
            bundle.putString("productdetailtext", detailText);
            bundle.putString("productdetailtype", detailType);
            bundle.putByte("productdetaildownloadmode", mode);
            requestType = REQUEST_PRODUCT_DETAIL;
            pendingRequestId = requestManager.requestProductDetail(bundle);
        } else {
            // Offline here leaves finishOnDismiss unchanged. With its default of false, OK closes
            // the activity because the product cannot be loaded.
            dialogMessage = getResources().getString(R.string.network_not_available_msg);
            dialogTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(DIALOG_NETWORK_ERROR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A zip result needs a non-null data intent. A non-empty "user_entered_zip" extra requests
        // by zip code, and an empty one requests with MODE_NO_ZIPCODE.
        if ((requestCode == REQCODE_USER_ENTERED_ZIP)
                && (resultCode == RESULT_ZIP_CODE_ENTERED)) {
            if (!TextUtils.isEmpty(data.getStringExtra("user_entered_zip"))) {
                requestProductDetail(MODE_USER_ZIPCODE);
            } else {
                // zip code not entered.
                requestProductDetail(MODE_NO_ZIPCODE);
            }
        } else if ((requestCode == REQCODE_PRODUCT_PREFERENCE)
                && (resultCode == RESULT_PRODUCT_PREFERENCE_ENTERED)) {

            // The preference screen reported success, so the preferences used for a new alert are
            // requested.
            requestExpressPreferences();
        }
    }

    @Override
    public final void onRequestFinished(int reqId, int res, Bundle response) {
        // Results for other request ids are ignored. The listener is removed and the id reset
        // before posting, so a second callback for the same id is ignored too.
        if (reqId == pendingRequestId) {
            this.responseData = response;
            requestManager.removeListener(this);
            pendingRequestId = -1;
            if (res != -1) {
                // Work is posted to the handler so the runnables update views on the handler's
                // thread, not on the thread that delivered the result.
                handler.post(successRunnable);
            } else {
                // no response is there.
                if (response != null) {
                    // Error extra 2 maps to the parsing message and 1 to the server-connection
                    // message. Any other value, a missing extra or a null response maps to the
                    // generic response error.
                    final int error = response.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);
                    if (error == 2) {
                        dialogMessage = getResources().getString(R.string.toast_parsing_error);
                    } else if (error == 1) {
                        dialogMessage = getResources().getString(
                                R.string.toast_server_connection_error);
                    } else {
                        dialogMessage = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    // unknown error happen.
                    dialogMessage = getResources().getString(R.string.toast_response_error);
                }
                handler.post(failureRunnable);
            }
        }
    }

    final void loadOffers() {
        // Skipped when the fragment is not attached. An existing loader is restarted so the query
        // runs again against the updated table, and the first call creates it.
        if (isAdded()) {
            Loader<Cursor> l = null;
            l = getLoaderManager().getLoader(LOADER_LOCAL_OFFERS);
            if (l != null) {
                getLoaderManager().restartLoader(LOADER_LOCAL_OFFERS, null,
                        this);
            } else {
                getLoaderManager()
                        .initLoader(LOADER_LOCAL_OFFERS, null, this);
            }
        }
    }
    

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // The adapter returns its cursor moved to the clicked row. The text in column 32 selects
        // the action: "a" opens deal details, "b" opens the deal link, and "z" opens the store
        // location screen.
        final Cursor cursor = (Cursor) getListAdapter().getItem(position);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            final String priority = cursor.getString(32);
            // "a" and "b" are compared case-sensitively, while "z" is compared ignoring case.
            if (priority.equals("a")) {
                final Intent dealDetailIntent = new Intent(Intent.ACTION_VIEW);
                
                dealDetailIntent.putExtra("deal_buy_url",
                        cursor.getString(18));
                dealDetailIntent.putExtra("deal_icon_url",
                        cursor.getString(19));
                dealDetailIntent.putExtra("deal_shipping_info",
                        cursor.getString(20));      
                dealDetailIntent.putExtra("deal_category_name",
                        cursor.getString(24));
                dealDetailIntent.putExtra("deal_description",
                        cursor.getString(27));
                dealDetailIntent.putExtra("deal_sale_price",
                        cursor.getString(26));
                dealDetailIntent.putExtra("deal_publish_date",
                        cursor.getString(23));
                dealDetailIntent.putExtra("deal_title",
                        cursor.getString(14));
                dealDetailIntent.putExtra("deal_expiration",
                        cursor.getString(22));
                dealDetailIntent.setType("vnd.android.cursor.item/vnd.foodcoupons.dealsdetailactivity");
                startActivity(dealDetailIntent);
                
            } else if (priority.equals("b")) {
                
                // The row is marked clicked in the adapter before the link opens.
                offersAdapter.markClicked(position);
                
                final String deal_url = cursor.getString(11);
                if(!TextUtils.isEmpty(deal_url) && deal_url != null) {
                    String url = deal_url;
                    //append the http:// or https://  in the url.
                    if(!url.startsWith("http://") && 
                            !url.startsWith("https://"))
                    {
                        url = "http://"+url;
                    }
                    
                    if(url.contains(".pdf")) {
                        url = "https://docs.google.com/gview?embedded=true&url="+Uri.encode(url);
                    }
                    
                    // A failure to start the viewer, such as no app able to handle the URL, is
                    // logged and the screen stays as it is.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (final Exception e) {
                        AppLog.error(logTag, "ShowWebBrowser()", e);
                    }
                }
                
                // The buy click is logged to both analytics services even when the deal URL is
                // empty.
                final Context context = getActivity();
                final HashMap<String, String> params = new HashMap<String, String>();
                params.put(context.getResources().getString(
                        R.string.analytics_event_product_detail_buy_button_clicked), deal_url);
                AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_product_detail_buy_button_clicked, 
                        params);
                final Resources rs = getActivity().getResources();
                final Tracker t = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

                // Build and send an Event.
                t.send(new HitBuilders.EventBuilder()
                    .setCategory(rs.getString(R.string.analytics_event_product_detail_buy_button_clicked))
                    .setAction(rs.getString(R.string.analytics_event_product_detail_buy_button_clicked))
                    .setLabel(deal_url)
                    .build());
            } else  if (priority.equalsIgnoreCase("z")) {
                
                final Intent localIntent = new Intent(Intent.ACTION_VIEW);
                localIntent.putExtra("store_id",
                        cursor.getString(29));
                localIntent.putExtra("store_name",
                        cursor.getString(31));
                localIntent.putExtra("store_icon",
                        cursor.getString(30));
                
                // update the clicked status.
                offersAdapter.markClicked(position);
                localIntent.setType("vnd.android.cursor.item/vnd.foodcoupons.store_location_activity");
                startActivity(localIntent);
            }

        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        AppLog.debug(logTag, "  onCreateLoader()");
        if (id == LOADER_LOCAL_OFFERS) {
            // Loads every local-offer row, sorted by priority text and then quality. Priority "a"
            // rows come before "b" rows, and "b" rows come before "z" rows.
            loader = new CursorLoader(getActivity(), LocalOffersTable.CONTENT_URI, null, null,
                    null, "OFFERS_PRIORITY,LO_QUALITY");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        AppLog.debug(logTag, "  onLoadFinished()");
        if (loader.getId() == LOADER_LOCAL_OFFERS) {
            // The adapter takes the new cursor, and the list height is then set so that every row
            // and footer fits without the list scrolling on its own.
            offersAdapter.swapCursor(cursor);
            offersAdapter.changeCursor(cursor);
            final ListView offersListView = getListView();
            final ListAdapter listAdapter = offersListView.getAdapter();

            if (null != listAdapter) {
                // resize the list to the height of all its rows.
                final int desiredWidth = View.MeasureSpec.makeMeasureSpec(offersListView.getWidth(),
                        View.MeasureSpec.AT_MOST);
                int totalHeight = 0;
                View view = null;
                // The list's adapter count includes the footers added with addFooterView, so they
                // are measured too. Each view is measured at most the list's width with unlimited
                // height.
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    view = listAdapter.getView(i, null, offersListView);
                    view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += view.getMeasuredHeight();
                }

                final ViewGroup.LayoutParams params = offersListView.getLayoutParams();
                // Row heights plus one divider between each pair of rows. For example, three rows
                // of 80 px with 2 px dividers give 240 + 2 * 2 = 244 px.
                params.height = totalHeight
                        + (offersListView.getDividerHeight() * (listAdapter.getCount() - 1));
                offersListView.setLayoutParams(params);
                offersListView.requestLayout();
            }

        }

        if(scrollView != null)
        {
            //scroll the scroll view to top.
            scrollView.post(new Runnable() {
                
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0); 
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        AppLog.debug(logTag, "  onLoaderReset()");
        // The adapter's cursor is detached when the loader resets, so the old cursor is no longer
        // used.
        offersAdapter.swapCursor(null);
    }

    private void addBottomBarFooter(String value) {

        // Any earlier bar is removed first, so exactly one bottom bar stays in the footer list.
        if (bottomBarView != null) {
            // remove if the foot view is added.
            getListView().removeFooterView(bottomBarView);
        }

        final LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        bottomBarView = inflator.inflate(R.layout.list_header, null);
        bottomBarView.setBackgroundColor(getResources().getColor(R.color.color_dark_gray));
        final TextView listFooterTitle = (TextView) bottomBarView
                .findViewById(R.id.TextView_list_header_title);

        // Large tablets get centred text with 20 px vertical padding, other tablets 50 px side
        // padding, and phones 10 px side padding.
        if (DeviceUtils.isTablet(getActivity())) {
            if (DeviceUtils.isLargeTablet()) {
                listFooterTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                listFooterTitle.setPadding(0, 20, 0, 20);
            } else {
                listFooterTitle.setPadding(50, 5, 50, 5);
            }
        } else {
            listFooterTitle.setPadding(10, 5, 10, 5);
        }

        listFooterTitle.setText(value);

        listFooterTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a non-empty bottomBarUrl, the click opens it in CustomWebViewActivity with
                // the bottom bar shown and an empty title, then logs it to both analytics
                // services. Without a URL the click does nothing.
                if (product != null && !TextUtils.isEmpty(product.bottomBarUrl)) {
                    if (!TextUtils.isEmpty(product.bottomBarUrl)) {
                        final Intent attractionIntent = new Intent(getActivity(), CustomWebViewActivity.class);
                        attractionIntent.putExtra("show_bottom_bar", true);
                        attractionIntent.putExtra("web_url", product.bottomBarUrl);
                        String title = null;
                        title = TextUtils.isEmpty(title) ? "" : title.trim();
                        attractionIntent.putExtra("title",title );
                        startActivity(attractionIntent);
                    } 
                    final Context context = getActivity();
                    final HashMap<String, String> params = new HashMap<String, String>();
                    params.put(context.getResources().getString(
                            R.string.analytics_event_product_detail_bottombar_clicked), product.bottomBarUrl);
                    AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_product_detail_bottombar_clicked, 
                            params);
                    final Resources rs = getActivity().getResources();
                    final Tracker t = MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER);

                    // Build and send an Event.
                    t.send(new HitBuilders.EventBuilder()
                        .setCategory(rs.getString(R.string.analytics_event_product_detail_bottombar_clicked))
                        .setAction(rs.getString(R.string.analytics_event_product_detail_bottombar_clicked))
                        .setLabel(product.bottomBarUrl)
                        .build());
                }
            }
        });

        getListView().addFooterView(bottomBarView);

    }
    
    /** Shows the bottom banner once it has loaded. */
    private AdListener bannerAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            // Any view already in the container is removed before the loaded banner is added, so a
            // new banner built on each resume never stacks. Errors are logged rather than thrown.
            try {
                if (bottomAdContainer != null) {
                    final int count = bottomAdContainer.getChildCount();
                    if (count != 0) {
                        bottomAdContainer.removeAllViews();
                    }
                    bottomAdContainer.addView(adView);
                    bottomAdContainer.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                AppLog.error(logTag, "Error is" + e);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // A failed load hides the container so no empty space is left for the banner.
            if (bottomAdContainer != null) {
                bottomAdContainer.setVisibility(View.GONE);
            }
        }
    };
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //load the offers as the orientation changes.
        loadOffers();
    }

    @Override
    public void onDestroy() {
        // The current banner is destroyed before the fragment goes. Then the drawables under the
        // root layout are unbound and a collection is requested.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        if (rootView != null) {
            // cleanup the parent view
            DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_product_details_screen));
            // collect the garbage.
            System.gc();
        }
    }

    final void requestExpressPreferences() {
        
        // Offline shows a network dialog with finishOnDismiss unchanged. Online, the request is
        // tagged REQUEST_CREATE_ALERT_LAUNCH, so success stores the returned choices and opens
        // CreateAlertActivity, and failure opens it as well.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            dialogMessage = getResources().getString(R.string.network_not_available_msg);
            dialogTitle = getResources().getString(R.string.network_not_available_title);
            showDialog(DIALOG_NETWORK_ERROR);
        } else {
            // Show progress bar
            if (!HandlerUtils.isProgressShowing()) {
                HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler,
                        getSherlockActivity());
            }
            // create a bundle and pass it to the net worker request
            final Bundle bundle = new Bundle();
            bundle.putByte("expresspreferencesworkermode",
                    (byte) 2);
            requestType = REQUEST_CREATE_ALERT_LAUNCH;
            requestManager.addListener(this);
            pendingRequestId = requestManager.requestExpressPreferences(bundle);
        }
    }
    
    public final void showInterstitialThenFinish() {
        // Finishes the activity, first showing the interstitial when allowed. When the ad is
        // shown, the finish happens later in the onAdClosed set up in onCreate.
        if(detailType.equalsIgnoreCase("productdetailbarcode")) {
            final SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
            final int launchCount = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
            final boolean isInterstitialOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);

            final String isAvail = AppProperties.getProperty("interstitialScan",
                    getActivity());

            final String displayRatio = AppProperties.getProperty("interstitialScanMultiple",
                    getActivity());
            int displayRatioInt = 0;
            try {
                // An invalid ratio finishes the activity at once, without an ad.
                displayRatioInt= Integer.parseInt(displayRatio);
            } catch (final NumberFormatException e) {
                AppLog.debug(logTag, "Invalid input " + displayRatio);
                if(getActivity() != null) {
                    getActivity().finish();
                }
                return;
            }
            if(isAvail != null && isAvail.equalsIgnoreCase("true")) {
                // Show the interstitial ads at First launch and every $displayRatioInt number of launch.
                if(interstitialAd.isLoaded()) {
                    // The stored count was already raised in onCreate, so it is used as is. With
                    // ratio 5, a count of 5 shows the ad and a count of 6 finishes. Until the
                    // first ad has been shown, a loaded ad is always shown.
                    if (!isInterstitialOnce) {
                        interstitialAd.show();
                        // Records that an ad has been shown, which switches both onCreate and this
                        // method to the every-nth-launch rule.
                        prefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
                        AnalyticsEvents.logEvent(getActivity(), R.string.analytics_interstitial_ad_scan);
                        GoogleAnalyticsHits.sendEventFromResource(getActivity(), R.string.analytics_interstitial_ad_scan);
                    } else if ((launchCount) % displayRatioInt == 0) {
                        interstitialAd.show();
                        prefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
                        AnalyticsEvents.logEvent(getActivity(), R.string.analytics_interstitial_ad_scan);
                        GoogleAnalyticsHits.sendEventFromResource(getActivity(), R.string.analytics_interstitial_ad_scan);
                    } else {
                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }
                else if (getActivity() != null) {
                    getActivity().finish();
                }
            }
            else if(getActivity() != null) {
                getActivity().finish();
            }
        }
        else if(getActivity() != null) {
            getActivity().finish();
        }
    }
}

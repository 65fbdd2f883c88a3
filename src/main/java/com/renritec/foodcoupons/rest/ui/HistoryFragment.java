/*
 * Shows the user's history as a list read from the local provider through loader 11, and keeps it
 * in step with the server for signed-in users. Each server call sets the static workerMode, adds
 * this fragment as a RequestManager listener and stores the returned id in pendingRequestId.
 * onRequestFinished accepts only that id and posts onResponseRunnable or onErrorRunnable to
 * uiHandler. Those runnables branch on workerMode to reload, page, save preferences or run the
 * login check. Swipe callbacks switch between delete-all mode and selection mode, which decides
 * what the delete menu item removes: local rows when signed out, server rows when signed in.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.DealsDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductPreferenceActivity;
import com.renritec.foodcoupons.rest.ui.phone.ShoppingAlertListActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.HistoryItemListener;
import com.renritec.foodcoupons.rest.util.HistoryManager;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.renritec.foodcoupons.rest.util.SwipeListener;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves three roles. It supplies the loader callbacks for the history cursor, listens to
 * RequestManager for server replies, and acts as the HistoryItemListener for item clicks and
 * selection-mode changes.
 */
@SuppressWarnings("deprecation")
public class HistoryFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener, HistoryItemListener {
    private final static String TAG = "HistoryFragment";

    // kind of the request currently pending, checked when its response arrives
    static byte workerMode;
    /**
     * Created in onCreate. Both response runnables are posted to it, so their work runs on the
     * thread that created it, and HandlerUtils receives it to show and dismiss the progress
     * dialog.
     */
    Handler uiHandler;
    /**
     * Shared request manager. This fragment adds itself as listener before each request and
     * removes itself when the awaited reply arrives.
     */
    RequestManager requestManager;
    /**
     * Data of the last accepted reply, read by onResponseRunnable. Only onRequestFinished sets it,
     * just before posting a runnable.
     */
    Bundle responseBundle;
    /**
     * Message for the id 1 alert. It is filled by onRequestFinished, by the Failure branch of the
     * response, or by a network check just before showAlertDialog(1) runs.
     */
    String errorMessage;
    /**
     * Id of the request being awaited, or -1 when none. Replies with any other id are ignored, and
     * onPause reads it to decide whether to stop listening.
     */
    int pendingRequestId = -1;
    BitmapManager bitmapManager;
    private ViewGroup rootView;
    /**
     * True outside selection mode, where the delete menu acts on every row. enterSelectionMode
     * clears it, so only selected rows are deleted until resetSwipeParameter sets it again.
     */
    private boolean deleteAllMode = true;
    /**
     * True while selection mode is on. In that mode a click only toggles the row instead of
     * opening the item.
     */
    private boolean swipeActive = false;
    /**
     * Replaced by a new instance each time a load finishes, so selection state held in it does not
     * survive a reload.
     */
    private HistoryCursorAdapter adapter;

    // Parser that reads the date string : SimpleDateFormat
    private SimpleDateFormat dateParser;
    // Formatter that prints the date string for display : SimpleDateFormat
    private SimpleDateFormat dateFormatter;

    /**
     * The "see more results" row. It is added under the list only when a user is signed in and the
     * last page reply reported a further page.
     */
    private View footerView;
    private TextView emptyView;
    /**
     * Paging state. onActivityCreated resets it to page 1 with no further page, and mode 1 replies
     * overwrite it; loadNextPage treats a nextPage of "-1" as "ask for the current page again".
     */
    boolean hasNextPage;
    String nextPage;
    String currentPage;
    /**
     * Row count of the latest cursor. A count of 0 makes the delete menu show the empty-list
     * notice instead of the confirmation.
     */
    private int historyCount;
    /**
     * Zero for the first adapter, built in onActivityCreated. onLoadFinished sets the observer and
     * auto-requery flags here before building each later adapter.
     */
    private int adapterFlags;
    /**
     * Set when an item click opens another screen. The next onResume then skips its reload once
     * and clears the flag.
     */
    private boolean skipReload = false;
    /**
     * Handles a reply that was not a request error, choosing first by response_status and then by
     * workerMode. A missing status, or one other than Success or Failure, does nothing beyond the
     * progress dismissal already done in onRequestFinished.
     */
    private final Runnable onResponseRunnable = new Runnable() {
        @Override
        public final void run() {
            String responseStatus = responseBundle.getString("response_status");
            if ((responseStatus != null) && responseStatus.equalsIgnoreCase("Success")) {
                SharedPreferences preferences = AppPreferences.getPreferences(getActivity());

                // Mode 1 is a history page. The paging values from the reply are stored and the
                // list is reloaded from the provider.
                if (workerMode == 1) {
                    hasNextPage = responseBundle.getBoolean("next");
                    nextPage = responseBundle.getString("nextPage");
                    currentPage = responseBundle.getString("page");
                    restartLoader();
                } else if (workerMode == 3) {
                    // Mode 3 is delete-all on the server. No pages remain, so clearing hasNextPage
                    // makes the reload drop the footer.
                    hasNextPage = false;
                    restartLoader();
                } else if (workerMode == 4) {
                    // Mode 4 is delete-selected on the server. The fragment leaves selection mode
                    // and reloads.
                    onSelectedHistoryDeleted();
                } else if (workerMode == 9) {
                    // Mode 9 is the category fetch started in onResume. It continues into the
                    // login check, which may open the preference screen or reload.
                    checkLoginState();
                } else if (workerMode == 5) {
                    // Mode 5 means the local history was uploaded. The flag stops sendHistoryOnce
                    // from sending again, and a page is then requested with the current paging
                    // values.
                    preferences.edit().putBoolean("SEND_ALL_HISTORY_ONCE", true).commit();
                    loadNextPage();
                } else if (workerMode == 16) {
                    // Mode 16: existing users go straight to the preferences fetch. Other users
                    // first see ProductPreferenceActivity, started with request code 29, unless it
                    // was already shown.
                    if (preferences.getBoolean("JANRAIN_IS_EXISTING_USER", false)) {
                        fetchExpressPreferences();
                    } else {
                        if (!preferences.getBoolean("PRODUCT_PREFERENCE_SHOWN", false)) {
                            Intent intent = new Intent(getActivity(), ProductPreferenceActivity.class);
                            startActivityForResult(intent, 29);
                        } else {
                            fetchExpressPreferences();
                        }
                    }
                } else if (workerMode == 26) {

                    // Mode 26: the vendor, category and email choices from the reply are saved to
                    // preferences before the list reloads.
                    String vendorIdsSelected = responseBundle.getString("vendors");
                    String productIdsSelected = responseBundle.getString("categories");
                    String emailSelected = responseBundle.getString("emailOn");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("PRODUCT_IDS_SELECTED", productIdsSelected);
                    editor.putString("VENDOR_IDS_SELECTED", vendorIdsSelected);
                    editor.putString("EMAIL_SELECTED", emailSelected);
                    // commit writes synchronously, so the values are stored before restartLoader
                    // runs.
                    editor.commit();

                    restartLoader();
                }

            } else if ((responseStatus != null) && responseStatus.equalsIgnoreCase("Failure")) {
                // Failure: the server's own error_msg is shown under the generic error title.
                HandlerUtils.dismissProgress(uiHandler);
                errorMessage = responseBundle.getString("error_msg");
                errorTitle = getResources().getString(R.string.dialog_error_title);
                showAlertDialog(1);

                // After a failed delete or category fetch the list is reloaded; other modes leave
                // it as it was.
                if ((workerMode == 3)
                        || (workerMode == 4)) {
                    restartLoader();
                } else if (workerMode == 9) {
                    restartLoader();
                }
            }
        }
    };
    /**
     * Posted when the request finished with resultCode -1; errorMessage was set in
     * onRequestFinished before posting.
     */
    private final Runnable onErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // The alert needs a non-empty message, and onRequestFinished sets one on each of its
            // error paths before posting this.
            HandlerUtils.dismissProgress(uiHandler);
            if (!TextUtils.isEmpty(errorMessage)) {
                errorTitle = getResources().getString(R.string.dialog_error_title);
                showAlertDialog(1);
            }

            // Failed deletes and a failed preference fetch reload the list. A failed category
            // fetch still goes on to the login check, as a successful one would.
            if ((workerMode == 3)
                    || (workerMode == 4)) {
                restartLoader();
            } else if (workerMode == 9) {
                checkLoginState();
            } else if (workerMode == 26) {
                restartLoader();
            }
        }
    };

    /**
     * Title for the id 1 alert. It is set alongside errorMessage, and showAlertDialog replaces it
     * for connection errors.
     */
    String errorTitle;

    /**
     * Decides what follows the category fetch. When signed out, the list reloads, unless
     * skipLoginCheck was set by onCreateView; then the flag is only cleared and nothing reloads
     * here. When signed in, a new user who has not seen the preference screen is sent there;
     * anyone else gets a reload plus the one-time history upload.
     */
    private void checkLoginState() {
        SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
        String loginId = prefs.getString("JANRAIN_LOGIN_ID", null);
        if (loginId == null) {
            if (HistoryManager.skipLoginCheck) {
                HistoryManager.skipLoginCheck = false;
            } else {
                restartLoader();
            }

        } else {
            if ((prefs.getBoolean("JANRAIN_IS_EXISTING_USER", false) == false)
                    && (prefs.getBoolean("PRODUCT_PREFERENCE_SHOWN", false) == false)) {
                Intent intent = new Intent(getActivity(), ProductPreferenceActivity.class);
                startActivity(intent);
            } else {
                restartLoader();
                sendHistoryOnce();
            }
        }
    }

    /**
     * Both formats use Locale.US, so parsing and the printed weekday and month names do not follow
     * the device language.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        requestManager = RequestManager.getInstance(getActivity());

        dateParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormatter = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Counts visits to this screen in SHOWN_JANRAIN_COUNTER_FOR_HISTORY and derives the static
        // skipLoginCheck flag from that count.
        setHasOptionsMenu(true);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_history_screen, null);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = root;

        emptyView = (TextView) rootView.findViewById(R.id.textView_empty_shopping_list);

        SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
        int shownJanrainCounterForHistory = preferences.getInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", 0);

        // Counting stops once the stored value passes 10, so it settles at 11.
        if (shownJanrainCounterForHistory <= 10) {
            SharedPreferences.Editor editor = preferences.edit();
            shownJanrainCounterForHistory = shownJanrainCounterForHistory + 1;
            editor.putInt("SHOWN_JANRAIN_COUNTER_FOR_HISTORY", shownJanrainCounterForHistory).commit();
        }

        // Worked through: the first visit stores 1 and sets the flag, and visits two to nine store
        // 2 to 9 and clear it. The tenth stores 10 and the eleventh stores 11, which stays, so the
        // flag is set on every visit from the tenth on.
        HistoryManager.skipLoginCheck = ((shownJanrainCounterForHistory == 1) || (shownJanrainCounterForHistory >= 10));

        // set bar title
        DeviceUtils.setActionBarTitle(getResources().getString(R.string.label_tab_shopping_list), getSherlockActivity());

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees drawables under the list layout and asks for a garbage collection. rootView stays
        // null if no view was created.
        if (rootView != null) {
            View historyListLayout = rootView.findViewById(R.id.root_view_history_list_screen);
            DeviceUtils.unbindDrawables(historyListLayout);
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause()");

        // While a progress dialog is up, the listener is kept so the pending reply can still
        // arrive. Otherwise the fragment stops listening for a pending request.
        if (!HandlerUtils.isProgressShowing() && pendingRequestId != -1) {
            requestManager.removeListener(this);
        }

        // Leaving the screen always ends selection mode and clears the selected rows.
        resetSwipeParameter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // skipReload comes from onHistoryItemClick, so returning from an opened item keeps the
        // list as it was and only clears the flag.
        if (!skipReload) {
            SharedPreferences preferences = AppPreferences.getPreferences(getActivity());

            // Until TIME_STAMP_CATEGORY_DOWNLOADED is true, the alert categories are fetched from
            // the server and the list loads when that reply arrives; after that only the local load
            // runs.
            if (preferences.getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false) == false) {
                // Without network only an alert is shown, and nothing loads on this resume.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    errorMessage = getResources().getString(R.string.network_not_available_msg);
                    errorTitle = getResources().getString(R.string.network_not_available_title);
                    showAlertDialog(1);
                } else {
                    HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler,
                            getActivity());
                    Bundle requestParams = new Bundle();
                    // Mode 9 makes the reply continue into checkLoginState, on success as well as
                    // on a request error.
                    workerMode = 9;
                    requestManager.addListener(this);
                    pendingRequestId = requestManager.requestCategories(requestParams);
                }

            } else {
                restartLoader();
                sendHistoryOnce();
            }
        } else {
            skipReload = false;
        }
    }

    /**
     * A signed-in user's local rows go to the server once; the reply (workerMode 5) sets
     * SEND_ALL_HISTORY_ONCE and loads the first server page. Only scans are kept locally, so
     * only product and QR code rows are sent.
     */
    private void sendHistoryOnce() {
        SharedPreferences preferences = AppPreferences.getPreferences(getActivity());
        // Nothing is sent when signed out, when the upload already succeeded, or when there is no
        // network.
        if ((preferences.getString("JANRAIN_LOGIN_ID", null) == null)
                || preferences.getBoolean("SEND_ALL_HISTORY_ONCE", false)
                || !NetworkUtils.isNetworkAvailable(getActivity())) {
            return;
        }
        JSONObject history = new JSONObject();
        // Reads every row with all columns. The fixed indices below depend on the provider's
        // column order: column 21 holds the type and column 20 the scanned code or URL.
        Cursor cursor = getActivity().getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String type = cursor.getString(21);
                JSONObject item = new JSONObject();
                if (type.equalsIgnoreCase("ProductHistory")) {
                    item.put("productId", cursor.getString(2));
                    item.put("title", cursor.getString(4));
                    item.put("pictureURL", cursor.getString(5));
                    item.put("price", cursor.getString(6));
                    item.put("numOfSellers", cursor.getString(19));
                    item.put("scanCode", cursor.getString(20));
                } else if (type.equalsIgnoreCase("QRCodeHistory")) {
                    // The server sends it back URL-encoded, the way the parser reads it.
                    item.put("QRCodeURL", URLEncoder.encode(cursor.getString(20), "UTF-8"));
                } else {
                    continue;
                }
                // Rows of each type are collected into one array, created on first use under the
                // type name. The result is {History: {ProductHistory: [...], QRCodeHistory:
                // [...]}}, containing only the types that had rows.
                item.put("creationDate", cursor.getString(cursor.getColumnIndex(HistoryContract.CREATION_DATE)));
                JSONArray items = history.optJSONArray(type);
                if (items == null) {
                    items = new JSONArray();
                    history.put(type, items);
                }
                items.put(item);
            }
            history = new JSONObject().put("History", history);
        } catch (JSONException e) {
            // A JSON or encoding failure abandons the upload without setting the flag, so a later
            // resume or login check tries again. The finally block closes the cursor on every
            // path.
            AppLog.error(TAG, "sendHistoryOnce()", e);
            return;
        } catch (UnsupportedEncodingException e) {
            AppLog.error(TAG, "sendHistoryOnce()", e);
            return;
        } finally {
            cursor.close();
        }

        HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler, getSherlockActivity());
        Bundle requestParams = new Bundle();
        workerMode = 5;
        // The historyworkermode byte sent to RequestManager is separate from workerMode, which
        // only steers the local reply handling.
        requestParams.putByte("historyworkermode", (byte) 4);
        requestParams.putString("historyworkerjsondata", history.toString());
        requestManager.addListener(this);
        pendingRequestId = requestManager.requestHistory(requestParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Paging starts at page 1 with no further page, so no footer shows until a page reply says
        // otherwise.
        hasNextPage = false;
        nextPage = "1";
        currentPage = "1";

        getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // Created without a cursor, with flags 0. onLoadFinished replaces it once data arrives.
        adapter = new HistoryCursorAdapter(HistoryFragment.this, getActivity(), null, this.adapterFlags);

        ListView lv = this.getListView();
        SwipeListener swipeListener = new SwipeListener();
        swipeListener.setHistoryItemListener(this);
        // Every touch on the list goes to the gesture detector, whose SwipeListener reports back
        // through HistoryItemListener. Returning the detector's result lets a recognised gesture
        // consume the touch.
        final GestureDetector swipeDetector = new GestureDetector(getActivity(), swipeListener);

        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.onTouchEvent(event);
            }
        });

        setListAdapter(adapter);
    }

    /**
     * Destroying loader 11 before initLoader forces a new query. initLoader alone would return the
     * existing loader and its current cursor.
     */
    final void restartLoader() {
        getLoaderManager().destroyLoader(11);
        getLoaderManager().initLoader(11, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == 11) {
            // Newest creation date first; rows with the same date are ordered by type name, then
            // by newest id.
            String orderBy = "CREATION_DATE desc, HISTORY_TYPE asc, _id desc ";

            loader = new CursorLoader(getActivity(), HistoryContract.CONTENT_URI, null, null, null, orderBy);
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter before the loader releases it.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 11) {

            // A new adapter is built for each cursor. Its flags register a content observer and
            // requery, so provider changes refresh the rows.
            adapter = null;
            adapterFlags = CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER | CursorAdapter.FLAG_AUTO_REQUERY;
            adapter = new HistoryCursorAdapter(this, getActivity(), cursor, this.adapterFlags);
            this.setListAdapter(adapter);

            if (cursor != null) {
                historyCount = cursor.getCount();
            } else {
                historyCount = 0;
            }

            // The empty-state text shows only when the cursor is null or has no rows.
            if (historyCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            adapter.swapCursor(cursor);

            SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
            String loginId = prefs.getString("JANRAIN_LOGIN_ID", null);

            // The footer appears only for a signed-in user when the last page reply reported a
            // further page; in every other case any existing footer is removed.
            if ((loginId == null) || (hasNextPage == false)) {
                // when no login id
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                    // The adapter is set again after each footer change because, on older platform
                    // versions, a ListView only honours footer changes made before its adapter is
                    // set.
                    this.setListAdapter(adapter);
                }
            } else {
                // Normal and have next page
                if (footerView != null) {
                    getListView().removeFooterView(footerView);
                }

                // A fresh footer view is inflated on every load; tablets get extra vertical
                // padding on its text.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                footerView = inflater.inflate(R.layout.list_header, null);
                TextView tView = (TextView) footerView.findViewById(R.id.TextView_list_header_title);
                tView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                if (DeviceUtils.isTablet(getActivity())) {
                    tView.setPadding(0, 10, 0, 10);
                }
                tView.setText(getResources().getString(R.string.label_see_more_results));
                tView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the footer requests the next page when online; offline it only
                        // shows the network alert.
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            loadNextPage();
                        } else {
                            errorMessage = getResources().getString(R.string.network_not_available_msg);
                            errorTitle = getResources().getString(R.string.network_not_available_title);
                            showAlertDialog(1);
                        }
                    }
                });

                getListView().addFooterView(footerView);
                this.setListAdapter(adapter);
            }
        }
    }

    /**
     * Requests the server page chosen by the paging fields as workerMode 1. Its reply updates
     * those fields and reloads the list.
     */
    private void loadNextPage() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showAlertDialog(1);
        } else {
            HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler,
                    getSherlockActivity());
            Bundle requestParams = new Bundle();
            workerMode = 1;
            requestParams.putBoolean("next", hasNextPage);
            // A nextPage of "-1" marks no further page, so the current page is asked for again.
            // For example, nextPage "-1" with currentPage "3" sends nextPage "3".
            requestParams.putString("nextPage",
                    (nextPage.equalsIgnoreCase("-1")) ? currentPage : nextPage);
            requestParams.putString("page", currentPage);

            requestParams.putByte("historyworkermode", (byte) 1);
            requestManager.addListener(this);
            pendingRequestId = requestManager.requestHistory(requestParams);
        }
    }

    /**
     * Requests the saved express preferences as workerMode 26. The reply stores vendors,
     * categories and email choice, and the list reloads.
     */
    private void fetchExpressPreferences() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            errorMessage = getResources().getString(R.string.network_not_available_msg);
            errorTitle = getResources().getString(R.string.network_not_available_title);
            showAlertDialog(1);
        } else {
            // A progress dialog is shown only if none is up, so chained requests keep a single
            // dialog.
            if (!HandlerUtils.isProgressShowing()) {
                HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, uiHandler,
                        getSherlockActivity());
            }
            Bundle requestParams = new Bundle();
            requestParams.putByte("expresspreferencesworkermode", (byte) 2);
            workerMode = 26;
            requestManager.addListener(this);
            pendingRequestId = requestManager.requestExpressPreferences(requestParams);
        }
    }

    @Override
    public final void onRequestFinished(int requestId, int resultCode, Bundle data) {

        // Handles only the awaited request. It dismisses progress, keeps the data, stops listening
        // and clears the pending id before posting a runnable, so late or unrelated replies are
        // ignored.
        if (requestId == pendingRequestId) {
            HandlerUtils.dismissProgress(uiHandler);
            responseBundle = data;
            requestManager.removeListener(this);
            pendingRequestId = -1;

            // A resultCode of -1 marks a request error. Any other code counts as a reply, whose
            // response_status onResponseRunnable then reads.
            if (resultCode != -1) {
                uiHandler.post(onResponseRunnable);
            } else {

                if (data != null) {
                    // The error extra picks the message: 2 gives the parsing error and 1 the
                    // connection error. Anything else gives the generic response error, including
                    // a missing extra, which is read as -1.
                    int errorCode = data.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1);
                    if (errorCode == 2) {
                        errorMessage = getResources().getString(R.string.toast_parsing_error);
                    } else if (errorCode == 1) {
                        errorMessage = getResources().getString(
                                R.string.toast_server_connection_error);
                    } else {
                        errorMessage = getResources().getString(R.string.toast_response_error);
                    }
                } else {
                    errorMessage = getResources().getString(R.string.toast_response_error);
                }
                uiHandler.post(onErrorRunnable);
            }
        }
    }

    /**
     * Builds and shows an alert by id. Id 1 is the error with errorTitle and errorMessage, 33 the
     * empty-history notice, and 34 the delete confirmation whose Yes runs deleteSelectedHistory.
     * Id 29 prompts to select rows first, and any other id shows a bare dialog.
     */
    final void showAlertDialog(int id) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // While a dialog is up, the first press of the search key and a long press of the menu key
        // are swallowed; other keys pass through.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                        || ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress())) {
                    return true;
                }
                return false;
            }
        });

        switch (id) {
            case 1: {
                // A connection-error message swaps the title for the unable-to-connect label. It
                // is detected by comparing the text with that resource string.
                if ((errorMessage != null)
                        && errorMessage.equals(this.getResources().getString(
                        R.string.toast_server_connection_error))) {
                    this.errorTitle = getResources().getString(R.string.unable_to_connect_label);
                }
                // None of these dialogs can be cancelled with back; they close only through their
                // buttons. A null message shows as empty text.
                alertDialogBuilder.setIcon(R.drawable.icon)
                        .setTitle(this.errorTitle)
                        .setMessage((this.errorMessage != null) ? this.errorMessage : "")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                });

            }
            break;
            case 33: {
                alertDialogBuilder.setIcon(R.drawable.renritec_dialog_logo)
                        .setTitle(" ")
                        .setMessage(
                                getResources().getString(R.string.dialog_msg_history_list_empty))
                        .setCancelable(false)

                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                });

            }
            break;

            case 34: {
                alertDialogBuilder
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setMessage(
                                getResources().getString(
                                        R.string.dialog_msg_shopping_alert_list_delete_confirmation))

                        .setTitle(" ")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                        deleteSelectedHistory();
                                    }
                                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
            break;

            case 29: {
                alertDialogBuilder
                        .setIcon(R.drawable.renritec_dialog_logo)
                        .setMessage(
                                getResources().getString(
                                        R.string.please_select_item_to_delete))

                        .setTitle(" ")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, final int id) {
                                        dialog.dismiss();

                                    }
                                });
            }
            break;

            default:
                break;
        }

        alertDialogBuilder.show();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    com.actionbarsherlock.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.delete_menu_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            // CLEAR_TOP returns to an existing HomeTabActivity in the task and closes the screens
            // above it.
            case android.R.id.home: {
                Intent intent = new Intent(getActivity(), HomeTabActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;

            case R.id.menu_delete_item: {
                // In delete-all mode the user confirms first, or is told the list is empty. In
                // selection mode, an empty selection brings the select-first prompt; otherwise the
                // rows are deleted at once without confirmation.
                if (deleteAllMode) {
                    if (historyCount <= 0) {
                        this.showAlertDialog(33);
                    } else {
                        this.showAlertDialog(34);
                    }
                } else {
                    if (adapter.getSelectedCount() == 0) {
                        this.showAlertDialog(29);
                    } else {
                        deleteSelectedHistory();
                    }
                }
            }
            break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a yyyy-MM-dd string into weekday, month name and day. Text that does not parse is
     * returned unchanged after logging. Since parse reads only the leading text, a value with a
     * time after the date still formats.
     */
    String formatDate(final String dateStr) {
        String returnVal = dateStr;
        Date date;
        try {
            date = dateParser.parse(dateStr);
            returnVal = dateFormatter.format(date);
        } catch (ParseException e) {
            AppLog.error(TAG, "formatDate()", e);
        }
        return returnVal;
    }

    /**
     * Reports whether selection mode is on; enterSelectionMode sets it and resetSwipeParameter
     * clears it.
     */
    public final boolean isSwipeActive() {
        return swipeActive;
    }

    /**
     * Returns to delete-all mode with nothing selected. The adapter must exist already, because
     * its selectedItems set is cleared.
     */
    private void resetSwipeParameter() {
        AppLog.debug(TAG, "resetSwipeParameter() ");
        swipeActive = false;
        deleteAllMode = true;

        adapter.selectedItems.clear();
    }

    /**
     * Runs after a local delete and after a successful server delete of selected rows. It leaves
     * selection mode, redraws, and reloads from the provider.
     */
    final void onSelectedHistoryDeleted() {
        AppLog.debug(TAG, "selectedHistoryListDeletedDoSomething()");
        resetSwipeParameter();
        adapter.notifyDataSetChanged();
        restartLoader();
    }

    final void deleteSelectedHistory() {

        if (AppPreferences.getPreferences(getActivity()).getString(
                "JANRAIN_LOGIN_ID",
                null) == null) {
            // When signed out, rows are deleted from the local provider in one batch. Delete-all
            // mode removes every row; otherwise only rows whose _id is in the adapter's selected
            // id list.
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            if (deleteAllMode) {
                operations.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI).build());
            } else {
                operations.add(ContentProviderOperation.newDelete(HistoryContract.CONTENT_URI)
                        .withSelection("_id IN (" + adapter.getSelectedIdsString() + ")", null)
                        .build());
            }
            // Batch errors are only logged, and the list is reset and reloaded either way.
            try {
                getActivity().getContentResolver().applyBatch(
                        "com.renritec.foodcoupons.rest.data.provider.DatabaseProvider", operations);
            } catch (RemoteException e) {
                AppLog.error(TAG, "deleteHistoryItemFromLocalDB()", e);
            } catch (OperationApplicationException e) {
                AppLog.error(TAG, "deleteHistoryItemFromLocalDB()", e);
            }
            onSelectedHistoryDeleted();
        } else {
            // When signed in, the delete runs on the server. The reply, handled as workerMode 3 or
            // 4, reloads the list even on failure.
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                errorMessage = getResources().getString(R.string.network_not_available_msg);
                errorTitle = getResources().getString(R.string.network_not_available_title);
                showAlertDialog(1);
            } else {
                if (!HandlerUtils.isProgressShowing()) {
                    HandlerUtils.showProgress(R.string.progress_bar_please_wait, uiHandler,
                            getSherlockActivity());
                }
                Bundle requestParams = new Bundle();
                if (deleteAllMode) {
                    workerMode = 3;
                    requestParams.putByte("historyworkermode", (byte) 3);
                } else {
                    workerMode = 4;
                    requestParams.putString("history_id", adapter.getSelectedIdsString());
                    requestParams.putByte("historyworkermode", (byte) 2);
                }
                requestManager.addListener(this);
                pendingRequestId = requestManager.requestHistory(requestParams);
            }
        }

        // The delete event reaches both analytics channels on every path, including when missing
        // network stopped the request.
        AnalyticsEvents.logEvent(getActivity(),
                R.string.analytics_event_history_deleted_clicked);

        Resources res = getActivity().getResources();
        MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                .send((new HitBuilders.EventBuilder())
                        .setCategory(res.getString(R.string.analytics_event_history_deleted_clicked))
                        .setAction(res.getString(R.string.analytics_event_history_deleted_clicked))
                        .build());
    }

    @Override
    public final void onHistoryItemClick(final int pos) {

        // Toggles the row's selection, then, outside selection mode, opens the screen matching the
        // row's history type and sends a click event labelled from that row.
        Cursor cursor = (Cursor) getListAdapter().getItem(pos);

        String trackingLabel = "";

        if ((cursor != null) && (cursor.getCount() > 0)) {

            // A click also toggles the row's selection in the adapter; in selection mode that is
            // all it does.
            this.adapter.toggleSelection(pos);
            if (swipeActive) {
                adapter.notifyDataSetChanged();
                return;
            }

            // Column 21 holds the history type, which picks the screen to open and the analytics
            // label.
            String type = cursor.getString(21);
            if (type.equalsIgnoreCase("NewsHistory")) {
                // News rows pass their columns as deal extras to DealsDetailActivity, and use the
                // short title in column 7 as the label.
                Intent intent = new Intent(getActivity(), DealsDetailActivity.class);
                intent.putExtra("deal_buy_url", cursor.getString(13));
                intent.putExtra("deal_icon_url", cursor.getString(5));
                intent.putExtra("deal_shipping_info",
                        cursor.getString(11));
                intent.putExtra("deal_category_name",
                        cursor.getString(8));
                intent.putExtra("deal_sale_price",
                        cursor.getString(6));
                intent.putExtra("deal_publish_date",
                        cursor.getString(9));
                intent.putExtra("deal_title", cursor.getString(4));
                intent.putExtra("deal_expiration",
                        cursor.getString(10));
                intent.putExtra("deal_manu_part_number",
                        cursor.getString(14));
                intent.putExtra("deal_news_id", cursor.getString(2));
                intent.putExtra("deal_short_title",
                        cursor.getString(7));
                intent.putExtra("deal_description",
                        cursor.getString(12));
                startActivity(intent);
                trackingLabel = cursor.getString(7);

            } else if (type.equalsIgnoreCase("ProductHistory")) {
                // Product rows reopen the product detail screen, looked up by the scanned code in
                // column 20.
                Intent productDetailIntent = new Intent(getActivity(), ProductDetailActivity.class);
                productDetailIntent.putExtra("productdetailtext",
                        cursor.getString(20));
                productDetailIntent.putExtra("productdetailtype",
                        "productdetailbarcode");
                startActivity(productDetailIntent);
                trackingLabel = cursor.getString(4);

            } else if (type.equalsIgnoreCase("QRCodeHistory")) {
                String url = cursor.getString(20);
                if (url != null) {
                    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                        url = "http://" + url;
                    }

                    // Any address containing ".pdf" is wrapped in an online document viewer URL,
                    // with the full address encoded as its url parameter.
                    if (url.contains(".pdf")) {
                        url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                    }
                    try {
                        // Starting the view intent fails when no app can handle it; the failure is
                        // only logged.
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(urlIntent);
                    } catch (Exception ex) {
                        AppLog.error(TAG, "ShowWebBrowser()", ex);
                    }
                }
                trackingLabel = cursor.getString(20);

            } else if (type.equalsIgnoreCase("WishHistory")) {
                // Wish rows open the shopping alert list. The label is the title, or for category
                // alerts the category name looked up from the id in column 8, with an empty label
                // when the lookup finds none.
                Intent intent = new Intent(getActivity(), ShoppingAlertListActivity.class);
                startActivity(intent);

                if (!(cursor.getString(18)
                        .equalsIgnoreCase("Category"))) {
                    trackingLabel = cursor.getString(4);
                } else {
                    String categoryId = cursor.getString(8);
                    trackingLabel = CategoryIndexes.getCategoryName(getActivity(), categoryId);
                    if (TextUtils.isEmpty(trackingLabel)) {
                        trackingLabel = "";
                    }
                }

            }

            // Set for every type, even when nothing was opened, so the following onResume does not
            // reload.
            skipReload = true;

            Context context = getActivity();
            // The label goes to AnalyticsEvents as a parameter and to the app tracker as the event
            // label.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(context.getResources().getString(
                            R.string.analytics_event_history_clicked),
                    trackingLabel);
            AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_history_clicked,
                    params);

            Resources res = getActivity().getResources();
            MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
                    .send((new HitBuilders.EventBuilder())
                            .setCategory(res.getString(R.string.analytics_event_history_clicked))
                            .setAction(res.getString(R.string.analytics_event_history_clicked))
                            .setLabel(trackingLabel)
                            .build());
        }
    }

    /**
     * @see HistoryItemListener#leaveSelectionMode()
     */
    @Override
    public final void leaveSelectionMode() {
        // Clears selection state and delete mode, then redraws the rows.
        resetSwipeParameter();
        adapter.notifyDataSetChanged();
    }

    /**
     * @see HistoryItemListener#enterSelectionMode()
     */
    @Override
    public final void enterSelectionMode() {
        // From here on, clicks only toggle rows and the delete menu removes just the selected
        // ones.
        AppLog.debug(TAG, "setSwipeParameter() ");
        swipeActive = true;
        deleteAllMode = false;

        adapter.notifyDataSetChanged();
    }
}

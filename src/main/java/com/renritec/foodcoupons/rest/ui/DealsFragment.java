/*
 * Shows the deals tab: a button panel built from category titles stored in preferences, and a list
 * of the selected category's deals read from DealTable through a CursorLoader. Categories and each
 * category's deals are fetched once through RequestManager; the fragment registers as listener,
 * keeps the pending request id and, when its result arrives, either rebuilds the panel or marks
 * the category as downloaded and reloads the list. The preference flags category_downloaded{n}
 * decide whether a category is read from the table or fetched first.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.d.DealsViewHolder;
import com.renritec.foodcoupons.rest.data.provider.DealTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.DealsDetailActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.NetworkUtils;

/**
 * Tab 0: a panel with the categories of the category feed and the deals of the selected
 * category. The Nearby and Stores categories belong to the Local coupons tab and are handed over
 * to it.
 */
public class DealsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

	private static final String LOG_TAG = "DealsFragment";

	private static final String KEY_CATEGORY_INDEX = "deals_category_index";

	/** Set by the Local coupons tab: category pendingTab is shown when this tab shows next. */
	public static boolean tabChangePending;
	/**
	 * Static so the other tab can set it without a reference to this fragment; onResume consumes
	 * it once and resets tabChangePending.
	 */
	public static int pendingTab;

	// 1: category update request, 0: deals request
	private byte requestType;

	/** -1 means no request is pending. */
	private int pendingRequestId = -1;

	/**
	 * Also the category id of the deals query and the key suffix of category_downloaded; it
	 * survives recreation through onSaveInstanceState.
	 */
	private int categoryIndex = 0;

	private RequestManager requestManager;
	private SharedPreferences prefs;
	private Handler handler;
	private ViewGroup rootView;
	/**
	 * Empty until bindCategoryPanel runs, so showCategory returns early before the panel exists.
	 */
	private Button[] categoryButtons = new Button[0];
	private CursorAdapter adapter;
	private BitmapManager bitmapManager;
	private int imageWidth, imageHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug(LOG_TAG, "onCreate()");

		if (savedInstanceState != null) {
			// Restores the selected category; onResume may still replace it with a pending
			// handover.
			categoryIndex = savedInstanceState.getInt(KEY_CATEGORY_INDEX);
		}
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());
		prefs = AppPreferences.getPreferences(getActivity());

		bitmapManager = new BitmapManager(getActivity());
		// Placeholder shown while row images load; width and height come from resources and go to
		// every display call.
		bitmapManager.setPlaceholder(BitmapFactory.decodeResource(getResources(), R.drawable.tab_background_trans));
		imageWidth = getResources().getInteger(R.integer.image_width);
		imageHeight = getResources().getInteger(R.integer.image_height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_deals_screen, container, false);

		// Created without a cursor; the loader supplies one in onLoadFinished.
		adapter = new CursorAdapter(getActivity(), null, 0) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(R.layout.row_for_deals, parent, false);
				view.setTag(new DealsViewHolder(view));
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				DealsViewHolder holder = (DealsViewHolder) view.getTag();
				// The holder made in newView is reused on every bind of a recycled row.
				holder.bind(cursor, view);
				// column 4: picture
				bitmapManager.display(cursor.getString(4), holder.logoView, imageWidth, imageHeight);
			}
		};
		ListView listView = (ListView) rootView.findViewById(R.id.listView_deals);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(dealClickListener);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(LOG_TAG, "onResume()");

		// A handover from the Local coupons tab overrides the saved index, once.
		if (tabChangePending) {
			tabChangePending = false;
			categoryIndex = pendingTab;
		}
		// While a request is outstanding its result will rebuild the screen, so resuming must not
		// start a second one.
		if (pendingRequestId != -1) {
			return;
		}
		// categoriesLoaded lives on CategoryIndexes, not on this fragment, so a new fragment
		// instance skips the fetch once it is set.
		if (!CategoryIndexes.categoriesLoaded) {
			requestCategoryUpdate();
		} else {
			bindCategoryPanel();
			showCategory(categoryIndex);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_CATEGORY_INDEX, categoryIndex);
		super.onSaveInstanceState(outState);
	}

	private void requestCategoryUpdate() {
		// Offline: only a dialog, no request, and the screen stays without a panel until the next
		// resume.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			showNetworkDialog();
			return;
		}
		HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
		requestType = 1;
		// Registering before starting ensures the result finds this listener.
		requestManager.addListener(this);
		pendingRequestId = requestManager.requestCategoryUpdate();
	}

	/**
	 * One button per stored category (category_count, category_title{n}), tagged with its index.
	 */
	private void bindCategoryPanel() {
		LinearLayout container = (LinearLayout) rootView.findViewById(R.id.Layout_category_panel_container);
		// Removing old buttons lets the panel be rebuilt after each category update without
		// duplicates.
		container.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// With count 0 no buttons are made, and showCategory then does nothing.
		int count = prefs.getInt("category_count", 0);
		categoryButtons = new Button[count];
		for (int i = 0; i < count; i++) {
			categoryButtons[i] = (Button) inflater.inflate(R.layout.deals_category_panel_button, container, false)
					.findViewById(R.id.Button_category_panel);
			// The index tag is how the click listener knows which category was pressed.
			categoryButtons[i].setTag(i);

			String categoryTitle = prefs.getString("category_title" + i, "");
			// The "My Deals" button is shown only while a login id is stored.
			if (categoryTitle.equalsIgnoreCase("My Deals") && prefs.getString("JANRAIN_LOGIN_ID", null) == null) {
				categoryButtons[i].setVisibility(View.GONE);
			}
			categoryButtons[i].setText(categoryTitle);
			categoryButtons[i].setOnClickListener(categoryClickListener);
			container.addView(categoryButtons[i]);
		}
	}

	private final View.OnClickListener categoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int index = (Integer) view.getTag();
			// Pressing the shown category does nothing, so it neither reloads nor logs twice.
			if (index != categoryIndex) {
				String categoryTitle = prefs.getString("category_title" + index, "");
				AnalyticsEvents.logCategoryView(getActivity(), categoryTitle);
				GoogleAnalyticsHits.sendCategoryView(getActivity(), categoryTitle);
				showCategory(index);
			}
		}
	};

	/**
	 * Shows the deals of the category at index, fetching them once per category update. Nearby and
	 * Stores are handed over to the Local coupons tab.
	 */
	private void showCategory(int index) {
		if (categoryButtons.length == 0) {
			return;
		}
		// Out-of-range indexes fall back to the first category: with 5 buttons, index 7 shows
		// category 0.
		if (index < 0 || index >= categoryButtons.length) {
			index = 0;
		}
		// Handed over without changing categoryIndex or the highlight, so this tab keeps its
		// previous selection.
		if (index == CategoryIndexes.nearbyIndex || index == CategoryIndexes.storesIndex) {
			CategoryIndexes.PENDING_CATEGORY_ID = index;
			CategoryIndexes.PENDING_FROM_DEALS = true;
			HomeTabActivity.selectLocalDealsTab();
			return;
		}

		boolean isDownloaded = prefs.getBoolean("category_downloaded" + index, false);
		// Downloaded categories open offline from the table; others need the network.
		if (!isDownloaded && !NetworkUtils.isNetworkAvailable(getActivity())) {
			showNetworkDialog();
			return;
		}

		for (int i = 0; i < categoryButtons.length; i++) {
			// 0 removes the background, clearing the highlight of every other button.
			categoryButtons[i].setBackgroundResource(i == index ? R.drawable.btn_category_panel_pressed : 0);
		}
		// Set before the request so onRequestFinished marks this category as downloaded.
		categoryIndex = index;

		if (isDownloaded) {
			// restartLoader creates a new loader, so the query picks up the new categoryIndex.
			getLoaderManager().restartLoader(0, null, this);
		} else {
			HandlerUtils.showProgress(R.string.progress_bar_downloading_deals_server, handler, getSherlockActivity());
			requestType = 0;
			requestManager.addListener(this);
			Bundle extras = new Bundle();
			// The worker receives the category index under the bundle id key.
			extras.putInt("com.renritec.foodcoupons.deals.bundleId", index);
			pendingRequestId = requestManager.requestDeals(extras);
		}
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		// Every listener sees every result, so ids of other requests are ignored.
		if (requestId != pendingRequestId) {
			return;
		}
		// Cleared before the isAdded check, so a detached fragment stops listening and a later
		// onResume can request again.
		requestManager.removeListener(this);
		pendingRequestId = -1;
		HandlerUtils.dismissProgress(handler);
		if (!isAdded()) {
			return;
		}

		if (resultCode == -1) {
			// Error 2 is a parse failure and 1 a connection failure; anything else, including a
			// missing payload, gets the generic message.
			int error = (payload != null) ? payload.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1) : -1;
			if (error == 2) {
				showErrorDialog(getString(R.string.toast_parsing_error));
			} else if (error == 1) {
				showErrorDialog(getString(R.string.toast_server_connection_error));
			} else {
				showErrorDialog(getString(R.string.toast_response_error));
			}
		} else if (!"Success".equalsIgnoreCase(payload.getString("response_status"))) {
			// A reply the server marked as failed shows its own message when it sent one.
			String errorMessage = payload.getString("error_msg");
			showErrorDialog(errorMessage != null ? errorMessage : getString(R.string.toast_response_error));
		} else if (requestType == 1) {
			// New categories: every category's deals are fetched again when first shown.
			int count = prefs.getInt("category_count", 0);
			// Example: with count 4, category_downloaded0 to category_downloaded3 are reset to
			// false.
			SharedPreferences.Editor editor = prefs.edit();
			for (int i = 0; i < count; i++) {
				editor.putBoolean("category_downloaded" + i, false);
			}
			editor.commit();
			// Marked loaded only on success, so a failed update is retried at the next resume.
			CategoryIndexes.categoriesLoaded = true;

			bindCategoryPanel();
			showCategory(categoryIndex);
		} else {
			// commit writes synchronously before the list reloads, so the flag is stored even if
			// the process ends right after.
			prefs.edit().putBoolean("category_downloaded" + categoryIndex, true).commit();
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows whose category id equals categoryIndex as text, in _ID order; the null projection
		// returns every column, which the column positions used below rely on.
		return new CursorLoader(getActivity(), DealTable.CONTENT_URI, null, DealTable.DEAL_CATEGORY_ID + "=?",
				new String[] { "" + categoryIndex }, BaseColumns._ID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it.
		adapter.swapCursor(null);
	}

	private final AdapterView.OnItemClickListener dealClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItem moves the cursor to this row, so the reads below come from the tapped deal.
			Cursor cursor = (Cursor) adapter.getItem(position);

			// DealTable positions, as in its column list
			Intent intent = new Intent(getActivity(), DealsDetailActivity.class);
			intent.putExtra("deal_buy_url", cursor.getString(2));
			intent.putExtra("deal_description", cursor.getString(3));
			intent.putExtra("deal_icon_url", cursor.getString(4));
			intent.putExtra("deal_shipping_info", cursor.getString(5));
			intent.putExtra("deal_publish_date", cursor.getString(6));
			intent.putExtra("deal_brand", cursor.getString(7));
			intent.putExtra("deal_category_name", cursor.getString(8));
			intent.putExtra("deal_short_title", cursor.getString(9));
			intent.putExtra("deal_sale_price", cursor.getString(10));
			intent.putExtra("deal_news_id", cursor.getString(12));
			intent.putExtra("deal_title", cursor.getString(13));
			intent.putExtra("deal_rebate_amount", cursor.getString(14));
			intent.putExtra("deal_rebate_url", cursor.getString(15));
			intent.putExtra("deal_rebate_expiration", cursor.getString(16));
			intent.putExtra("deal_expiration", cursor.getString(17));
			intent.putExtra("deal_manu_part_number", cursor.getString(18));
			intent.putExtra("deal_coupon_code", cursor.getString(19));
			intent.putExtra("deal_guid", cursor.getString(20));
			intent.putExtra("deal_item_category_id", cursor.getString(21));
			intent.putExtra("deal_item_sub_category_id", cursor.getString(22));
			intent.putExtra("deal_original_price", cursor.getString(23));
			startActivity(intent);
		}
	};

	private void showNetworkDialog() {
		// Not cancelable: only OK closes it, and OK does nothing else.
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon)
				.setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg)
				.setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
	}

	private void showErrorDialog(String errorMessage) {
		// Same form as the network dialog, with the message passed in.
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon)
				.setTitle(R.string.dialog_error_title).setMessage(errorMessage)
				.setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
	}
}

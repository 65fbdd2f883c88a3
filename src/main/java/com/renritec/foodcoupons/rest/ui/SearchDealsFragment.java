/*
 * Runs a search screen in two states, hints and results, sharing one search box. Typing sends a
 * hints request through RequestManager; when a request finishes successfully, a CursorLoader
 * reloads the stored hints or results from the content provider into the matching adapter. A
 * search stores its paging values in searchParams, and each reply updates them, which drives the
 * more-results button and the next page number. hintRequestId and searchRequestId tie replies to
 * the request that was sent, and the fragment stays a RequestManager listener only while either is
 * pending.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.data.provider.HintTable;
import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestListener;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.BitmapManager;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.NetworkUtils;

/**
 * Tab 1 and the body of SearchDealsActivity: a search box whose text shows hints, and the
 * search results, a page at a time. In the activity it starts from the intent's extras: the
 * stored results of a deal's compare price, or a search for an unknown scanned code.
 */
public class SearchDealsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, RequestListener {

	private static final String LOG_TAG = "SearchDealsFragment";

	/**
	 * Loader ids let onCreateLoader, onLoadFinished and onLoaderReset tell the two queries apart.
	 */
	private static final int HINTS_LOADER = 4;
	private static final int RESULTS_LOADER = 3;

	/** Paging values of a search reply, sent again for the next page */
	private static final String[] PAGING_KEYS = { "page", "numResults", "newsResults", "extResults", "offset", "start", "end" };

	private RequestManager requestManager;
	private Handler handler;

	/** -1 means no request of that kind is pending. */
	private int hintRequestId = -1, searchRequestId = -1;

	/** searchtext and the paging values of the last search */
	private Bundle searchParams;

	/** Text the hints were last asked for */
	private String hintText = "";

	/**
	 * Kept as a field, so onCreateView restores the results state when the view is recreated.
	 */
	private boolean resultsShown;

	private EditText searchText;
	private ListView hintsView;
	private View resultsContainer;
	private View moreResultsButton;
	private CursorAdapter hintsAdapter, resultsAdapter;
	private BitmapManager bitmapManager;
	private int imageWidth, imageHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug(LOG_TAG, "onCreate()");

		// Used by HandlerUtils to show and dismiss the progress indicator.
		handler = new Handler();
		requestManager = RequestManager.getInstance(getActivity());

		bitmapManager = new BitmapManager(getActivity());
		bitmapManager.setPlaceholder(BitmapFactory.decodeResource(getResources(), R.drawable.tab_background_trans));
		imageWidth = getResources().getInteger(R.integer.image_width);
		imageHeight = getResources().getInteger(R.integer.image_height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_deals_screen, container, false);

		// Starts with no cursor; HINTS_LOADER supplies one after a hints request succeeds.
		hintsAdapter = new CursorAdapter(getActivity(), null, 0) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(R.layout.row_for_search_hint, parent, false);
				view.setTag(new ListItemViewHolder(view));
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((ListItemViewHolder) view.getTag()).bind(cursor);
			}
		};
		hintsView = (ListView) rootView.findViewById(R.id.listView_search_hints);
		hintsView.setAdapter(hintsAdapter);
		hintsView.setOnItemClickListener(hintClickListener);

		resultsAdapter = new CursorAdapter(getActivity(), null, 0) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				View view = LayoutInflater.from(context).inflate(R.layout.row_for_search_result, parent, false);
				view.setTag(new GridItemViewHolder(view));
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				GridItemViewHolder holder = (GridItemViewHolder) view.getTag();
				holder.bind(cursor, view);
				// column 1: picture url
				bitmapManager.display(cursor.getString(1), holder.logoView, imageWidth, imageHeight);
			}
		};
		ListView resultsView = (ListView) rootView.findViewById(R.id.listView_search_results);
		resultsView.setAdapter(resultsAdapter);
		resultsView.setOnItemClickListener(resultClickListener);
		resultsContainer = rootView.findViewById(R.id.linearLayout_search_results);

		moreResultsButton = rootView.findViewById(R.id.button_more_results);
		moreResultsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Copies the params so only the outgoing request carries the new page. Example:
				// page "2" is sent as "3", and requestSearch then stores these extras.
				Bundle extras = new Bundle(searchParams);
				extras.putString("page", "" + (Integer.parseInt(searchParams.getString("page")) + 1));
				requestSearch(extras);
			}
		});

		searchText = (EditText) rootView.findViewById(R.id.editText_search_text);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Returning true consumes the search action; other actions are left to the default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(searchText.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so changes that only add leading or trailing spaces send no request.
				String text = s.toString().trim();
				// the same text, e.g. restored with the view, asks for nothing
				if (!text.equals(hintText)) {
					hintText = text;
					requestHints(text);
				}
			}
		});

		// Restores the results state when the view is recreated.
		if (resultsShown) {
			showResults();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With saved state, the intent was already handled once, so handling it again would repeat
		// the search.
		if (savedInstanceState != null) {
			return;
		}

		Intent intent = getActivity().getIntent();
		if (intent.getBooleanExtra("IS_FROM_COMPARE_BUTTON_CLICK", false)) {
			// compare price of a deal: its results are stored already
			searchParams = new Bundle();
			searchParams.putString("searchtext", intent.getStringExtra("searchtext"));
			// Missing extras become null; parseInt(null) throws NumberFormatException, so
			// showResults then hides the more button.
			for (String key : PAGING_KEYS) {
				searchParams.putString(key, intent.getStringExtra(key));
			}
			DeviceUtils.setActionBarTitle(intent.getStringExtra("SCREEN_TITLE"), getSherlockActivity());
			// Setting the text before showResults means afterTextChanged sees the same text and
			// neither requests hints nor calls goBack.
			setSearchText(intent.getStringExtra("searchtext"));
			showResults();
		} else if (intent.getBooleanExtra("IS_FROM_SCAN_SCREEN", false)) {
			// a scanned code with no product
			String code = intent.getStringExtra("SEARCH_SCREEN_BARCODE_VAL");
			setSearchText(code);
			search(code);
		}
	}

	/** Back in the Search tab: from the results to the search box. */
	public boolean canGoBack() {
		return resultsShown;
	}

	public void goBack() {
		resultsShown = false;
		resultsContainer.setVisibility(View.GONE);
		hintsView.setVisibility(View.VISIBLE);
		searchText.requestFocus();
	}

	/** Called before the tab is left: leaves the search box. */
	public void onTabDeselected() {
		// The view may not exist yet when the tab is left before onCreateView.
		if (searchText != null) {
			DeviceUtils.hideKeyboard(getActivity(), searchText);
			searchText.clearFocus();
		}
	}

	/** Sets the box's text without asking for hints. */
	private void setSearchText(String text) {
		// Trimmed the same way as in afterTextChanged, so the two compare equal.
		hintText = (text != null) ? text.trim() : "";
		searchText.setText(text);
	}

	private void requestHints(String text) {
		// Any edit to the box leaves the results state.
		if (resultsShown) {
			goBack();
		}
		// INVISIBLE hides the hints while keeping their space in the layout.
		if (TextUtils.isEmpty(text) || !NetworkUtils.isNetworkAvailable(getActivity())) {
			hintsView.setVisibility(View.INVISIBLE);
			return;
		}
		Bundle extras = new Bundle();
		extras.putString("searchtext", text);
		// Registered per request; onRequestFinished removes the listener once nothing is pending.
		requestManager.addListener(this);
		hintRequestId = requestManager.requestHints(extras);
	}

	private final AdapterView.OnItemClickListener hintClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Column 1 of the hint row becomes both the box text and the search.
			String hint = ((Cursor) hintsAdapter.getItem(position)).getString(1);
			setSearchText(hint);
			search(hint);
		}
	};

	/** Searches the first page for text. */
	private void search(String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		AnalyticsEvents.logSearchClicked(getActivity(), text);
		GoogleAnalyticsHits.sendSearchClicked(getActivity(), text);

		Bundle extras = new Bundle();
		extras.putString("searchtext", text);
		// Every paging value starts at "0", then page is set to "1".
		for (String key : PAGING_KEYS) {
			extras.putString(key, "0");
		}
		extras.putString("page", "1");
		requestSearch(extras);
	}

	private void requestSearch(Bundle extras) {
		// When offline, only a dialog shows; searchParams and the request ids stay unchanged.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			showDialog(R.string.network_not_available_title, getString(R.string.network_not_available_msg));
			return;
		}
		DeviceUtils.hideKeyboard(getActivity(), searchText);
		HandlerUtils.showProgress(R.string.progress_bar_please_wait, handler, getSherlockActivity());
		// Stored before the reply arrives, so onSearchFinished can write the reply's values into
		// it.
		searchParams = extras;
		requestManager.addListener(this);
		searchRequestId = requestManager.requestSearch(extras);
	}

	@Override
	public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
		if (requestId == hintRequestId) {
			hintRequestId = -1;
			// A result code of 0 means success, and the loader requeries the provider. isAdded
			// avoids using the loader manager after the fragment is detached.
			if (resultCode == 0 && isAdded()) {
				getLoaderManager().restartLoader(HINTS_LOADER, null, this);
			}
		} else if (requestId == searchRequestId) {
			searchRequestId = -1;
			// Dismissed even when detached, so the progress indicator never stays up.
			HandlerUtils.dismissProgress(handler);
			if (isAdded()) {
				onSearchFinished(resultCode, payload);
			}
		}
		// Stays registered while the other kind of request is still pending.
		if (hintRequestId == -1 && searchRequestId == -1) {
			requestManager.removeListener(this);
		}
	}

	private void onSearchFinished(int resultCode, Bundle payload) {
		// A result code of -1 is a failure; a missing payload or error key gives -1 and the
		// generic message.
		if (resultCode == -1) {
			int error = (payload != null) ? payload.getInt("com.renritec.foodcoupons.rest.renritec.extras.error", -1) : -1;
			if (error == 2) {
				showDialog(R.string.dialog_error_title, getString(R.string.toast_parsing_error));
			} else if (error == 1) {
				showDialog(R.string.unable_to_connect_label, getString(R.string.toast_server_connection_error));
			} else {
				showDialog(R.string.dialog_error_title, getString(R.string.toast_response_error));
			}
		} else if ("Success".equalsIgnoreCase(payload.getString("response_status"))) {
			for (String key : PAGING_KEYS) {
				searchParams.putString(key, payload.getString(key));
			}
			showResults();
		} else {
			showDialog(R.string.dialog_error_title, getString(R.string.dialog_msg_no_search_result));
		}
	}

	/** Shows the stored results; more results can be fetched while end is below numResults. */
	private void showResults() {
		resultsShown = true;
		hintsView.setVisibility(View.GONE);
		resultsContainer.setVisibility(View.VISIBLE);

		boolean hasMore;
		try {
			// Example: end "20" and numResults "45" show the button; end "45" hides it.
			hasMore = Integer.parseInt(searchParams.getString("end")) < Integer.parseInt(searchParams.getString("numResults"));
		} catch (NumberFormatException e) {
			hasMore = false;
		}
		moreResultsButton.setVisibility(hasMore ? View.VISIBLE : View.GONE);
		// Restarting makes the loader requery, so the newly stored page appears.
		getLoaderManager().restartLoader(RESULTS_LOADER, null, this);
	}

	private final AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = (Cursor) resultsAdapter.getItem(position);
			Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
			// column 11: product id
			intent.putExtra("productdetailtext", cursor.getString(11));
			intent.putExtra("productdetailtype", "productdetailsearch");
			startActivity(intent);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == HINTS_LOADER) {
			// Both queries filter by one type value and order by _ID, so rows appear in insertion
			// order.
			return new CursorLoader(getActivity(), HintTable.CONTENT_URI, null, HintTable.DATA_TYPE + "=?",
					new String[] { "SEARCH_HINT" }, BaseColumns._ID);
		}
		return new CursorLoader(getActivity(), ProductDetailsTable.CONTENT_URI, null, "PRODUCT_TYPE=?",
				new String[] { "search" }, BaseColumns._ID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == HINTS_LOADER) {
			hintsAdapter.swapCursor(cursor);
			// A hints load that finishes after a search stays hidden behind the results.
			hintsView.setVisibility(resultsShown ? View.GONE : View.VISIBLE);
		} else {
			resultsAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == HINTS_LOADER) {
			hintsAdapter.swapCursor(null);
		} else {
			resultsAdapter.swapCursor(null);
		}
	}

	private void showDialog(int titleId, String message) {
		// Not cancelable, so only OK dismisses it; its null listener only closes the dialog.
		new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(titleId).setMessage(message)
				.setCancelable(false).setPositiveButton(android.R.string.ok, null).show();
	}
}

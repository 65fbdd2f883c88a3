/*
 * Tests the product detail screen opened for a UPC or a search result, with the backend started
 * and services run by AndroidHost. Most tests open the screen with location off and zip 10001
 * stored, wait until the offers cursor holds a seller row, and then read rows through the list
 * adapter. The offer kind of each row comes from getItemViewType: 0 is a deal, 1 an online seller
 * and 2 a store. Store rows appear only after the local offers footer is tapped, so store tests
 * call showLocalOffers first. Other tests cover the zip prompt, the zoom dialog, the alert button
 * and the PDF page viewer.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.ui.phone.CreateAlertActivity;
import com.renritec.foodcoupons.rest.ui.phone.EnterZipcodeActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.StoreLocationActivity;
import com.renritec.foodcoupons.rest.util.HandlerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


/** The product detail screen of a scanned UPC, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

	/** Acme Whole Milk (P100): a deal, two online sellers and stores near 10001. */
	private static final String MILK = "012345000010";

	/**
	 * Application context, used for intents, preferences and the history content resolver.
	 */
	private Context context;

	/**
	 * The backend must run before any screen sends its first request.
	 */
	@Before
	public void setUp() {
		AndroidHost.startBackend();
		context = RuntimeEnvironment.getApplication();
	}

	private ProductDetailActivity open(String upc) {
		return open(upc, "productdetailbarcode");
	}

	/**
	 * setup() drives the activity through create, start and resume, so the fragment and its first
	 * request exist when this returns.
	 */
	private ProductDetailActivity open(String text, String type) {
		Intent intent = new Intent(context, ProductDetailActivity.class).putExtra("productdetailtext", text)
				.putExtra("productdetailtype", type);
		return Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
	}

	/** Opens the product for a user who keeps location off and entered zip 10001 before. */
	private ProductDetailFragment openWithZip(String upc) throws InterruptedException {
		// With location refused and a zip stored, the screen skips the location dialog and loads
		// offers for 10001 straight away.
		AppPreferences.getPreferences(context).edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true)
				.putString("user_entered_zip", "10001").commit();
		ProductDetailFragment fragment = fragment(open(upc));
		// Requests wait in their services until runServices runs them; polling for the first
		// seller row then covers the cursor reaching the adapter.
		AndroidHost.runServices();
		AndroidHost.waitFor(() -> firstRow(fragment, 1) >= 0);
		return fragment;
	}

	private static ProductDetailFragment fragment(ProductDetailActivity activity) {
		// The fragment sits in the activity's content container, so looking it up by that id finds
		// it without a tag.
		return (ProductDetailFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}


	/** Position of the first offer row of the kind (0 deal, 1 online seller, 2 store), or -1. */
	private static int firstRow(ProductDetailFragment fragment, int kind) {
		OffersAdapter offers = fragment.offersAdapter;
		// Returns -1 rather than throwing while offers are still loading, so waitFor can poll this
		// from the start.
		if (offers == null || offers.getCursor() == null) {
			return -1;
		}
		// Linear scan in list order, so the result is the lowest position of that kind; for
		// example, with a deal at 0 and sellers at 1 and 2, kind 1 gives 1.
		for (int i = 0; i < offers.getCount(); i++) {
			if (offers.getItemViewType(i) == kind) {
				return i;
			}
		}
		return -1;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the local offers footer and waits for the store rows. */
	private static void showLocalOffers(ProductDetailFragment fragment) throws InterruptedException {
		// The click goes to the title view inside the footer, because that view carries the
		// listener.
		fragment.localOffersFooter.findViewById(R.id.TextView_list_header_title).performClick();
		AndroidHost.runServices();
		AndroidHost.waitFor(() -> firstRow(fragment, 2) >= 0);
	}

	/**
	 * Checks the header, one seller row and that opening the product saved exactly one history row
	 * for it.
	 */
	@Test
	public void showsTheProductWithItsOffers() throws InterruptedException {
		ProductDetailFragment fragment = openWithZip(MILK);
		View screen = fragment.getView();

		assertEquals("Acme Whole Milk 1 gal", text(screen, R.id.textView_product_title));
		assertTrue(text(screen, R.id.textView_product_price).startsWith("$"));
		assertTrue(text(screen, R.id.textView_sellers_count).endsWith(" sellers"));
		ImageView image = (ImageView) screen.findViewById(R.id.imageView_product_image);
		// The image loads asynchronously, so the test polls until the view holds a bitmap 64
		// pixels wide.
		AndroidHost.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
		ListView list = fragment.getListView();
		// Only the deal row's existence is checked; the seller position is used to inflate a real
		// row.
		int deal = firstRow(fragment, 0), seller = firstRow(fragment, 1);
		assertTrue(deal >= 0);
		assertEquals("ShopMart Online", text(list.getAdapter().getView(seller, null, list), R.id.TextView_vender_name));
		// History rows are matched on type and scanned code, so the count would be 2 if the
		// product were recorded twice.
		Cursor history = context.getContentResolver().query(HistoryContract.CONTENT_URI, null,
				"HISTORY_TYPE=? AND SCAN_CODE=?", new String[] { "ProductHistory", MILK }, null);
		assertEquals(1, history.getCount());
		history.close();
	}

	/**
	 * Checks that a convertView bound first to a seller without a base price does not keep that
	 * state when bound to a seller with one.
	 */
	@Test
	public void aReusedOfferRowShowsOnlyItsOwnPrices() throws InterruptedException {
		// The row after the first seller row is taken to be the second seller, the one the comment
		// below says has no base price.
		ProductDetailFragment fragment = openWithZip(MILK);
		ListView list = fragment.getListView();
		int seller = firstRow(fragment, 1);
		// FreshDirectly has no base price, ShopMart Online has one
		View row = list.getAdapter().getView(seller + 1, null, list);
		// Binding a seller without a base price hides the base price block, leaving the view in
		// the state that must be undone on reuse.
		assertEquals(View.GONE, row.findViewById(R.id.LinearLayout_base_price).getVisibility());
		// Passes the same view back as convertView, so the adapter must set visibility and text
		// again rather than rely on a fresh inflation.
		row = list.getAdapter().getView(seller, row, list);
		assertEquals("3.99", text(row, R.id.TextView_baseline_price));
		assertEquals(View.VISIBLE, row.findViewById(R.id.LinearLayout_base_price).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.TextView_tax_shipping).getVisibility());

		// a seller and a store without a price: copies of their rows with the price emptied
		assertEquals("", text(bindWithout(fragment, seller, 3, row), R.id.TextView_price));
		// Store rows exist only after the footer tap, so the store half of the test runs after
		// this.
		showLocalOffers(fragment);
		int store = firstRow(fragment, 2);
		row = list.getAdapter().getView(store, null, list);
		assertTrue(text(row, R.id.TextView_price).startsWith("$"));
		// A store row is checked from a fresh view first, then bound again with a copy that has
		// column 34 emptied.
		assertEquals("", text(bindWithout(fragment, store, 34, row), R.id.TextView_price));
	}

	/** Binds the row view to a copy of the offer at position whose column is empty. */
	private View bindWithout(ProductDetailFragment fragment, int position, int column, View row) {
		// This moves the adapter's own cursor; CursorAdapter.getView moves to its position again
		// before binding, so later rows still bind correctly.
		Cursor offers = fragment.offersAdapter.getCursor();
		offers.moveToPosition(position);
		Object[] values = new Object[offers.getColumnCount()];
		// Every value is copied as a string and only the chosen column becomes empty; for column 3
		// the copy keeps all other columns as the original row had them.
		for (int i = 0; i < values.length; i++) {
			values[i] = i == column ? "" : offers.getString(i);
		}
		MatrixCursor copy = new MatrixCursor(offers.getColumnNames());
		copy.addRow(values);
		// A new MatrixCursor starts before its first row, and bindView reads the current row, so
		// the move is needed before binding.
		copy.moveToFirst();
		fragment.offersAdapter.bindView(row, context, copy);
		return row;
	}

	/**
	 * Without stored preferences the screen asks about location first; refusing leads to the zip
	 * screen, whose result drives the offer request.
	 */
	@Test
	public void listsStoresNearAnEnteredZip() throws InterruptedException {
		ProductDetailActivity activity = open(MILK);
		// The user keeps location off, then types a zip code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button's handler posts its work, so the main looper must run before the zip
		// activity's intent is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// The zip screen is started for a result, so its intent is read from the for-result queue
		// and not from getNextStartedActivity.
		ShadowActivity.IntentForResult askZip = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(EnterZipcodeActivity.class.getName(), askZip.intent.getComponent().getClassName());
		// The zip activity is built from the same intent, so it gets the extras the detail screen
		// sent.
		EnterZipcodeActivity zipScreen = Robolectric.buildActivity(EnterZipcodeActivity.class, askZip.intent).setup().get();
		((EditText) zipScreen.findViewById(R.id.EditText_zipcode)).setText("10001");
		zipScreen.findViewById(R.id.Button_zipcode_done).performClick();
		// Robolectric does not return results between activities, so the zip screen's result code
		// and intent are handed back by hand.
		shadowOf(activity).receiveResult(askZip.intent, shadowOf(zipScreen).getResultCode(),
				shadowOf(zipScreen).getResultIntent());
		AndroidHost.runServices();
		ProductDetailFragment fragment = fragment(activity);
		AndroidHost.waitFor(() -> firstRow(fragment, 1) >= 0);

		showLocalOffers(fragment);
		ListView list = fragment.getListView();
		View store = list.getAdapter().getView(firstRow(fragment, 2), null, list);
		assertTrue(text(store, R.id.TextView_store_name).length() > 0);
		// The count reads "1 store" or, for more, a number followed by "stores".
		assertTrue(text(store, R.id.TextView_store_count).matches("\\d+ stores?"));
		assertNotNull(fragment.staticMsgView);
	}

	@Test
	public void storeRowShowsAddressPhoneAndMap() throws InterruptedException {
		ProductDetailFragment fragment = openWithZip(MILK);
		showLocalOffers(fragment);
		ListView list = fragment.getListView();
		int position = firstRow(fragment, 2);
		// Column 31 of each row is compared with the store name, starting from the first store row
		// and moving down.
		while (!"Green Grocer".equals(((Cursor) list.getAdapter().getItem(position)).getString(31))) {
			position++;
		}
		// performItemClick passes the position as the id as well, since the click handler is given
		// both.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		Intent open = shadowOf(fragment.getActivity()).getNextStartedActivity();
		// The intent is resolved through the package manager, so it passes whether it names the
		// class or only matches a manifest filter.
		assertEquals(StoreLocationActivity.class.getName(),
				context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		// Building the store screen from the started intent checks that the extras carry the full
		// address and phone.
		StoreLocationActivity store = Robolectric.buildActivity(StoreLocationActivity.class, open).setup().get();
		View screen = store.getWindow().getDecorView();
		assertEquals("Green Grocer", text(screen, R.id.textview_local_store_name));
		assertEquals("1500 Broadway", text(screen, R.id.textview_address));
		assertEquals("New York, NY, 10036", text(screen, R.id.textView_city_state_zipcode));
		assertEquals("212-555-0103", text(screen, R.id.textView_phone_number));

		// The map image starts the map activity with the street address as an extra.
		screen.findViewById(R.id.imageView_map).performClick();
		Intent map = shadowOf(store).getNextStartedActivity();
		assertEquals(StoreOnMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("1500 Broadway", map.getStringExtra(StoreOnMapActivity.EXTRA_ADDRESS));
	}

	/**
	 * Both the image and the title open a zoom dialog under the tag "dialog"; the title shows the
	 * product description.
	 */
	@Test
	public void imageAndTitleZoom() throws InterruptedException {
		ProductDetailFragment fragment = openWithZip(MILK);

		fragment.getView().findViewById(R.id.imageView_product_image).performClick();
		// Showing a dialog fragment commits a transaction, so the looper must idle before
		// findFragmentByTag finds it.
		shadowOf(Looper.getMainLooper()).idle();
		View zoom = ((ZoomImageDialogFragment) fragment.getFragmentManager().findFragmentByTag("dialog")).getView();
		assertEquals(View.VISIBLE, zoom.findViewById(R.id.imageView_zoom_image).getVisibility());

		fragment.getView().findViewById(R.id.textView_product_title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is looked up again because the title tap shows a new fragment under the same
		// tag.
		zoom = ((ZoomImageDialogFragment) fragment.getFragmentManager().findFragmentByTag("dialog")).getView();
		assertEquals("Whole milk, vitamin D added.", text(zoom, R.id.textView_zoom_title));
	}

	/**
	 * Calls the fragment's request callback directly, so the reply says Success while no detail
	 * row was stored; the screen must stay open without a product.
	 */
	@Test
	public void successWithoutAStoredDetailKeepsTheScreen() {
		AppPreferences.getPreferences(context).edit().putBoolean("LOCATION_NOT_ALLOWED_BY_USER", true)
				.putString("user_entered_zip", "10001").commit();
		Bundle reply = new Bundle();
		reply.putString("response_status", "Success");
		// Both the barcode and the search path are checked, since the fragment handles each type.
		for (String type : new String[] { "productdetailbarcode", "productdetailsearch" }) {
			// The detail worker's reply, with no detail row stored for it.
			ProductDetailFragment fragment = fragment(open(MILK, type));
			// pendingRequestId makes the fragment accept this reply as its own request.
			fragment.onRequestFinished(fragment.pendingRequestId, 0, reply);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(fragment.product);
			assertFalse(fragment.getActivity().isFinishing());
		}
	}

	/**
	 * The add alert button first loads the user's preferences, showing progress, and opens the
	 * alert form only when they arrive.
	 */
	@Test
	public void addAlertFetchesPreferencesThenOpensTheAlertForm() throws InterruptedException {
		// The nanoTime suffix makes a new login id for each run, so earlier runs leave no state at
		// the backend for this user.
		AppPreferences.getPreferences(context).edit().putString("JANRAIN_LOGIN_ID", "U-product-" + System.nanoTime())
				.putBoolean("JANRAIN_IS_EXISTING_USER", true).commit();
		ProductDetailFragment fragment = openWithZip(MILK);

		fragment.addAlertButton.performClick();
		// Progress shows at once after the click, before any service has run.
		assertTrue(HandlerUtils.isProgressShowing());
		AndroidHost.runServices();
		Intent form = shadowOf(fragment.getActivity()).getNextStartedActivity();
		assertEquals(CreateAlertActivity.class.getName(), form.getComponent().getClassName());
		// The form's keyword extra carries the product title.
		assertEquals("Acme Whole Milk 1 gal", form.getStringExtra("com.renritec.foodcoupons.rest.ui.keyword"));
		assertFalse(HandlerUtils.isProgressShowing());
	}

	/**
	 * A PDF address is opened in an embedded document viewer, both on first load and after the
	 * activity is recreated.
	 */
	@Test
	public void pdfPageShowsInTheViewerAlsoAfterRotation() {
		// The address has no scheme; the activity still loads it through the viewer.
		Intent intent = new Intent(context, CustomWebViewActivity.class).putExtra("web_url", "www.deals.example/flyer.pdf")
				.putExtra("title", "Flyer");
		ActivityController<CustomWebViewActivity> page = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup();
		String viewer = shadowOf(page.get().webView).getLastLoadedUrl();
		assertTrue(viewer.startsWith("https://docs.google.com/gview?embedded=true&url="));

		// recreate runs the activity through destroy and create again, so the assertion below
		// checks that the viewer URL survives a configuration change.
		page.recreate();
		assertEquals(viewer, shadowOf(page.get().webView).getLastLoadedUrl());
		// a PDF link on the page opens in the viewer too
		shadowOf(page.get().webView).getWebViewClient().shouldOverrideUrlLoading(page.get().webView, "http://www.deals.example/menu.pdf");
		// The page's WebViewClient is called directly as if a link were tapped; a PDF link must
		// load through the viewer and not as a plain page.
		assertTrue(shadowOf(page.get().webView).getLastLoadedUrl().startsWith("https://docs.google.com/gview?embedded=true&url="));
	}
}

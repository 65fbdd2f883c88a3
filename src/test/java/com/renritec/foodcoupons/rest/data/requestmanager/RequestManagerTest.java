/*
 * Drives each kind of request through RequestManager under Robolectric. setUp starts the local
 * backend, resets it, and registers one listener that records each finished request's result code
 * and payload under its request id. Each test starts requests and runs the queued services with
 * AndroidHost.runServices. It then checks the returned payload, the shared preferences and the
 * content provider tables that the replies filled. The helpers done and ok read results only after
 * runServices, so a request must be started before them. The errors test stops the backend and
 * swaps its data directory, and its finally block puts both back.
 */
package com.renritec.foodcoupons.rest.data.requestmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.data.provider.CategoryTable;
import com.renritec.foodcoupons.rest.data.provider.DealTable;
import com.renritec.foodcoupons.rest.data.provider.HintTable;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.data.provider.LocalDealsCategoryTable;
import com.renritec.foodcoupons.rest.data.provider.LocalOffersTable;
import com.renritec.foodcoupons.rest.data.provider.ProductDetailsTable;
import com.renritec.foodcoupons.rest.data.provider.ShoppingAlertListTable;
import com.renritec.foodcoupons.rest.data.provider.StoreLocationTable;
import com.renritec.foodcoupons.rest.service.MultiThreadService;
import com.renritec.foodcoupons.rest.service.WorkerService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Every worker group as the screens start it: RequestManager -> WorkerService -> backend stand-in ->
 * parser -> DatabaseProvider -> RequestListener.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	/**
	 * Extra key under which a failed request's payload carries a numeric error kind. The errors
	 * test reads it from requests that finished with result code -1: it is 2 for the non-JSON
	 * reply and 1 with the backend stopped.
	 */
	private static final String ERROR = "com.renritec.foodcoupons.rest.renritec.extras.error";

	private Context context;
	private RequestManager manager;
	private SharedPreferences prefs;
	/**
	 * The listener fills both maps, keyed by the id each request method returns. A request that
	 * never finished maps to null, so done's assertEquals fails with the request id in its message
	 * instead of throwing.
	 */
	private final HashMap<Integer, Integer> codes = new HashMap<Integer, Integer>();
	private final HashMap<Integer, Bundle> payloads = new HashMap<Integer, Bundle>();

	@Before
	public void setUp() {
		AndroidHost.startBackend();
		// The backend is started before it is reset. Resetting makes it forget this device, as the
		// errors test relies on, so each test begins unregistered.
		backend.BackendServer.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences(context.getString(R.string.preferences_name), 0);
		manager = RequestManager.getInstance(context);
		// This listener is the only path by which results reach codes and payloads, so assertions
		// can only see requests that finish while runServices runs.
		manager.addListener(new RequestListener() {
			@Override
			public void onRequestFinished(int requestId, int resultCode, Bundle payload) {
				codes.put(requestId, resultCode);
				payloads.put(requestId, payload);
			}
		});
	}

	/** Runs the started requests and returns the payload of this one, which must have succeeded. */
	private Bundle done(int requestId) {
		// Starting a request only queues work, and the listener is called while the services run.
		// Without this call, codes.get returns null and the assertion fails.
		AndroidHost.runServices();
		assertEquals("result code of request " + requestId, Integer.valueOf(0), codes.get(requestId));
		return payloads.get(requestId);
	}

	private Bundle ok(int requestId) {
		Bundle payload = done(requestId);
		// A result code of 0 is not enough: the server can answer with code 0 and a Failure
		// status, as the unknown barcode case shows. The server's error_msg is the assertion
		// message, so a failed test shows why.
		assertEquals(payload.getString("error_msg"), "Success", payload.getString("response_status"));
		return payload;
	}

	/**
	 * Builds a Bundle from alternating key and value arguments. Integer, Byte and Boolean values
	 * get their typed putters, and any other value is cast to String, so another type throws
	 * ClassCastException. An odd argument count throws at pairs[i + 1]. The mode extras are passed
	 * as (byte) casts because a bare 12 would go through putInt instead of putByte.
	 */
	private static Bundle bundle(Object... pairs) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < pairs.length; i += 2) {
			Object value = pairs[i + 1];
			if (value instanceof Integer) {
				bundle.putInt((String) pairs[i], (Integer) value);
			} else if (value instanceof Byte) {
				bundle.putByte((String) pairs[i], (Byte) value);
			} else if (value instanceof Boolean) {
				bundle.putBoolean((String) pairs[i], (Boolean) value);
			} else {
				bundle.putString((String) pairs[i], (String) value);
			}
		}
		return bundle;
	}

	/** Column column of every row, in the given order. */
	private List<String> column(Uri uri, String selection, String order, int column) {
		// No projection is given, so column indexes follow the provider's full column order; for
		// example, index 13 of DealTable is where the deal titles are checked. A null cursor would
		// throw at moveToNext.
		Cursor cursor = context.getContentResolver().query(uri, null, selection, null, order);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(column));
		}
		cursor.close();
		return values;
	}

	@Test
	public void categoriesAndDeals() {
		// The category update fills the category_count and category_title preferences and sets
		// CategoryIndexes.nearbyIndex and storesIndex. Later requests in other tests pick
		// categories by these indexes.
		ok(manager.requestCategoryUpdate());
		assertEquals(6, prefs.getInt("category_count", 0));
		assertEquals("Dairy & Eggs", prefs.getString("category_title1", null));
		assertEquals(3, CategoryIndexes.nearbyIndex);
		assertEquals(4, CategoryIndexes.storesIndex);

		ok(manager.requestCategories(new Bundle()));
		assertTrue(prefs.getBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", false));
		// Column 1 of CategoryTable holds the ids, and the four stored rows are 3 through 6. The
		// last assertion maps id "4" back to its name through CategoryIndexes.
		assertEquals("[3, 4, 5, 6]", column(CategoryTable.CONTENT_URI, null, null, 1).toString());
		assertEquals("Produce", CategoryIndexes.getCategoryName(context, "4"));

		// The bundle id 1 requests the deals stored under DEAL_CATEGORY_ID '1'. Column 10 holds
		// the sale price, so deal 1001 stores "5.00" without a currency sign.
		ok(manager.requestDeals(bundle("com.renritec.foodcoupons.deals.bundleId", 1)));
		List<String> titles = column(DealTable.CONTENT_URI, "DEAL_CATEGORY_ID='1'", null, 13);
		assertTrue(titles.toString(), titles.contains("Acme Milk: 2 gallons for $5"));
		assertEquals("5.00", column(DealTable.CONTENT_URI, "DEAL_NEWS_ID='1001'", null, 10).get(0));
	}

	@Test
	public void productSearchHintsAndDeal() {
		// The first barcode lookup runs with only a zip code stored. The second stores latitude
		// and longitude first and uses a different download mode.
		prefs.edit().putString("user_entered_zip", "10001").commit();
		ok(manager.requestProductDetail(bundle("productdetailtype", "productdetailbarcode",
				"productdetailtext", "012345000010", "productdetaildownloadmode", (byte) 12)));
		assertEquals("[Acme Whole Milk 1 gal]", column(ProductDetailsTable.CONTENT_URI, "PRODUCT_TYPE='detail'", null, 3).toString());
		// Local offers are sorted by OFFERS_PRIORITY and then LO_QUALITY. Column 32 of the sorted
		// rows reads a, b, b.
		assertEquals("[a, b, b]", column(LocalOffersTable.CONTENT_URI, null, "OFFERS_PRIORITY,LO_QUALITY", 32).toString());

		prefs.edit().putString("lat", "37.7749").putString("lon", "-122.4194").commit();
		ok(manager.requestProductDetail(bundle("productdetailtype", "productdetailbarcode",
				"productdetailtext", "040111001060", "productdetaildownloadmode", (byte) 11)));
		assertEquals("[P105]", column(ProductDetailsTable.CONTENT_URI, "PRODUCT_TYPE='detail'", null, 11).toString());

		// done is used instead of ok because the unknown barcode returns result code 0 with a
		// Failure status. The error message is the resource string followed by the scanned code.
		Bundle unknown = done(manager.requestProductDetail(bundle("productdetailtype", "productdetailbarcode",
				"productdetailtext", "999999999993", "productdetaildownloadmode", (byte) 13)));
		assertEquals("Failure", unknown.getString("response_status"));
		assertEquals("500U", unknown.getString("error_code"));
		assertEquals(context.getString(R.string.response_barcode_error_msg) + "999999999993", unknown.getString("error_msg"));

		// The first page reports end "2" and stores 2 search rows. Resending the returned payload
		// with page "2" leaves 4 rows of type search, so a later page adds to the earlier rows
		// instead of replacing them.
		Bundle page1 = ok(manager.requestSearch(bundle("searchtext", "milk", "page", "1")));
		assertEquals("2", page1.getString("end"));
		assertEquals(2, column(ProductDetailsTable.CONTENT_URI, "PRODUCT_TYPE='search'", null, 3).size());
		// The returned payload is reused as the next request, with page and searchtext set on it
		// explicitly.
		page1.putString("page", "2");
		page1.putString("searchtext", "milk");
		assertEquals("2", ok(manager.requestSearch(page1)).getString("page"));
		assertEquals(4, column(ProductDetailsTable.CONTENT_URI, "PRODUCT_TYPE='search'", null, 3).size());

		ok(manager.requestHints(bundle("searchtext", "gre")));
		assertEquals("[Green Valley Organic Milk Half Gallon, Creamy Valley Greek Yogurt 32 oz]",
				column(HintTable.CONTENT_URI, "DATA_TYPE='SEARCH_HINT'", null, 1).toString());

		assertEquals("Acme Milk: 2 gallons for $5", ok(manager.requestDealDetail(bundle("deals_newsId", "1001"))).getString("title"));
		// An id the server does not know still finishes with code 0, carrying a Failure status and
		// the message "Deal not found".
		Bundle missing = done(manager.requestDealDetail(bundle("deals_newsId", "1")));
		assertEquals("Failure", missing.getString("response_status"));
		assertEquals("Deal not found", missing.getString("error_msg"));
	}

	@Test
	public void localOffersAndLocalDeals() {
		// The category update must come first because nearbyIndex, used below as the coupons
		// category, is set by it.
		ok(manager.requestCategoryUpdate());
		prefs.edit().putString("user_entered_zip", "10001").commit();
		ok(manager.requestLocalOffers(bundle("productdetaillocalofferid", "P100", "productdetaildownloadmode", (byte) 12)));
		// Acme Market has two stores carrying P100 within the default radius
		assertEquals("[Acme Market, Green Grocer, Harbor Foods]", column(LocalOffersTable.CONTENT_URI, "OFFERS_PRIORITY='z'", "LO_QUALITY", 31).toString());
		// Column 33 counts the stores per chain: the first listed chain has "2", matching the two
		// stores noted above.
		assertEquals("2", column(LocalOffersTable.CONTENT_URI, "LO_STORE_NAME='Acme Market'", null, 33).get(0));
		assertEquals("[s1, s2, s3, s5]", column(StoreLocationTable.CONTENT_URI, null, "_id", 1).toString());

		int coupons = CategoryIndexes.nearbyIndex;
		ok(manager.requestLocalDeals(bundle("com.renritec.foodcoupons.localdeals.bundleId", coupons, "localdealsdownloadmode", (byte) 12)));
		List<String> byZip = column(LocalDealsCategoryTable.CONTENT_URI, "LOCAL_DEALS_CATEGORY_ID='" + coupons + "'", "_id", 18);
		assertEquals(6, byZip.size());
		// Only the first and last of the six values in column 18 are compared, so this checks the
		// ends of an ascending order, not every step.
		assertTrue(byZip.toString(), Double.parseDouble(byZip.get(0)) <= Double.parseDouble(byZip.get(5)));
		// a store's coupons, asked for by the store's link (a page address with its own query)
		String link = column(LocalDealsCategoryTable.CONTENT_URI, "LOCAL_DEALS_STORE_NAME='Green Grocer'", null, 12).get(0);
		ok(manager.requestLocalDeals(bundle("com.renritec.foodcoupons.localdeals.bundleId", 5, "localdealsdownloadmode", (byte) 12,
				"localdealsdetaillink", link)));
		assertEquals("[20% off Organic Milk]", column(LocalDealsCategoryTable.CONTENT_URI, "LOCAL_DEALS_CATEGORY_ID='5'", null, 3).toString());

		prefs.edit().putString("lat", "37.7749").putString("lon", "-122.4194").commit();
		// With coordinates stored, the same category is requested again. Exactly four rows remain,
		// so this download replaces the six rows from the zip code request rather than adding to
		// them.
		ok(manager.requestLocalDeals(bundle("com.renritec.foodcoupons.localdeals.bundleId", coupons, "localdealsdownloadmode", (byte) 11)));
		assertEquals("[Acme Market, Bay Produce, Bay Produce, Sunset Foods]",
				column(LocalDealsCategoryTable.CONTENT_URI, "LOCAL_DEALS_CATEGORY_ID='" + coupons + "'", "_id", 2).toString());
	}

	@Test
	public void accountAlertsHistoryPreferences() {
		// Registration runs before any alert request. It stores a non-empty USER_SECRET_ID, the
		// app properties, and three coupon rules in CategoryIndexes.
		manager.startRequests();
		AndroidHost.runServices();
		assertFalse(prefs.getString("USER_SECRET_ID", "").isEmpty());
		assertTrue(prefs.getInt("app_property_count", 0) > 0);
		assertEquals("rules, also the individual one without ranges", 3, CategoryIndexes.couponRules.size());

		// Alerts are kept per user, whom the stand-in knows by the secretId header.
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 1, "alertworkerjsondata",
				"{\"Alert\":[{\"emailOn\":1,\"pushOn\":0,\"price\":3.5,\"alertType\":\"Product\",\"keyword\":\"milk\",\"localDealsOn\":1}]}")));
		// After the mode 5 request the alert table holds the server's alert. Its column 1 supplies
		// the alert_id that the mode 4 request sends with a new keyword and price.
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 5)));
		String alertId = column(ShoppingAlertListTable.CONTENT_URI, null, null, 1).get(0);
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 4, "alert_id", alertId, "keyword", "milk & eggs", "price", "$2.00")));
		// a delete with neither an alert id nor a deal id fails and deletes nothing
		int noId = manager.requestAlert(bundle("alertworkermode", (byte) 2));
		AndroidHost.runServices();
		assertEquals(Integer.valueOf(-1), codes.get(noId));
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 5)));
		assertEquals("[milk & eggs]", column(ShoppingAlertListTable.CONTENT_URI, null, null, 2).toString());
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 2, "alert_id", alertId)));
		assertEquals(0, column(ShoppingAlertListTable.CONTENT_URI, null, null, 1).size());

		ok(manager.requestHistory(bundle("historyworkermode", (byte) 4, "historyworkerjsondata",
				"{\"History\":{\"ProductHistory\":[{\"productId\":\"P100\",\"title\":\"Acme Whole Milk 1 gal\",\"price\":\"3.49\","
						+ "\"numOfSellers\":\"2\",\"scanCode\":\"012345000010\",\"creationDate\":\"2025-06-01\"}]}}")));
		// After one uploaded item, the first page returns nextPage "-1", and column 20 of the
		// history table holds the scanned code.
		Bundle page = ok(manager.requestHistory(bundle("historyworkermode", (byte) 1, "nextPage", "1", "next", false)));
		assertEquals("-1", page.getString("nextPage"));
		assertEquals("[012345000010]", column(HistoryContract.CONTENT_URI, null, null, 20).toString());
		String historyId = column(HistoryContract.CONTENT_URI, null, null, 1).get(0);
		// Column 1 of the history row supplies history_id for the mode 2 delete, which empties the
		// table.
		ok(manager.requestHistory(bundle("historyworkermode", (byte) 2, "history_id", historyId)));
		assertEquals(0, column(HistoryContract.CONTENT_URI, null, null, 1).size());
		ok(manager.requestHistory(bundle("historyworkermode", (byte) 3)));

		ok(manager.requestExpressPreferences(bundle("expresspreferencesworkermode", (byte) 1, "categories", "3,4",
				"vendors", "", "emailOn", "1", "pushOn", "0")));
		// The mode 2 read returns the categories saved by the mode 1 write, "3,4" in both.
		Bundle saved = ok(manager.requestExpressPreferences(bundle("expresspreferencesworkermode", (byte) 2)));
		assertEquals("3,4", saved.getString("categories"));

		ok(manager.requestJanrainAlerts(bundle("janrainworkermode", (byte) 1)));
		assertTrue(ok(manager.requestJanrainAlerts(bundle("janrainworkermode", (byte) 5))).getBoolean("alert_status"));
		ok(manager.requestEmailChange(bundle("change_email", "shopper@example.com")));
		// An email change with a value that is not an address finishes with code 0 but a Failure
		// status. For the feed error request, only that it finishes with code 0 and a payload is
		// checked.
		assertEquals("Failure", done(manager.requestEmailChange(bundle("change_email", "no address"))).getString("response_status"));
		assertNotNull(done(manager.requestFeedError(bundle("feed_error_data", "bad feed"))));
	}

	@Test
	public void destroyedServiceEndsItsThreads() throws ReflectiveOperationException {
		// Only create is run, with no start command. The private executor field is declared on
		// MultiThreadService, so it is looked up there and read from the WorkerService instance.
		// Renaming the field makes getDeclaredField throw NoSuchFieldException.
		ServiceController<WorkerService> service = Robolectric.buildService(WorkerService.class).create();
		Field executor = MultiThreadService.class.getDeclaredField("executor");
		executor.setAccessible(true);
		service.destroy();
		assertTrue(((ExecutorService) executor.get(service.get())).isShutdown());
	}

	@Test
	public void errors() throws Exception {
		// a reply that is not JSON (an image)
		prefs.edit().putString("category_link0", "img/deal.png").commit();
		// The category_link0 preference set just above points at an image path, so the deals
		// request for bundle id 0 gets a reply that does not parse as JSON.
		int notJson = manager.requestDeals(bundle("com.renritec.foodcoupons.deals.bundleId", 0));
		AndroidHost.runServices();
		assertEquals(Integer.valueOf(-1), codes.get(notJson));
		assertEquals(2, payloads.get(notJson).getInt(ERROR));

		// failed replies keep the stored alerts, history and filter rules
		manager.startRequests();
		AndroidHost.runServices();
		String rules = prefs.getString("FILTER_RULE_JSON_DATA", null);
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 1, "alertworkerjsondata", "{\"Alert\":[{\"keyword\":\"milk\",\"price\":3.5}]}")));
		ok(manager.requestAlert(bundle("alertworkermode", (byte) 5)));
		ok(manager.requestHistory(bundle("historyworkermode", (byte) 4, "historyworkerjsondata",
				"{\"History\":{\"ProductHistory\":[{\"productId\":\"P100\",\"title\":\"Acme Whole Milk 1 gal\"}]}}")));
		ok(manager.requestHistory(bundle("historyworkermode", (byte) 1, "nextPage", "1", "next", false)));
		// After the reset, the alert and history fetches come back as Failure. The one stored
		// alert row and the one history row are still there afterwards.
		backend.BackendServer.reset(); // the stand-in forgets this device: "Not registered"
		assertEquals("Failure", done(manager.requestAlert(bundle("alertworkermode", (byte) 5))).getString("response_status"));
		assertEquals(1, column(ShoppingAlertListTable.CONTENT_URI, null, null, 1).size());
		assertEquals("Failure", done(manager.requestHistory(bundle("historyworkermode", (byte) 1, "nextPage", "1", "next", false)))
				.getString("response_status"));
		assertEquals(1, column(HistoryContract.CONTENT_URI, null, null, 1).size());

		// With the backend stopped, the category update finishes with -1 and error kind 1.
		backend.BackendServer.stop();
		String dataDir = System.getProperty("backend.data");
		try {
			int offline = manager.requestCategoryUpdate();
			AndroidHost.runServices();
			assertEquals(Integer.valueOf(-1), codes.get(offline));
			assertEquals(1, payloads.get(offline).getInt(ERROR));

			// a stand-in whose data has no filter rules answers with an error reply
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataDir, "data.json")), "UTF-8"));
			data.remove("filterRules");
			Path copy = Files.createTempDirectory("backend");
			Files.write(copy.resolve("data.json"), data.toString().getBytes("UTF-8"));
			System.setProperty("backend.data", copy.toString());
			AndroidHost.startBackend();
			manager.startRequests();
			AndroidHost.runServices();
			assertEquals(rules, prefs.getString("FILTER_RULE_JSON_DATA", null));
		} finally {
			// Runs even when an assertion fails. It restores backend.data and restarts the backend
			// with the original data, so the backend is back on its original data before any later
			// test.
			backend.BackendServer.stop();
			System.setProperty("backend.data", dataDir);
			AndroidHost.startBackend();
		}
	}
}

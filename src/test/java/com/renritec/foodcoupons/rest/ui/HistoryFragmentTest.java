/*
 * Checks the History screen under Robolectric, using rows added locally through
 * HistoryManager.addHistory before HistoryActivity starts. Rows are read by building views from
 * the list adapter, so date headers, titles and the seller line are checked without drawing. Swipe
 * mode is entered with synthetic touch events, and deletion goes through the delete menu handler.
 * The signed-in test starts the backend, sets a new login id, and checks the one-time upload flag
 * and paging through the footer row.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.ui.phone.HistoryActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.util.HistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** History (More > History): list, open, swipe delete and the signed-in upload and paging. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The alert categories count as loaded, so opening History only loads the list.
		AppPreferences.getPreferences(context).edit().putBoolean("TIME_STAMP_CATEGORY_DOWNLOADED", true).commit();
	}

	/**
	 * Adds one local history row. The title may be null for QR rows, which then show the scanned
	 * text as their title.
	 */
	private void scan(String type, String code, String title, String date) {
		Bundle data = new Bundle();
		data.putString("HISTORY_TYPE", type);
		data.putString("SCAN_CODE", code);
		data.putString("HISTORY_TITLE", title);
		data.putString("CREATION_DATE", date);
		HistoryManager.addHistory(context, data);
	}

	private HistoryActivity openHistory() {
		return Robolectric.buildActivity(HistoryActivity.class).setup().get();
	}

	private static HistoryFragment fragment(HistoryActivity activity) {
		return (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Lets the list loader finish until the list shows rows rows (and footers footers). */
	private static ListView waitForList(HistoryActivity activity, int rows, int footers) {
		// The row count is taken from the fragment's own adapter, which excludes footers.
		// row(list, i) uses the ListView's adapter, which includes them, so the footer is read at
		// position rows.
		ListView list = fragment(activity).getListView();
		AndroidHost.waitFor(() -> list.getAdapter() != null && fragment(activity).getListAdapter().getCount() == rows
				&& list.getFooterViewsCount() == footers);
		return list;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void deleteMenu(HistoryActivity activity) {
		// Calls the fragment's handler with an ActionMenuItem carrying R.id.menu_delete_item, the
		// same path a menu tap takes.
		fragment(activity).onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.menu_delete_item, 0, 0, "Delete"));
	}

	private static String lastDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void listsNewestFirstUnderDatesAndOpensRows() throws Exception {
		scan("ProductHistory", "012345000010", "Acme Whole Milk 1 gal", "2025-06-01");
		scan("ProductHistory", "012345000027", "Acme Reduced Fat 2% Milk 1 gal", "2025-06-02");
		scan("QRCodeHistory", "www.dealhub.example/qr", null, "2025-06-02");
		HistoryActivity activity = openHistory();
		// Rows come newest first. Both rows of the later day sit under one header, whose second
		// row hides the date (GONE), and the older product gets its own header.
		ListView list = waitForList(activity, 3, 0);

		View first = row(list, 0);
		assertEquals("Monday, June 2", text(first, R.id.TextView_history_date));
		assertEquals("Acme Reduced Fat 2% Milk 1 gal", text(first, R.id.TextView_deals_title));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.TextView_history_date).getVisibility());
		assertEquals("www.dealhub.example/qr", text(row(list, 1), R.id.TextView_deals_title));
		assertEquals("Sunday, June 1", text(row(list, 2), R.id.TextView_history_date));

		list.performItemClick(first, 0, 0);
		Intent product = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("012345000027", product.getStringExtra("productdetailtext"));

		list.performItemClick(row(list, 1), 1, 0);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.dealhub.example/qr", link.getDataString());
	}

	@Test
	public void aReusedRowShowsNoSellerOfTheDealBefore() throws Exception {
		scan("ProductHistory", "012345000010", "Acme Whole Milk 1 gal", "2025-06-01");
		Bundle deal = new Bundle();
		deal.putString("HISTORY_TYPE", "NewsHistory");
		deal.putString("HISTORY_TITLE", "Acme Milk: 2 gallons for $5");
		deal.putString("VENDOR", "Acme Market");
		deal.putString("CREATION_DATE", "2025-06-02");
		HistoryManager.addHistory(context, deal);
		ListView list = waitForList(openHistory(), 2, 0);

		View row = row(list, 0);
		assertEquals("from Acme Market", text(row, R.id.TextView_publish_by));
		// Passing the previous row as convertView reuses it. The seller line must be cleared to ""
		// for the product row, or the deal's seller would stay.
		row = list.getAdapter().getView(1, row, list);
		assertEquals("Acme Whole Milk 1 gal", text(row, R.id.TextView_deals_title));
		assertEquals("", text(row, R.id.TextView_publish_by));
	}

	@Test
	public void swipeSelectsRowsAndDeletesThem() throws Exception {
		scan("ProductHistory", "012345000010", "Acme Whole Milk 1 gal", "2025-06-01");
		scan("ProductHistory", "012345000027", "Acme Reduced Fat 2% Milk 1 gal", "2025-06-02");
		scan("QRCodeHistory", "www.dealhub.example/qr", null, "2025-06-02");
		HistoryActivity activity = openHistory();
		ListView list = waitForList(activity, 3, 0);

		// Before swipe mode, the delete menu asks for confirmation, and that dialog is dismissed
		// unanswered.
		deleteMenu(activity);
		assertEquals(context.getString(R.string.dialog_msg_shopping_alert_list_delete_confirmation), lastDialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A quick fling to the left over the list.
		long t = 1000;
		// Down at x 300, move to 200, up at 100 within 20 ms, with y drifting only 4 px. This is a
		// fast, mostly horizontal move to the left, which turns on swipe mode and shows the row
		// checkboxes.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 102, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 104, 0));
		assertTrue(fragment(activity).isSwipeActive());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checkBox_row_delete).getVisibility());

		// In swipe mode with nothing checked, delete only asks the user to select an item.
		deleteMenu(activity);
		assertEquals(context.getString(R.string.please_select_item_to_delete), lastDialogMessage());

		// Checking row 0 and tapping row 2 select both, and the tap starts no activity. The delete
		// then leaves only the middle QR row.
		row(list, 0).findViewById(R.id.checkBox_row_delete).performClick();
		// a tap on the row selects it too, and opens nothing
		list.performItemClick(row(list, 2), 2, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		deleteMenu(activity);
		list = waitForList(activity, 1, 0);
		assertEquals("www.dealhub.example/qr", text(row(list, 0), R.id.TextView_deals_title));
	}

	@Test
	public void signedInUploadsOnceThenPagesFromServer() throws Exception {
		AndroidHost.startBackend();
		// A new user at the stand-in, so its history starts empty.
		AppPreferences.getPreferences(context).edit().putString("JANRAIN_LOGIN_ID", "U-history-" + System.nanoTime())
				.putBoolean("JANRAIN_IS_EXISTING_USER", true).commit();
		// Six local QR rows on consecutive days. After the upload, the first server page shows
		// five of them, newest first, plus a footer row.
		for (int day = 1; day <= 6; day++) {
			scan("QRCodeHistory", "www.dealhub.example/qr" + day, null, "2025-06-0" + day);
		}
		HistoryActivity activity = openHistory();
		AndroidHost.runServices();
		ListView list = waitForList(activity, 5, 1);
		assertTrue(AppPreferences.getPreferences(context).getBoolean("SEND_ALL_HISTORY_ONCE", false));
		assertEquals("www.dealhub.example/qr6", text(row(list, 0), R.id.TextView_deals_title));

		// Position 5 is the footer, because the ListView's adapter counts it. Tapping it loads the
		// next page, giving six rows, no footer, and the oldest row last.
		View footer = row(list, 5);
		assertEquals(context.getString(R.string.label_see_more_results), text(footer, R.id.TextView_list_header_title));
		footer.findViewById(R.id.TextView_list_header_title).performClick();
		AndroidHost.runServices();
		list = waitForList(activity, 6, 0);
		assertEquals("www.dealhub.example/qr1", text(row(list, 5), R.id.TextView_deals_title));
	}
}

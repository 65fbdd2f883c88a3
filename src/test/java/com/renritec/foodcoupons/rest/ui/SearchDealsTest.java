/*
 * Tests the search screen and the search tab against the backend started by AndroidHost. The
 * activity field holds whichever screen a test opens, so the helpers find views in that screen.
 * search types text, sends the keyboard's search action, runs services and waits for results. The
 * tests cover typing hints, paging with the more button, row reuse, an empty search, tapping a
 * result, a barcode handed over from the scanner and the back key.
 */
package com.renritec.foodcoupons.rest.ui;

import static com.renritec.foodcoupons.rest.ui.DealsTest.text;
import static com.renritec.foodcoupons.rest.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.SearchDealsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Search tab and its results, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchDealsTest {

	/**
	 * Set by openSearch or by the test itself; list() and search() read views from it.
	 */
	private Activity activity;

	/**
	 * The backend must run before the screen's first request.
	 */
	@Before
	public void setUp() {
		AndroidHost.startBackend();
	}

	private SearchDealsActivity openSearch() {
		SearchDealsActivity search = Robolectric.buildActivity(SearchDealsActivity.class).setup().get();
		activity = search;
		return search;
	}

	private ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Types text and presses the keyboard's search key, then waits for the results. */
	private void search(String text) throws InterruptedException {
		// onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key, which is what
		// starts a search.
		EditText box = (EditText) activity.findViewById(R.id.editText_search_text);
		box.setText(text);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AndroidHost.runServices();
		// Results arrive asynchronously, so the test polls until the list is not empty.
		waitFor(() -> list(R.id.listView_search_results).getCount() > 0);
	}

	@Test
	public void typedTextShowsHints() throws InterruptedException {
		openSearch();
		((EditText) activity.findViewById(R.id.editText_search_text)).setText("mil");
		// Setting text alone, without the search key, requests hints; runServices lets that
		// request finish.
		AndroidHost.runServices();
		ListView hints = list(R.id.listView_search_hints);
		waitFor(() -> hints.getCount() > 0);
		String hint = text(hints.getAdapter().getView(0, null, hints), R.id.TextView_hint_title);
		// The hint text is passed as the message, so a failure shows what was offered.
		assertTrue(hint, hint.contains("Milk"));

		// a hint tap searches it
		hints.performItemClick(null, 0, 0);
		// A hint tap starts a search, which runs like any other request.
		AndroidHost.runServices();
		waitFor(() -> list(R.id.listView_search_results).getCount() > 0);
		// After a hint is used, the hint list is hidden so the results show.
		assertEquals(View.GONE, hints.getVisibility());
	}

	@Test
	public void searchListsResultsAPageAtATime() throws InterruptedException {
		openSearch();
		// The query "milk" returns two rows on the first page.
		search("milk");
		ListView results = list(R.id.listView_search_results);
		assertEquals(2, results.getCount());
		View row = results.getAdapter().getView(0, null, results);
		assertEquals("Acme Whole Milk 1 gal", text(row, R.id.TextView_deals_title));
		assertTrue(text(row, R.id.TextView_deal_price).startsWith("$"));
		// A product with sellers shows their count in its row.
		assertEquals("from 2 sellers", text(row, R.id.TextView_sellers_info));

		View more = activity.findViewById(R.id.button_more_results);
		// Each tap loads one more page: 2 rows, then 4, then 5.
		more.performClick();
		AndroidHost.runServices();
		waitFor(() -> results.getCount() == 4);
		more.performClick();
		AndroidHost.runServices();
		waitFor(() -> results.getCount() == 5);
		// The third page holds one row, so the button hides when no more results remain.
		assertEquals(View.GONE, more.getVisibility());

		// a reused row shows no seller count for a product without sellers
		search("juice");
		waitFor(() -> results.getCount() == 1);
		// The first row's view is passed back as convertView, so text from the milk row must be
		// cleared for a product without sellers.
		row = results.getAdapter().getView(0, row, results);
		assertEquals("Sunny Orange Juice 52 oz", text(row, R.id.TextView_deals_title));
		assertEquals("", text(row, R.id.TextView_sellers_info));

		EditText box = (EditText) activity.findViewById(R.id.editText_search_text);
		box.setText("no such thing");
		// Here the search action is sent directly instead of through search(), since search()
		// would wait for results that never come.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AndroidHost.runServices();
		// A search with no results shows a dialog with this message.
		assertEquals(activity.getString(R.string.dialog_msg_no_search_result),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resultTapOpensTheProduct() throws InterruptedException {
		openSearch();
		search("milk");
		ListView results = list(R.id.listView_search_results);
		// Position 1 is the second result, whose id P101 is sent to the detail screen.
		results.performItemClick(null, 1, 1);

		Intent product = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("P101", product.getStringExtra("productdetailtext"));
		// The detail screen gets the type productdetailsearch, telling it the text is a product id
		// and not a UPC.
		assertEquals("productdetailsearch", product.getStringExtra("productdetailtype"));
	}

	@Test
	public void unknownScannedCodeIsSearched() throws InterruptedException {
		// The scanner reaches search through an implicit intent with this MIME type, plus the
		// scanned code and a flag saying it came from scanning.
		Intent scan = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.item/vnd.foodcoupons.searchdealsactivity")
				.putExtra("IS_FROM_SCAN_SCREEN", true).putExtra("SEARCH_SCREEN_BARCODE_VAL", "040111001060");
		// Resolving through the package manager checks that the manifest maps this MIME type to an
		// activity, then names that activity explicitly.
		scan.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(scan, 0).activityInfo.name);
		activity = Robolectric.buildActivity(SearchDealsActivity.class, scan).setup().get();
		AndroidHost.runServices();
		ListView results = list(R.id.listView_search_results);
		waitFor(() -> results.getCount() == 1);
		// The scanned code is put in the search box and searched at once.
		assertEquals("040111001060", ((EditText) activity.findViewById(R.id.editText_search_text)).getText().toString());
		// Column 3 of the result row is compared with the expected product title.
		assertEquals("Country Large Eggs 12 ct", ((Cursor) results.getAdapter().getItem(0)).getString(3));
	}

	@Test
	public void backGoesFromTheResultsToTheSearchBox() throws InterruptedException {
		// Inside the tab screen, back first leaves the results, and only a second back finishes
		// the screen.
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		activity = home;
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		search("milk");
		SearchDealsFragment fragment = (SearchDealsFragment) home.getSupportFragmentManager()
				.findFragmentByTag(home.getString(R.string.label_tab_search));
		// With results shown, the fragment reports it can go back.
		assertTrue(fragment.canGoBack());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// onKeyDown returns true because the fragment takes this back press and shows the search
		// box again.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(fragment.canGoBack());
		assertEquals(View.GONE, home.findViewById(R.id.linearLayout_search_results).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.editText_search_text).getVisibility());

		// With no results left, the key goes through dispatchKeyEvent as a down then up pair, and
		// the activity finishes.
		home.dispatchKeyEvent(back);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}
}

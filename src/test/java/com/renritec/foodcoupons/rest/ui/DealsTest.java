/*
 * Exercises the Deals tab of HomeTabActivity and DealsDetailActivity under Robolectric. The detail
 * screen is opened from a list tap, from hand-built intents, or from a view link, and its share,
 * compare price and report actions are checked. Tests start the real screens, run the queued
 * request services with AndroidHost.runServices, and poll with AndroidHost.waitFor until rows,
 * titles or images appear, because loading finishes after setup returns. Navigation is checked on
 * the intents that the shadows record, which are built into activities only where their screens
 * are checked further. The last test calls onRequestFinished directly to check the error dialogs.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.CategoryIndexes;
import com.renritec.foodcoupons.rest.ui.phone.DealsDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.SearchDealsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The Deals tab, the deal detail and sharing a deal, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	private Context context;

	@Before
	public void setUp() {
		AndroidHost.startBackend();
		context = RuntimeEnvironment.getApplication();
		// Clears the static flag, which the static field would otherwise carry over from an
		// earlier test in the same process.
		CategoryIndexes.categoriesLoaded = false;
	}


	static String text(View parent, int id) {
		// Throws ClassCastException if the view with that id is not a TextView, or
		// NullPointerException if the parent has no view with that id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The Deals tab once the first deals show. */
	private DealsFragment openDealsTab(HomeTabActivity home) throws InterruptedException {
		// The fragment is found by its tab label tag. Deals arrive after setup, so the services
		// are run and the list is polled until it has a row.
		DealsFragment fragment = (DealsFragment) home.getSupportFragmentManager()
				.findFragmentByTag(context.getString(R.string.label_tab_deals));
		AndroidHost.runServices();
		AndroidHost.waitFor(() -> deals(fragment).getCount() > 0);
		return fragment;
	}

	private static ListView deals(DealsFragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.listView_deals);
	}

	/** Taps the category button and waits for its deals. */
	private static void showCategory(DealsFragment fragment, int index) throws InterruptedException {
		categoryButton(fragment, index).performClick();
		AndroidHost.runServices();
		// Waits until column 1 of the first row equals the button index as a string; for example,
		// index 1 waits for "1". This relies on a button's position in the panel matching the
		// category id of its deals.
		AndroidHost.waitFor(() -> ("" + index).equals(((Cursor) deals(fragment).getAdapter().getItem(0)).getString(1)));
	}

	private static View categoryButton(DealsFragment fragment, int index) {
		// Buttons are the panel's children in order, so index 0 is the first button, labelled Top
		// Deals in the first test.
		return ((LinearLayout) fragment.getView().findViewById(R.id.Layout_category_panel_container)).getChildAt(index);
	}

	private DealsDetailActivity openDeal(String newsId, String title, String shortTitle, String price, String originalPrice,
			String shipping, String partNumber) {
		// Builds the extras that the detail screen reads when opened from the list. The category
		// name and ids are the same fixed values for every deal, and the buy URL ends with the
		// news id.
		Intent intent = new Intent(context, DealsDetailActivity.class).putExtra("deal_news_id", newsId)
				.putExtra("deal_title", title).putExtra("deal_short_title", shortTitle).putExtra("deal_sale_price", price)
				.putExtra("deal_original_price", originalPrice).putExtra("deal_shipping_info", shipping)
				.putExtra("deal_manu_part_number", partNumber).putExtra("deal_category_name", "Dairy & Eggs")
				.putExtra("deal_buy_url", "https://www.dealhub.example/deal/" + newsId)
				.putExtra("deal_item_category_id", "3").putExtra("deal_item_sub_category_id", "301");
		// setup takes the activity through create, start and resume, so the detail fragment's view
		// exists when this returns.
		return Robolectric.buildActivity(DealsDetailActivity.class, intent).setup().get();
	}

	private static DealsDetailFragment fragment(DealsDetailActivity activity) {
		// The detail fragment is added to android.R.id.content, so it is found by that id rather
		// than by a tag.
		return (DealsDetailFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void dealsListShowsCategoriesAndTheirDeals() throws InterruptedException {
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		DealsFragment fragment = openDealsTab(home);

		assertEquals("Top Deals", ((TextView) categoryButton(fragment, 0)).getText().toString());
		// A null convertView makes the adapter build a new row, so no earlier row's values can
		// show through.
		View row = deals(fragment).getAdapter().getView(0, null, deals(fragment));
		assertEquals("Acme Milk: 2 gallons for $5", text(row, R.id.TextView_deals_title));
		assertEquals("$5.00", text(row, R.id.TextView_deal_price));
		assertEquals("Acme Market", text(row, R.id.TextView_publish_by));
		// The list price field shows a percentage, not a price. With the 5.00 sale and 6.98
		// original prices used for this deal further down, 1 - 5.00/6.98 ≈ 0.28.
		assertEquals("28% off", text(row, R.id.TextView_list_price));
		assertEquals(View.VISIBLE, row.findViewById(R.id.TextView_list_price).getVisibility());
		ImageView image = (ImageView) row.findViewById(R.id.ImageView_deals_logo);
		// The wait ends only on a decoded bitmap wider than one pixel, so a 1-pixel drawable does
		// not count as a loaded logo.
		AndroidHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 1);

		// Dairy & Eggs
		showCategory(fragment, 1);
		assertEquals(3, deals(fragment).getCount());
		assertEquals("Country Large Eggs $1.99 a dozen",
				((Cursor) deals(fragment).getAdapter().getItem(1)).getString(13));

		// Nearby goes to the Local coupons tab
		categoryButton(fragment, CategoryIndexes.nearbyIndex).performClick();
		assertEquals(3, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(CategoryIndexes.nearbyIndex, ((LocalDealsFragment) home.getSupportFragmentManager()
				.findFragmentByTag(context.getString(R.string.label_tab_local_coupons))).category_Index);
	}

	@Test
	public void offlineShowsTheNetworkDialog() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, HomeTabActivity shows the alert with the network title during
		// setup, before any request starts.
		shadowOf(manager).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomeTabActivity.class).setup();
		assertEquals(context.getString(R.string.network_not_available_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void dealTapOpensItsDetail() throws InterruptedException {
		HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
		DealsFragment fragment = openDealsTab(home);
		showCategory(fragment, 1);
		// The id argument 2 matches position 2, the third deal of the category. The recorded
		// intent is then used to build the detail activity, so its extras come from the list row.
		deals(fragment).performItemClick(null, 2, 2);

		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(DealsDetailActivity.class.getName(), open.getComponent().getClassName());
		DealsDetailActivity detail = Robolectric.buildActivity(DealsDetailActivity.class, open).setup().get();
		View screen = fragment(detail).getView();
		assertEquals("Creamy Valley Greek Yogurt 25% off", text(screen, R.id.textView_product_title));
		assertEquals("4.49", text(screen, R.id.textView_product_price));
		assertEquals("25% off", text(screen, R.id.TextView_list_price));
		assertEquals("Shipping: $4.99", text(screen, R.id.textView_shipping_charge));
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.webView_deals_detail_body)).getLastLoadDataWithBaseURL().data
				.contains("Plain Greek yogurt"));
		ImageView image = (ImageView) screen.findViewById(R.id.imageView_product_image);
		AndroidHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 1);

		screen.findViewById(R.id.button_shop_now).performClick();
		Intent browser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Shop now opens ACTION_VIEW with the deal_buy_url extra that the list put into the
		// intent.
		assertEquals(open.getStringExtra("deal_buy_url"), browser.getDataString());
	}

	@Test
	public void comparePriceOpensTheProductOrTheResults() throws InterruptedException {
		// one match: the product
		DealsDetailActivity eggs = openDeal("1002", "Country Large Eggs $1.99 a dozen", "Eggs $1.99", "1.99", "2.79", "$0", "CE-12");
		fragment(eggs).getView().findViewById(R.id.button_compare_price).performClick();
		// Compare price sends a request, so the services must run before the next activity is
		// started. With one matching product, it opens ProductDetailActivity by product id with
		// type productdetailsearch.
		AndroidHost.runServices();
		Intent product = shadowOf(eggs).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("P105", product.getStringExtra("productdetailtext"));
		assertEquals("productdetailsearch", product.getStringExtra("productdetailtype"));

		// several matches: the results, titled with the deal
		DealsDetailActivity milk = openDeal("1001", "Acme Milk: 2 gallons for $5", "Acme Milk 2 for $5", "5.00", "6.98", "$0", "AC-MILK");
		fragment(milk).getView().findViewById(R.id.button_compare_price).performClick();
		AndroidHost.runServices();
		Intent results = shadowOf(milk).getNextStartedActivity();
		assertEquals(SearchDealsActivity.class.getName(), results.getComponent().getClassName());
		SearchDealsActivity search = Robolectric.buildActivity(SearchDealsActivity.class, results).setup().get();
		// With several matches, the results screen takes the deal's short title as its action bar
		// title and waits for its two results.
		assertEquals("Acme Milk 2 for $5", search.getSupportActionBar().getTitle().toString());
		ListView list = (ListView) search.findViewById(R.id.listView_search_results);
		AndroidHost.waitFor(() -> list.getCount() == 2);
		assertEquals(View.VISIBLE, search.findViewById(R.id.linearLayout_search_results).getVisibility());
	}

	@Test
	public void shareSendsTheDealLinkBySmsOrEmail() throws InterruptedException {
		DealsDetailActivity detail = openDeal("1003", "Creamy Valley Greek Yogurt 25% off", "Greek Yogurt 25% off", "4.49", "5.99",
				"$4.99", "CV-GY-32");
		DealsDetailFragment fragment = fragment(detail);
		// The same link is expected as the SMS body, inside the email text, and as the report's
		// text.
		String link = "https://www.coupon-site.example?post_type=deals&p=1003";

		// The share dialog is opened by passing the handler an ActionMenuItem with the id
		// R.id.menu_share.
		fragment.onOptionsItemSelected(new ActionMenuItem(detail, 0, R.id.menu_share, 0, 0, "share"));
		ShadowDialog.getLatestDialog().findViewById(R.id.share_text_button).performClick();
		// The SMS intent is started later, so the test polls for it. The email intent is checked
		// right away, wrapped as EXTRA_INTENT of the intent that was started.
		AndroidHost.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(link, sms.getStringExtra("sms_body"));

		fragment.onOptionsItemSelected(new ActionMenuItem(detail, 0, R.id.menu_share, 0, 0, "share"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.share_email_button).performClick();
		Intent email = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the deal's short title followed by " Deal". The dialog is dismissed once
		// email is chosen.
		assertEquals("Greek Yogurt 25% off Deal", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link));
		assertFalse(dialog.isShowing());

		fragment.getView().findViewById(R.id.textView_report_error).performClick();
		Intent report = shadowOf(detail).getNextStartedActivity();
		assertEquals("mailto:" + context.getString(R.string.feedback_email_address), report.getDataString());
		assertEquals(link, report.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dealLinkOpensThatDeal() throws InterruptedException {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://coupon-site.example/deals/1005"));
		// The view link resolves to DealsDetailActivity through the manifest. setClassName then
		// makes the intent explicit for buildActivity, and the deal is loaded from the server by
		// the id in the link's path.
		assertEquals(DealsDetailActivity.class.getName(),
				context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		link.setClassName(context, DealsDetailActivity.class.getName());
		DealsDetailActivity detail = Robolectric.buildActivity(DealsDetailActivity.class, link).setup().get();
		AndroidHost.runServices();
		View screen = fragment(detail).getView();
		AndroidHost.waitFor(() -> text(screen, R.id.textView_product_title).length() > 0);
		assertEquals("Sunny Orange Juice buy one get one free", text(screen, R.id.textView_product_title));
		assertEquals("3.99", text(screen, R.id.textView_product_price));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_product_price).getVisibility());

		// Back finishes the detail screen that was opened from a link.
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void anExpressAlertOutlivesARotationAndFailuresWithoutAMessageShowTheGenericOne() {
		Intent intent = new Intent(context, DealsDetailActivity.class).putExtra("deal_news_id", "1003")
				.putExtra("deal_title", "Creamy Valley Greek Yogurt 25% off").putExtra("deal_express_preference_val", "true");
		// The express preference extra "true" makes the button offer to remove the alert. recreate
		// checks that this label survives rebuilding the activity.
		ActivityController<DealsDetailActivity> controller = Robolectric.buildActivity(DealsDetailActivity.class, intent).setup();
		controller.recreate();
		DealsDetailFragment fragment = fragment(controller.get());
		assertEquals(context.getString(R.string.label_remove_shopping_alert), text(fragment.getView(), R.id.button_add_shopping_alert));

		// a deal detail request that failed with no result, then one the server answered with a bare Failure
		DealsDetailFragment.requestType = 5;
		fragment.requestId = 41;
		fragment.onRequestFinished(41, -1, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.toast_response_error), shadowOf(failed).getMessage().toString());
		Bundle failure = new Bundle();
		failure.putString("response_status", "Failure");
		fragment.requestId = 42;
		// Code 0 with a Failure status and no error_msg also shows the generic message.
		// assertNotSame proves that a new dialog was shown rather than the first one still being
		// read.
		fragment.onRequestFinished(42, 0, failure);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(failed, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(context.getString(R.string.toast_response_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

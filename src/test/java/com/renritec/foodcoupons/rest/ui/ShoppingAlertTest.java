/*
 * Tests creating, listing and deleting shopping alerts through the alert form and list screens.
 * Each test runs as a new user at the backend and loads the alert categories once before any form
 * opens. openForm builds the form from the same extras a caller sends, and save taps save, runs
 * services and expects the form to finish. The list tests then open the alert list, wait for its
 * row count and read each row.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.data.requestmanager.RequestManager;
import com.renritec.foodcoupons.rest.ui.phone.CreateAlertActivity;
import com.renritec.foodcoupons.rest.ui.phone.ShoppingAlertListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Shopping alerts: create (from More and from a product), list and delete, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingAlertTest {
	/**
	 * Prefix shared by the form's intent extra keys.
	 */
	private static final String EXTRA = "com.renritec.foodcoupons.rest.ui.";

	private Context context;

	/**
	 * The backend starts after the context is set and before the login id is used for requests.
	 */
	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AndroidHost.startBackend();
		// A new user at the stand-in, so it has no alerts yet.
		AppPreferences.getPreferences(context).edit().putString("JANRAIN_LOGIN_ID", "U-alerts-" + System.nanoTime()).commit();
		// The alert categories, as the More screen loads them.
		RequestManager.getInstance(context).requestCategories(new Bundle());
		// Runs the category request now so the category picker has four rows when a form opens it.
		AndroidHost.runServices();
	}

	private static ListView waitForRows(Activity activity, int listId, int rows) {
		ListView list = (ListView) activity.findViewById(listId);
		// The adapter may still be null when the screen opens, so the wait checks it before
		// reading its count.
		AndroidHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private CreateAlertActivity openForm(String type, String keyword, String price) {
		Intent intent = new Intent(context, CreateAlertActivity.class);
		intent.putExtra(EXTRA + "alerttype", type);
		intent.putExtra(EXTRA + "keyword", keyword);
		intent.putExtra(EXTRA + "targetprice", price);
		// The part number and UPC are set to empty strings, so every extra the form reads is
		// present.
		intent.putExtra(EXTRA + "manupartnum", "");
		intent.putExtra(EXTRA + "upc", "");
		return Robolectric.buildActivity(CreateAlertActivity.class, intent).setup().get();
	}

	private void save(CreateAlertActivity form) {
		form.findViewById(R.id.button_alert_save).performClick();
		AndroidHost.runServices();
		// The latest toast is the failure message, so a failed save shows why the form stayed
		// open.
		assertTrue(ShadowToast.getTextOfLatestToast(), form.isFinishing());
	}

	@Test
	public void createsAlertsFromMoreAndFromProduct() throws Exception {
		// A keyword alert from More starts with no keyword and no price.
		CreateAlertActivity form = openForm("Keyword", "", "");
		((EditText) form.findViewById(R.id.editText_alert_keyword)).setText("eggs");
		form.findViewById(R.id.button_alert_save).performClick();
		// Saving without a price shows a toast and keeps the form open.
		assertEquals(context.getString(R.string.alert_enter_price), ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.editText_alert_price)).setText("1.99");

		// The category comes from the category list, which returns result 24.
		form.findViewById(R.id.textView_alert_category).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		// The picker is another CreateAlertActivity, built from the intent the category field
		// started.
		CreateAlertActivity picker = Robolectric.buildActivity(CreateAlertActivity.class, pick.intent).setup().get();
		ListView categories = waitForRows(picker, android.R.id.list, 4);
		assertEquals("Produce", text(categories.getAdapter().getView(1, null, categories), R.id.textView_category_name));
		// performItemClick with position 1 picks the second category, Produce.
		categories.performItemClick(null, 1, 1);
		assertEquals(24, shadowOf(picker).getResultCode());
		// The picker's result code and intent are handed back to the form by hand, since
		// Robolectric does not deliver results between activities.
		shadowOf(form).receiveResult(pick.intent, 24, shadowOf(picker).getResultIntent());
		assertEquals("Produce", text(form.getWindow().getDecorView(), R.id.textView_alert_category));
		save(form);

		// A product alert comes with its keyword and a price that already holds a dollar sign.
		save(openForm("Product", "Acme Whole Milk 1 gal", "$3.29"));

		ShoppingAlertListActivity alerts = Robolectric.buildActivity(ShoppingAlertListActivity.class).setup().get();
		AndroidHost.runServices();
		// Both alerts are listed, the keyword alert first.
		ListView list = waitForRows(alerts, R.id.listView_shopping_alerts, 2);
		View eggs = list.getAdapter().getView(0, null, list);
		assertEquals("eggs", text(eggs, R.id.textView_alert_keyword));
		assertEquals("Produce", text(eggs, R.id.textView_alert_category));
		// The price entered as 1.99 shows in the list as $1.99 in the target price text.
		assertEquals(context.getString(R.string.alert_target_price, "$1.99"), text(eggs, R.id.textView_alert_price));
		assertEquals("Acme Whole Milk 1 gal", text(list.getAdapter().getView(1, null, list), R.id.textView_alert_keyword));
	}

	/**
	 * Deleting an alert removes it at the backend, not only from the list on screen.
	 */
	@Test
	public void deletesAnAlertAtTheServer() throws Exception {
		save(openForm("Keyword", "eggs", "1.99"));
		save(openForm("Keyword", "bread", "2.49"));

		ShoppingAlertListActivity alerts = Robolectric.buildActivity(ShoppingAlertListActivity.class).setup().get();
		AndroidHost.runServices();
		ListView list = waitForRows(alerts, R.id.listView_shopping_alerts, 2);
		// The delete button sits inside the first row; its click sends the delete request.
		list.getAdapter().getView(0, null, list).findViewById(R.id.button_alert_delete).performClick();
		AndroidHost.runServices();
		// Waits for the list on screen to drop to one row once the delete finishes.
		waitForRows(alerts, R.id.listView_shopping_alerts, 1);

		// A fresh list comes from the stand-in again.
		alerts = Robolectric.buildActivity(ShoppingAlertListActivity.class).setup().get();
		// A fresh list loads from the backend again, so one row here shows the delete reached the
		// backend.
		AndroidHost.runServices();
		list = waitForRows(alerts, R.id.listView_shopping_alerts, 1);
		// The eggs alert was deleted, so the remaining row is bread.
		assertEquals("bread", text(list.getAdapter().getView(0, null, list), R.id.textView_alert_keyword));
	}
}

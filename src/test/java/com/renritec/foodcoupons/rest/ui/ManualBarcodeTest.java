/*
 * Opens the manual UPC entry screen the way other screens reach it: an ACTION_VIEW intent with the
 * screen's MIME type, resolved through the manifest. It then types a code and presses search on
 * the keyboard. A valid code starts the product detail screen with the code and its type as
 * extras. An invalid code shows an alert whose title names the kind of error.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.ui.phone.ManualBarcodeActivity;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Typing a UPC on the manual entry screen, reached from the scanner by its MIME type. */
@RunWith(RobolectricTestRunner.class)
public class ManualBarcodeTest {

	private ManualBarcodeActivity typeUpc(String upc) {
		Intent open = new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.item/vnd.foodcoupons.manualbarcodeactivity");
		String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.name;
		// Resolving by type checks that the manifest filter still maps this MIME type to
		// ManualBarcodeActivity.
		assertEquals(ManualBarcodeActivity.class.getName(), target);
		ManualBarcodeActivity activity = Robolectric.buildActivity(ManualBarcodeActivity.class, open).setup().get();
		EditText field = (EditText) activity.findViewById(R.id.editText_search_text);
		field.setText(upc);
		// Sending IME_ACTION_SEARCH acts as the keyboard's search key, which is what submits the
		// code.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return activity;
	}

	@Test
	public void validUpcOpensTheProduct() {
		// 012345000010 passes the UPC-A check: odd positions sum to 0+2+4+0+0+1=7, times 3 is 21,
		// plus the even positions 1+3+5+0+0=9 gives 30, so the check digit is 0, matching the last
		// digit.
		ManualBarcodeActivity activity = typeUpc("012345000010");

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("012345000010", next.getStringExtra("productdetailtext"));
		assertEquals("productdetailbarcode", next.getStringExtra("productdetailtype"));
	}

	@Test
	public void wrongCheckDigitOrLengthShowsTheError() {
		// The same digits with a check digit of 1 instead of 0, so only the check fails.
		ManualBarcodeActivity activity = typeUpc("012345000011");
		assertEquals(activity.getString(R.string.invalid_upc_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Five digits fail on length, which has its own title.
		activity = typeUpc("12345");
		assertEquals(activity.getString(R.string.invalid_barcode_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No screen is started for the short code.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}

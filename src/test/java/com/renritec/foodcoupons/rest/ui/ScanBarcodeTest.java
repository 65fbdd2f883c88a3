/*
 * Tests the scan fragment by handing its preview callback generated camera frames, without a real
 * camera. Setup registers a back camera, gives MediaPlayer media info for the beep, adds the
 * fragment to a bare activity and accepts the tips dialog so scanning starts. showCamera draws a
 * ZXing barcode turned a quarter into a white NV21 frame and delivers it twice with 3 s of clock
 * between. Each test then checks where a product code, a QR code or another barcode leads.
 */
package com.renritec.foodcoupons.rest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.AndroidHost;
import com.renritec.foodcoupons.rest.data.provider.HistoryContract;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ScanBarcodeResultNonUPCActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

/** The Scan tab: camera frames holding an EAN-13, a QR code and a Code 128. */
@RunWith(RobolectricTestRunner.class)
public class ScanBarcodeTest {

	/**
	 * Preview size set on the camera, which must match the frame layout built in showCamera.
	 */
	private static final int WIDTH = 640, HEIGHT = 480;

	private SherlockFragmentActivity activity;
	private ScanBarcodeFragment scanner;

	/**
	 * Runs before each test, so every test starts with the scanner past the tips dialog.
	 */
	@Before
	public void openScanner() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Robolectric has no cameras by default, so camera 0 is registered as facing back.
		ShadowCamera.addCameraInfo(0, back);
		// Robolectric's MediaPlayer needs media info for a data source, so the beep sound gets an
		// empty MediaInfo for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		scanner = new ScanBarcodeFragment();
		// The fragment is added to the content container of a plain activity, so no app screen
		// sits around it.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, scanner).commit();
		shadowOf(Looper.getMainLooper()).idle();
		// A new user first sees the scanner tips; scanning starts after OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the camera's preview callback NV21 frames showing the code turned a quarter, as a phone
	 * held upright sees a level label; the first frame only starts the 3 s settling time.
	 */
	private void showCamera(String text, BarcodeFormat format, int width, int height) throws Exception {
		// The preview size is set first, so the camera reports the same 640 by 480 that the frame
		// below is laid out for.
		Camera.Parameters parameters = scanner.camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		scanner.camera.setParameters(parameters);
		// The matrix may come out larger than asked if the code needs more room, so the placement
		// below uses its own size.
		BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
		// NV21 holds a full luma plane of WIDTH*HEIGHT bytes and a half-size interleaved chroma
		// plane: 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		// Luma 0xff makes the frame white, and 0x80 chroma after it means no color.
		Arrays.fill(frame, (byte) 0xff);
		Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 0x80);
		// Aimed at the middle of the screen, as the scanner tips ask.
		int top = (HEIGHT - code.getWidth()) / 2, left = (WIDTH - code.getHeight()) / 2;
		// Dark modules become luma 0 at a quarter turn: matrix column x goes to row top + width -
		// 1 - x, and matrix row y to column left + y. For a 400 by 160 EAN matrix, top is 40 and
		// left is 240, so module (0,0) lands at row 439, column 240.
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(top + code.getWidth() - 1 - x) * WIDTH + left + y] = 0;
				}
			}
		}
		scanner.onPreviewFrame(frame, scanner.camera);
		// Advances the clock past the settling time started by the first frame, so the second
		// frame is decoded.
		AndroidHost.idleFor(3000);
		scanner.onPreviewFrame(frame, scanner.camera);
		// The result dialog or next activity is posted to the main looper, so it runs before the
		// test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void productBarcodeOpensItsDetail() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A known volume of 5 before the scan lets the test see whether it is restored after the
		// beep.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		showCamera("4006381333931", BarcodeFormat.EAN_13, 400, 160);
		// the beep plays loud, then the user's volume is back
		AndroidHost.idleFor(1000);
		// After a second of clock, the music stream is back at the 5 set before the scan.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("4006381333931", next.getStringExtra("productdetailtext"));
		assertEquals("productdetailbarcode", next.getStringExtra("productdetailtype"));
		// The format extra is "EAN13" with no underscore, unlike the ZXing enum name.
		assertEquals("EAN13", next.getStringExtra("productdetailformat"));
		// Only its presence is checked, since the scan time is not fixed.
		assertNotNull(next.getStringExtra("productdetaildate"));
	}

	@Test
	public void qrCodeAsksThenOpensItsLinkAndKeepsIt() throws Exception {
		// A QR code with a link asks first instead of opening a screen.
		showCamera("https://www.dealhub.example/qr", BarcodeFormat.QR_CODE, 200, 200);

		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.dialog_scan_result_qrcode_title), dialog.getTitle().toString());
		// Accepting the dialog opens the link with ACTION_VIEW and saves the code to history.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertEquals("https://www.dealhub.example/qr", next.getDataString());
		// The history row is matched on type QRCodeHistory and the full link text, and must exist
		// exactly once.
		Cursor history = activity.getContentResolver().query(HistoryContract.CONTENT_URI, null,
				"HISTORY_TYPE=? AND SCAN_CODE=?", new String[] { "QRCodeHistory", "https://www.dealhub.example/qr" }, null);
		assertEquals(1, history.getCount());
		history.close();
	}

	@Test
	public void otherBarcodeOpensTheNonUpcScreen() throws Exception {
		// A Code 128 is neither a product code nor a QR code, so it goes to the non-UPC result
		// screen.
		showCamera("FC-2024-0815", BarcodeFormat.CODE_128, 400, 120);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScanBarcodeResultNonUPCActivity.class.getName(), next.getComponent().getClassName());
		// The result screen is built from the started intent to check what its extras display.
		ScanBarcodeResultNonUPCActivity result = Robolectric.buildActivity(ScanBarcodeResultNonUPCActivity.class, next)
				.setup().get();
		assertEquals("FC-2024-0815", text(result, R.id.textView_barcode_value));
		assertEquals("Format: CODE128", text(result, R.id.textView_format_val));
		assertEquals("Type: TEXT", text(result, R.id.textView_type_val));
		// Date and time are not fixed, so the expected text comes from the extras the scanner
		// sent.
		assertEquals("Date: " + next.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE"),
				text(result, R.id.textView_date_val));
		assertEquals("Time: " + next.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME"),
				text(result, R.id.textView_time_val));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}

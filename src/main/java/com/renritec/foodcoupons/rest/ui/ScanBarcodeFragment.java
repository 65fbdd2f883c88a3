/*
 * Runs a live camera scan. Each resume opens the rear camera, sets up a ZBar scanner and attaches
 * a preview whose frames arrive in onPreviewFrame. Frames are ignored while the tips dialog is
 * pending and for three seconds after each preview start. The first decoded symbol stops the
 * preview, beeps if sound is enabled, and goes either to a QR dialog or to a product, non-UPC or
 * web-search screen. Dialog buttons restart scanning by resetting resultFound, initialDelay and
 * delayPending. onPause releases the camera and removes the preview, so every resume rebuilds both
 * through bindViews.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.ui.phone.ProductDetailActivity;
import com.renritec.foodcoupons.rest.ui.phone.ScanBarcodeResultNonUPCActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.CameraPreview;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.HistoryManager;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MainApplication.TrackerName;
import com.renritec.foodcoupons.rest.util.ScreenReceiver;
import com.renritec.foodcoupons.rest.util.ToastUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Scans barcodes and QR codes from the camera preview.
 */
public class ScanBarcodeFragment extends SherlockFragment implements Camera.PreviewCallback {

	/**
	 * Rebuilt in each bindViews call and fed Y800 frames in onPreviewFrame.
	 */
	ImageScanner imageScanner;
	/**
	 * Null when no camera could be opened or after releaseCamera; the dialog handlers and the
	 * autofocus runnable check for this before using it.
	 */
	Camera camera;
	Handler handler;

	/**
	 * Last QR payload, set by showQRCodeResult and read by the OK button of dialog 6.
	 */
	String scanResult;
	private CameraPreview cameraPreview;

	/**
	 * Texts read by showDialog: dialogTitle and dialogMessage for case 6, errorTitle and
	 * errorMessage for case 1.
	 */
	private String dialogTitle, dialogMessage, errorTitle, errorMessage;
	/**
	 * True from the first decode until a dialog button restarts scanning or the next resume; while
	 * it is true the manual-entry button does nothing.
	 */
	boolean resultFound = false;
	/**
	 * Gates autoFocusRunnable; setting it false ends the refocus loop after a decode or a release.
	 */
	boolean autoFocusEnabled = true;
	private ViewGroup rootView = null;
	/**
	 * Torch state flipped by toggleFlashlight; cleared on each resume.
	 */
	boolean flashOn = false;
	TextView scanButton;
	/**
	 * Compared with each symbol's type so that QR payloads go to the dialog rather than to the
	 * product lookup.
	 */
	private final byte qrCodeType = Symbol.QRCODE;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * fragment.
	 */
	private BroadcastReceiver screenReceiver = null;
	/**
	 * Matched as substrings of getBarcodeFormat names, so EAN13, EAN8, UPCA and UPCE all pass,
	 * while ISBN13 does not.
	 */
	private final String eanLabel = "EAN";
	private final String upcLabel = "UPC";

	/**
	 * While initialDelay is true, frames are skipped; delayPending makes sure only one 3-second
	 * timer is posted per delay.
	 */
	boolean initialDelay = true;
	boolean delayPending = false;
	/**
	 * Loaded from preferences on resume; while it is true, onPreviewFrame ignores every frame.
	 */
	boolean showTipDialog = false;

	static String logTag = ScanBarcodeFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.debug(logTag, "onCreate()");

		// The screen-off receiver is registered for the fragment's whole life rather than per
		// resume.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		getActivity().registerReceiver(screenReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(logTag, "onCreateView()");

		// Needed so that onCreateOptionsMenu is called to add the flash item.
		setHasOptionsMenu(true);

		// Inflated without a parent, so no layout params come from one; full-size params are set
		// explicitly instead.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_scan_barcode, null);
		ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParam);
		// Kept so that bindViews, releaseCamera and onDestroy can find child views.
		rootView = view;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug(logTag, "onResume()");

		// Clears all scan state before bindViews reopens the camera, so each resume starts with
		// the 3-second delay and autofocus on.
		resultFound = false;
		flashOn = false;
		autoFocusEnabled = true;
		initialDelay = true;
		delayPending = false;
		SharedPreferences sp = AppPreferences.getPreferences(getActivity());
		// Defaults to true; only the tips dialog's OK button writes false.
		showTipDialog = sp.getBoolean("DISPLAY_SCANNER_TIP_DIALOG", true);
		bindViews();
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Drops any items already in the menu; the flash item is added only on devices that report
		// a flash.
		menu.clear();

		PackageManager pm = getSherlockActivity().getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			inflater.inflate(R.menu.scan_menu_items, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_flash:
				toggleFlashlight();
				break;

			default:
				break;
		}

		// Always passes the item to the superclass, including after toggling the flash.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		AppLog.debug(logTag, "onPause()");
		// Undoes the portrait lock set in bindViews.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// The camera opened in bindViews is released on every pause and reopened on the next
		// resume.
		releaseCamera();
	}

	private void bindViews() {
		AppLog.debug(logTag, "bindViews()");
		// Locks portrait while scanning; onPause restores sensor orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		DeviceUtils.setActionBarTitle(getResources().getString(R.string.lable_scan_barcode), getSherlockActivity());

		// Used by autoFocusCallback to schedule the next focus.
		handler = new Handler();
		// May be null; the scanner and preview are still built, and later uses check for null.
		camera = getCameraInstance();

		// Instance barcode scanner
		imageScanner = new ImageScanner();
		// Symbol 0 applies the setting to all symbologies; a density of 3 scans every third pixel
		// line on each axis, trading sensitivity for speed.
		imageScanner.setConfig(0, Config.X_DENSITY, 3);
		imageScanner.setConfig(0, Config.Y_DENSITY, 3);
		imageScanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
		imageScanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);

		// The preview gets this fragment as its frame callback and autoFocusCallback to drive
		// focusing.
		cameraPreview = new CameraPreview(getActivity(), this, camera, autoFocusCallback);
		cameraPreview.setCamera(camera);
		cameraPreview.showSurfaceView();

		FrameLayout preview = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
		// Index 0 puts the preview beneath any children the frame already holds.
		preview.addView(cameraPreview, 0);
		scanButton = (TextView) rootView.findViewById(R.id.ScanBarcodeButton);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Manual entry opens only while no result is shown; the activity is chosen through
				// the item MIME type of the intent.
				if (!resultFound) {
					Intent manualBarcodeIntent = new Intent(Intent.ACTION_VIEW);
					manualBarcodeIntent.setType("vnd.android.cursor.item/vnd.foodcoupons.manualbarcodeactivity");
					startActivity(manualBarcodeIntent);
				}
			}
		});

		// Tips appear on every resume until they are dismissed with OK.
		if (showTipDialog) {
			// Scanner tips dialog
			showDialog(43);
		}
	}

	/**
	 * A safe way to get an instance of the Camera object.
	 * 
	 * @return Camera instance
	 */
	private static Camera getCameraInstance() {

		// Returns the first back-facing camera, else camera 0 when none faces back, or null when
		// there are no cameras or opening throws.
		AppLog.debug(logTag, "getCameraInstance()");
		Camera camera = null;
		try {
			// Newer SDKs enumerate the cameras; others use the no-argument open, which targets the
			// first back camera.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				AppLog.debug(logTag, "openCamera()");
				int numberOfCameras = Camera.getNumberOfCameras();
				if (numberOfCameras != 0) {
					// Find the ID of the rear-facing ("default") camera
					int cameraId;
					// When no camera faces back, the loop ends with cameraId equal to the count,
					// e.g. two front cameras leave it at 2, so camera 0 is opened.
					for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
						Camera.CameraInfo info = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, info);
						if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
							break;
						}
					}
					if (cameraId < numberOfCameras) {
						camera = Camera.open(cameraId);
					} else {
						camera = Camera.open(0);
					}
				}
			} else {
				camera = Camera.open();
			}
		}

		catch (Exception e) {
			// The failure is only logged, and the caller receives null.
			AppLog.error("ScanBarcodefragment", "getCameraInstance()", e);
		}
		return camera;
	}

	/**
	 * Creates, configures, and shows dialog based on type of id passed.
	 * <p>
	 * Also handles onClick events the occur when buttons are pressed on the dialog.
	 * 
	 * @param id
	 *            - Constant representing the type of dialog to be displayed to the user
	 */
	private void showDialog(final int id) {
		// Id 43 builds the tips dialog, 6 the QR result and 1 the error dialog; any other id shows
		// a bare dialog with only the key listener.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Consume the search key while the dialog is shown
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first press of the search key is consumed; repeated presses and all
				// other keys pass through.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
					return true; // Pretend like we handled it
				}
				return false; // Any inputs other than Search are handled as usual
			}
		});
		switch (id) {
			// Scanner tips
			case 43:
				// Not cancelable, because only the OK handler clears showTipDialog; until that
				// happens, frames stay ignored.
				builder.setIcon(R.drawable.icon)
						.setTitle(getResources().getString(R.string.app_name))
						.setMessage(getResources().getString(R.string.dialog_scanner_tips))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Clearing the flag lets onPreviewFrame start scanning now, and
								// the stored preference keeps the dialog from returning on later
								// resumes.
								showTipDialog = false;

								SharedPreferences sp = AppPreferences.getPreferences(getActivity());
								sp.edit().putBoolean("DISPLAY_SCANNER_TIP_DIALOG", false)
										.commit();
							}
						});
				break;
			// QR code result with OK and Cancel
			case 6: {
				builder.setIcon(R.drawable.icon)
						.setTitle(dialogTitle)
						.setMessage(dialogMessage)
						.setCancelable(true)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Cancel restarts scanning: the flags are reset so the 3-second
								// delay applies again, the callback removed on decode is
								// reattached, and the preview and autofocus loop resume.
								if (camera != null) {
									resultFound = false;
									initialDelay = true;
									delayPending = false;
									camera.setPreviewCallback(ScanBarcodeFragment.this);
									camera.startPreview();
									autoFocusEnabled = true;
									camera.autoFocus(autoFocusCallback);
								} else {
									ToastUtils.showToast(R.string.camera_not_init_msg, getActivity(), true);
								}
							}
						})
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// An empty result leaves the dialog open; otherwise a
								// QRCodeHistory entry is stored before the payload opens as a web
								// page.
								if (!TextUtils.isEmpty(scanResult)) {
									dialog.dismiss();

									AppLog.debug(logTag, "addToHistory()");
									Bundle data = new Bundle();
									data.putString("SCAN_CODE", scanResult);
									data.putString("CREATION_DATE",
											HistoryManager.getCreationDate());
									data.putString("HISTORY_TYPE",
											"QRCodeHistory");
									HistoryManager.addHistory(getActivity(), data);
									showWebPage(scanResult);
								}
							}
						});
			}
				break;
			// Error message
			case 1: {
				builder.setIcon(R.drawable.icon).setTitle(errorTitle).setMessage(errorMessage).setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// Restarts scanning the same way as the QR dialog's cancel button.
								if (camera != null) {
									resultFound = false;
									initialDelay = true;
									delayPending = false;
									camera.setPreviewCallback(ScanBarcodeFragment.this);
									camera.startPreview();
									autoFocusEnabled = true;
									camera.autoFocus(autoFocusCallback);
								} else {
									ToastUtils.showToast(R.string.camera_not_init_msg, getActivity(), true);
								}
							}
						});
			}
				break;
		}

		// Show the dialog
		builder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.debug(logTag, "onDestroy()");

		// Matches the registration in onCreate.
		getActivity().unregisterReceiver(screenReceiver);
		if (rootView != null) {
			// Skipped when onCreateView never set rootView.
			DeviceUtils.unbindDrawables(rootView.findViewById(R.id.root_view_cameraPreview));
			System.gc();
		}
	}

	/**
	 * Whether focus succeeded or not, the next attempt is scheduled one second later; together
	 * with autoFocusRunnable this forms a loop.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

		public void onAutoFocus(boolean success, Camera camera) {
			AppLog.debug(logTag, "onAutoFocus()");
			handler.postDelayed(autoFocusRunnable, 1000);
		}
	};

	Runnable autoFocusRunnable = new Runnable() {

		public void run() {
			AppLog.debug(logTag, "doAutoFocus Runnable");
			// The loop stops once autoFocusEnabled is false; with no camera, each run shows a
			// toast instead of focusing.
			if (autoFocusEnabled) {
				if (camera != null) {
					camera.autoFocus(autoFocusCallback);
				} else {
					ToastUtils.showToast(R.string.camera_not_init_msg, getActivity(), true);
				}
			}
		}
	};

	/**
	 * For example, the first frame after a preview start posts a 3000 ms timer and returns; frames
	 * over the next three seconds also return early; after that, each frame is decoded until one
	 * yields a symbol.
	 */
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!showTipDialog) {
			if (initialDelay) {
				if (!delayPending) {
					// Delay scanning for a moment after the preview starts
					delayPending = true;
					new Handler().postDelayed(new Runnable() {
						public void run() {
							initialDelay = false;
							delayPending = false;
						}
					}, 3000);
				}
				return;
			}
			// The preview size comes from the live parameters. Y800 reads the first width×height
			// bytes as grayscale, which is the luminance plane at the start of a default NV21
			// frame.
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// Returns the number of symbols found; 0 means keep scanning the next frame.
			int result = imageScanner.scanImage(barcode);

			if (result != 0) {
				// Ends the autofocus loop, detaches the frame callback and stops the preview until
				// a dialog button or the next resume restarts them.
				autoFocusEnabled = false;
				this.camera.cancelAutoFocus();
				this.camera.setPreviewCallback(null);
				this.camera.stopPreview();

				boolean soundEnabled = AppPreferences.getPreferences(getActivity()).getBoolean(
						"enable_sound", true);
				SymbolSet syms = imageScanner.getResults();

				// Only the first result is used
				for (Symbol sym : syms) {
					String result_str = sym.getData();
					int result_type = sym.getType();
					if (soundEnabled) {
						final AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
						// The beep plays at full volume; the user's volume comes back when it ends.
						final int volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
						mgr.setStreamVolume(AudioManager.STREAM_MUSIC,
								mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
						MediaPlayer mp1 = MediaPlayer.create(getActivity(), R.raw.scan_beep);
						mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
								mp.release();
							}
						});
						mp1.start();
					}

					// Blocks the manual-entry button and rearms the start delay for the next
					// restart.
					resultFound = true;
					initialDelay = true;
					delayPending = false;

					if (result_type == qrCodeType) {
						showQRCodeResult(result_str);
					} else {
						showBarcodeResult(result_str, result_type);
					}

					break;
				}
			}
		}
	}

	/**
	 * Stores the payload for dialog 6's OK button, shows the dialog, then logs the payload to both
	 * analytics systems.
	 */
	private void showQRCodeResult(String scanResult) {
		AppLog.debug(logTag, "showQRCodeResult()");
		this.scanResult = scanResult;
		Resources res = getResources();
		dialogTitle = res.getString(R.string.dialog_scan_result_qrcode_title);
		dialogMessage = res.getString(R.string.dialog_scan_result_qrcode_msg) + "\n" + scanResult;
		showDialog(6);

		Context context = getActivity();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(context.getResources().getString(R.string.analytics_event_scan_qr_code), scanResult);
		AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_scan_qr_code, params);

		Resources contextRes = context.getResources();
		MainApplication.instance.getTracker(TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
				.setCategory(contextRes.getString(R.string.analytics_event_scan_qr_code))
				.setAction(contextRes.getString(R.string.analytics_event_scan_qr_code)).setLabel(scanResult)
				.build());
	}

	/**
	 * A 12- or 13-digit EAN/UPC code that passes isValidUpc opens product details; for example, a
	 * 12-digit UPCA code does. An 8-digit UPCE or EAN8 code, an invalid code, or any other type
	 * goes to the non-UPC screen when googleMissingUPC is "false", and otherwise to a web search.
	 */
	private void showBarcodeResult(String result_str, int result_type) {

		AppLog.debug(logTag, "showBarcodeResult()" + result_str);
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();

		StringBuilder sb = new StringBuilder();
		// Date: CreationDate
		sb.append(now.month + 1).append("/").append(now.monthDay).append("/").append(now.year);
		String formatDate = sb.toString();

		// Time: CreationTime
		String formatTime = now.format("%H:%M %p");

		if (result_str != null
				&& (getBarcodeFormat(result_type).contains(eanLabel) || getBarcodeFormat(result_type).contains(upcLabel))
				&& result_str.length() > 11 && result_str.length() < 14) {
			if (DeviceUtils.isValidUpc(result_str)) {
				Intent viewProductDetials = new Intent(getActivity(), ProductDetailActivity.class);
				viewProductDetials.putExtra("productdetailtext", result_str);
				viewProductDetials.putExtra("productdetailtype", "productdetailbarcode");
				viewProductDetials.putExtra("productdetaildate", formatDate);
				viewProductDetials.putExtra("productdetailtime", formatTime);
				viewProductDetials.putExtra("productdetailformat", getBarcodeFormat(result_type));
				startActivity(viewProductDetials);
			} else {
				// Only the value "false" (in any letter case) picks the non-UPC screen; a missing
				// property or any other value falls back to a web search.
				String scanAndBuyValidation = AppProperties.getProperty("googleMissingUPC", getActivity());
				if (scanAndBuyValidation != null && scanAndBuyValidation.equalsIgnoreCase("false")) {
					Intent viewProductDetials = new Intent(getActivity(), ScanBarcodeResultNonUPCActivity.class);
					viewProductDetials
							.putExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL", result_str);
					viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT",
							getBarcodeFormat(result_type));
					viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE",
							formatDate);
					viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME",
							formatTime);
					startActivity(viewProductDetials);
				} else {
					showWebPage("https://www.google.com/search?q=" + result_str);
				}
			}
		} else {
			// Codes that fail the EAN/UPC or length test follow the same property-based choice.
			String scanAndBuyValidation = AppProperties.getProperty("googleMissingUPC", getActivity());
			if (scanAndBuyValidation != null && scanAndBuyValidation.equalsIgnoreCase("false")) {
				Intent viewProductDetials = new Intent(getActivity(), ScanBarcodeResultNonUPCActivity.class);
				viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL", result_str);
				viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT",
						getBarcodeFormat(result_type));
				viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE", formatDate);
				viewProductDetials.putExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME", formatTime);
				startActivity(viewProductDetials);
			} else {
				showWebPage("https://www.google.com/search?q=" + result_str);
			}
		}
	}

	/**
	 * Maps a ZBar type to its name; unlisted types give "Not Found". Callers use the name both for
	 * the EAN/UPC substring test and as the displayed format.
	 */
	private static String getBarcodeFormat(int result_type) {
		String display = "Not Found";

		if (result_type == Symbol.CODABAR)
			display = "CODABAR";
		else if (result_type == Symbol.CODE128)
			display = "CODE128";
		else if (result_type == Symbol.CODE39)
			display = "CODE39";
		else if (result_type == Symbol.CODE93)
			display = "CODE93";
		else if (result_type == Symbol.DATABAR)
			display = "DATABAR";
		else if (result_type == Symbol.DATABAR_EXP)
			display = "DATABAR_EXP";
		else if (result_type == Symbol.EAN13)
			display = "EAN13";
		else if (result_type == Symbol.EAN8)
			display = "EAN8";
		else if (result_type == Symbol.I25)
			display = "I25";
		else if (result_type == Symbol.ISBN10)
			display = "ISBN10";
		else if (result_type == Symbol.ISBN13)
			display = "ISBN13";
		else if (result_type == Symbol.NONE)
			display = "NONE";
		else if (result_type == Symbol.PARTIAL)
			display = "PARTIAL";
		else if (result_type == Symbol.PDF417)
			display = "PDF417";
		else if (result_type == Symbol.QRCODE)
			display = "QRCODE";
		else if (result_type == Symbol.UPCA)
			display = "UPCA";
		else if (result_type == Symbol.UPCE)
			display = "UPCE";

		return display;
	}

	/**
	 * Detaches the camera from the preview, stops autofocus and frame delivery before stopping and
	 * releasing it, then clears the field. The preview is removed even when no camera was open.
	 */
	private void releaseCamera() {
		AppLog.debug(logTag, "releaseCamera()");
		if (camera != null) {
			cameraPreview.setCamera(null);
			camera.cancelAutoFocus();
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			cameraPreview.hideSurfaceView();
			autoFocusEnabled = false;
			camera = null;
		}
		// bindViews adds a new preview on the next resume.
		((FrameLayout) rootView.findViewById(R.id.cameraPreview)).removeView(cameraPreview);
	}

	/**
	 * Flips flashOn and applies torch or off mode; when no camera is open, nothing happens.
	 */
	private void toggleFlashlight() {
		PackageManager pm = getActivity().getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			AppLog.debug(logTag, "toggleFlashlight()");
			if (camera != null) {
				Camera.Parameters parms = camera.getParameters();
				List<String> supportedFlashModes = parms.getSupportedFlashModes();
				if (!flashOn) {
					flashOn = true;
					if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(parms);
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								ToastUtils.showToast(R.string.toast_flash_not_supported, getActivity(), true);
								// flashOn is reset inside the posted runnable, so the next toggle
								// tries torch mode again.
								flashOn = false;
							}
						});
					}
				} else {
					flashOn = false;
					parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parms);
				}
			}
		} else {
			ToastUtils.showToast(R.string.toast_flash_not_supported, getActivity(), true);
		}
	}

	private void showWebPage(String url) {
		if (url != null) {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}

			if (url.contains(".pdf")) {
				url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			}

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				AppLog.error(logTag, "ShowWebBrowser()", e);
			}
		}
	}
}

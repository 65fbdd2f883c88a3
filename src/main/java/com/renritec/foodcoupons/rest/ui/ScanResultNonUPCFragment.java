/*
 * Shows a scanned non-UPC barcode's format, value, date and time, lets the user search the value
 * on the web or share it, and decides whether to load and later show an interstitial ad. onCreate
 * takes the four barcode fields from the launching Intent on first creation, or from the saved
 * Bundle after recreation, using the same keys onSaveInstanceState writes. It then counts the
 * launch in shared preferences, loads an ad when configuration allows, and logs analytics, all
 * before onCreateView fills the screen from those fields. showInterstitialAd reads the same
 * counter and flag. The activity is then finished either directly or, once an ad is shown, from
 * the ad listener's onAdClosed.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.AppPreferences;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.NetworkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;

public class ScanResultNonUPCFragment extends SherlockFragment {

	private final String logTag = "ScanResultNonUPCFragment";
	
	private String barcodeFormat;
	
	private String barcodeDate;
	private String barcodeTime;
	String barcodeValue;
	private ViewGroup rootView;
	/**
	 * Set only in the offline branch of the share menu item, just before the alert is built.
	 */
	private String dialogTitle;
	private String dialogMessage;
	/**
	 * Created and possibly loaded in onCreate; showInterstitialAd shows it only if loading has
	 * completed by then.
	 */
	private InterstitialAd interstitialAd;

	public ScanResultNonUPCFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null Bundle means first creation, so the fields come from the Intent extras; otherwise
		// they come from what onSaveInstanceState stored.
		if (savedInstanceState == null) {
			Intent intent = getActivity().getIntent();
			barcodeFormat = intent
					.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_FORMAT");
			barcodeValue = intent
					.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_VAL");
			barcodeDate = intent
					.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_DATE");
			barcodeTime = intent
					.getStringExtra("SCAN_RESULT_NON_UPC_BARCODE_TIME");
		} else {
			barcodeFormat = savedInstanceState
					.getString("SCAN_RESULT_NON_UPC_BARCODE_FORMAT");
			barcodeValue = savedInstanceState
					.getString("SCAN_RESULT_NON_UPC_BARCODE_VAL");
			barcodeTime = savedInstanceState
					.getString("SCAN_RESULT_NON_UPC_BARCODE_TIME");
			barcodeDate = savedInstanceState
					.getString("SCAN_RESULT_NON_UPC_BARCODE_DATE");
		}
		//Interstitial ads
		interstitialAd = new InterstitialAd(getActivity());
		interstitialAd.setAdUnitId(getResources().getString(R.string.interstitials_ad_unit_id));
		// Closing the ad finishes the activity, so a shown ad takes the place of the direct
		// finish() calls in showInterstitialAd. The null check covers a fragment already detached
		// from its activity.
		interstitialAd.setAdListener(new AdListener() {
	        @Override
	        public void onAdClosed() {
	           if(getActivity() != null) {
	        	   getActivity().finish();
	           }
	        }
	    });
		
		SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
		
		//for interstitials
		int scanDetailScreenLaunch = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
		boolean isInterstitialShowedOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
		
		String interstitialEnabled = AppProperties.getProperty("interstitialScan", getActivity());
		String nthTimeInput = AppProperties.getProperty("interstitialScanMultiple", getActivity());
		int nthTime = 0;
		
		// An invalid interval skips the ad but still sends the analytics below
		try {
			nthTime = Integer.parseInt(nthTimeInput);
			
			SharedPreferences.Editor editor = prefs.edit();
			// The incremented count is committed before the ad decision. For example, a stored 4
			// becomes 5; with an interval of 5 and the flag already set, 5 % 5 == 0 and an ad is
			// loaded, while the next launch (6) loads none.
			editor.putInt("SCAN_DETAIL_LAUNCH_COUNT", ++scanDetailScreenLaunch).commit();
			// Compared case-insensitively; a missing or other value loads no ad, but the counter
			// has already been incremented.
			if(interstitialEnabled != null && interstitialEnabled.equalsIgnoreCase("true")) {
				//first time. Do once
				if(! isInterstitialShowedOnce) {
					AdRequest adRequest = new AdRequest.Builder()
					.build();
					interstitialAd.loadAd(adRequest);
					}
				else {
					//Do this after nth time
					if( scanDetailScreenLaunch % nthTime == 0){
						AdRequest adRequest = new AdRequest.Builder()
						.build();
						interstitialAd.loadAd(adRequest);
						}
				}
			}
		} catch(NumberFormatException nfe) {
			AppLog.log(logTag, "Invalid input " + nthTimeInput);
		}
		/* Google Analytics changes for NON UPC screen*/
		Context context = getActivity();
		HashMap<String, String> analyticsDataMap = new HashMap<String, String>();
		// The same event-name resource string serves as the map key, the event id, and the tracker
		// hit's category and action; the barcode value is the map value and the hit label.
		analyticsDataMap.put(context.getResources().getString(R.string.analytics_event_non_upc_screen_barcode), barcodeValue);
		AnalyticsEvents.logEventWithParams(context, R.string.analytics_event_non_upc_screen_barcode, analyticsDataMap);
		Resources res = context.getResources();
		MainApplication.instance.getTracker(MainApplication.TrackerName.APP_TRACKER)
		      .send(new HitBuilders.EventBuilder()
		      .setCategory(res.getString(R.string.analytics_event_non_upc_screen_barcode))
		      .setAction(res.getString(R.string.analytics_event_non_upc_screen_barcode))
		      .setLabel(barcodeValue)
		      .build());
		/*ends*/
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		// Inflated with no parent, so full-size layout params are set by hand.
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.fragment_non_upc_scan_result, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rootView = view;
		String title = getResources().getString(R.string.label_scan_result);
		Resources res = getResources();
		DeviceUtils.setActionBarTitle(title, getSherlockActivity());

		TextView textFormat = (TextView) rootView
				.findViewById(R.id.textView_format_val);
		String formatPlaceHolder = getResources().getString(R.string.barcode_format_text);	
		
		// Each label resource is used as a format string filled with one field, and the result is
		// parsed as HTML.
		textFormat
				.setText(Html.fromHtml(String.format(formatPlaceHolder, barcodeFormat)));
		
		TextView textType = (TextView) rootView
				.findViewById(R.id.textView_type_val);
		// The type shown is the fixed text "TEXT" for every result on this screen.
		textType.setText(Html.fromHtml(String.format(
				res.getString(R.string.barcode_type_text), "TEXT")));

		TextView dateTextView = (TextView) rootView
				.findViewById(R.id.textView_date_val);
		String datePlaceholder = getResources().getString(
				R.string.barcode_date_text);		
		dateTextView.setText(Html.fromHtml(String.format(datePlaceholder, barcodeDate)));

		TextView timeTextView = (TextView) rootView
				.findViewById(R.id.textView_time_val);
		String timePlaceholder = getResources().getString(
				R.string.barcode_time_text);
		timeTextView.setText(Html.fromHtml(String.format(timePlaceholder, barcodeTime)));

		TextView barcodeTextView = (TextView) rootView
				.findViewById(R.id.textView_barcode_value);
		barcodeTextView.setText(barcodeValue);
		
		Button googleSearchBtn = (Button) rootView
				.findViewById(R.id.button_google_search);
		// Built once per view creation, with the barcode value appended exactly as scanned.
		final String googleSearchUrl = "https://www.google.com/search?q="+(barcodeValue);
		googleSearchBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				if (googleSearchUrl != null) {
					String url = null;
					if (!googleSearchUrl.startsWith("http://")
							&& !googleSearchUrl.startsWith("https://"))
						url = "http://" + googleSearchUrl;
					else
						url = googleSearchUrl;

					// Any URL containing .pdf is opened through the Google Docs viewer with the
					// full URL appended, encoded.
					if(googleSearchUrl.contains(".pdf")){
						StringBuffer buffer = new StringBuffer("https://docs.google.com/gview?embedded=true&url=");
						buffer.append(Uri.encode(url));
						url = buffer.toString();
					}
					// Opens the URL in whatever app handles ACTION_VIEW; if starting it throws,
					// the error is only logged.
					try {						
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(i);
					} catch (Exception ex) {
						AppLog.error(logTag, "ShowWebBrowser()", ex);
					}
				}				
			}
		});
		
		return view;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate, or a recreated fragment loses its fields.
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_FORMAT",
				barcodeFormat);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_VAL",
				barcodeValue);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_TIME",
				barcodeTime);
		outState.putString("SCAN_RESULT_NON_UPC_BARCODE_DATE",
				barcodeDate);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Both menu resources are inflated into the same menu, adding the back and share items.
		inflater.inflate(R.menu.back_menu_item, menu);
		inflater.inflate(R.menu.share_menu_scan_result, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Dialog dialog;
		final Spanned spanned;
		switch (item.getItemId()) {
		case R.id.menu_back:
			// Finishes directly, without going through the interstitial decision.
			getActivity().finish();		
			break;
		case R.id.menu_share_scan_result:
			
			// When offline, a non-cancelable alert with a single OK button is shown instead of the
			// share dialog.
			if(! NetworkUtils.isNetworkAvailable(getActivity())){
				dialogMessage = getResources().getString(R.string.network_not_available_msg);
				dialogTitle = getResources().getString(R.string.network_not_available_title);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setOnKeyListener(new Dialog.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            // Consumes the first Search press and a long Menu press so they have no effect
		            // while the alert is open.
		            if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		            		|| (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())) {
		                // Just ignore the [Search] or [Menu] key.
		                return true;
		            }
		            return false;
		        }
			    });
				// An empty title resource switches to a different icon and a single-space title.
				if (TextUtils.isEmpty(dialogTitle)) {
					alertDialog.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ");
				} else {
					alertDialog.setIcon(R.drawable.icon).setTitle(dialogTitle);
				}
				
				alertDialog.setMessage(dialogMessage)
		         .setCancelable(false)
		         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		
			         @Override
			         public void onClick(DialogInterface dialog, int which) {
			        	 dialog.dismiss();
			         }
		         })
		         .show();
		dialogTitle = null;
			}else{
				// When online, a custom share dialog is built; the close button only dismisses it.
				dialog = new Dialog(getActivity());
		        dialog.setContentView(R.layout.dialog_product_share);
		        dialog.setTitle(getResources().getString(R.string.share_dialog_title));
		        final Button b = (Button) dialog.findViewById(R.id.share_close_button);
		        b.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		               dialog.dismiss();
		            }
		        });
		        
		        String textFormatted = getResources().getString(R.string.share_barcode_result_text_formatted);
		        // The value is HTML-escaped because the result is parsed by Html.fromHtml. The
		        // arguments go in as value, format, fixed type "TEXT", time, date, matching the
		        // resource's placeholder order.
		        final String textFormattedMessage = String.format(textFormatted, TextUtils.htmlEncode(barcodeValue), barcodeFormat, "TEXT", barcodeTime, barcodeDate);
		        spanned = Html.fromHtml(textFormattedMessage);
		        Button print_in_webViewBtn = (Button) dialog.findViewById(R.id.print_in_webView_button);
		        // The print and open-in-browser buttons of the shared layout are hidden on this
		        // screen.
		        print_in_webViewBtn.setVisibility(View.GONE);
		        Button browser = (Button) dialog.findViewById(R.id.open_browser_button);
		        browser.setVisibility(View.GONE);
		        
		        Button shareTxtBtn = (Button) dialog.findViewById(R.id.share_text_button);
		        // Text-message sharing is offered only on devices DeviceUtils does not report as
		        // tablets.
		        boolean isTablet = DeviceUtils.isTablet();
		        if(isTablet) {
		        	shareTxtBtn.setVisibility(View.GONE);
		        } else {
		        	shareTxtBtn.setVisibility(View.VISIBLE);
		        }
		        shareTxtBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String subject = getResources().getString(R.string.share_barcode_result_sub_text);
						// The message is the subject line, a newline, then the plain text of the
						// spanned message with markup removed.
						StringBuffer buff = new StringBuffer(subject)
						.append("\n")
						.append(spanned.toString());
						
						AppShareUtils.shareBySms(getActivity(), buff.toString());
						dialog.dismiss();
					}
				});
		        
		        Button shareEmailBtn = (Button) dialog.findViewById(R.id.share_email_button);
		        shareEmailBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String subject = getResources().getString(R.string.share_barcode_result_sub_text);
						// The formatted message fills the first placeholder of the email body, the
						// second gets an empty string, and the share text is appended before the
						// whole body is parsed as HTML.
						String message = String.format(getResources().getString(R.string.share_using_email_body_text),
								textFormattedMessage, "") + 
								getResources().getString(R.string.email_share_text);
						
						Spanned spann = Html.fromHtml(message);
						AppShareUtils.shareByEmail(getActivity(), subject, spann);
						dialog.dismiss();
					}
				});
		        
		        dialog.show();
			}
	        break;
		}
		// The superclass result is returned for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Public entry point that either shows the loaded interstitial or finishes the activity. It
	 * uses the count onCreate stored, and showing an ad sets the once-shown flag.
	 */
	public final void showInterstitialAd(){
		SharedPreferences prefs = AppPreferences.getPreferences(getActivity());
		
		//for interstitials
		int scanDetailScreenLaunch = prefs.getInt("SCAN_DETAIL_LAUNCH_COUNT", 0);
		boolean isInterstitialShowedOnce = prefs.getBoolean("IS_INTERSTITIAL_SHOWED_ONCE", false);
		
		String interstitialEnabled = AppProperties.getProperty("interstitialScan", getActivity());
		String nthTimeInput = AppProperties.getProperty("interstitialScanMultiple", getActivity());
		int nthTime = 0;
		
		try {
			// An unparseable interval finishes the activity without an ad.
			nthTime = Integer.parseInt(nthTimeInput);
		} catch(NumberFormatException nfe) {			
			AppLog.log(logTag, "Invalid input " + nthTimeInput);
			if(getActivity() != null) {
				getActivity().finish();
			}
			return;
		}
		
		// An ad is shown only when the property is "true" (any case) and loading has completed;
		// otherwise the activity finishes directly.
		if (interstitialEnabled != null && interstitialEnabled.equalsIgnoreCase("true") && interstitialAd.isLoaded()) {
			// first time. Do once
			if (!isInterstitialShowedOnce) {
				interstitialAd.show();
				// Setting the flag after the first ad moves later launches onto the every-nth rule
				// used in onCreate and below.
				prefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
				AnalyticsEvents.logEvent(getActivity(), R.string.analytics_interstitial_ad_scan);
				GoogleAnalyticsHits.sendEventFromResource(getActivity(), R.string.analytics_interstitial_ad_scan);
			} else {
				// Show after nth time
				if (scanDetailScreenLaunch % nthTime == 0) {
					interstitialAd.show();
					prefs.edit().putBoolean("IS_INTERSTITIAL_SHOWED_ONCE", true).commit();
					AnalyticsEvents.logEvent(getActivity(), R.string.analytics_interstitial_ad_scan);
					GoogleAnalyticsHits.sendEventFromResource(getActivity(), R.string.analytics_interstitial_ad_scan);
				} else {
					if (getActivity() != null) {
						getActivity().finish();
					}
				}

			}
		} else {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}

	}
}

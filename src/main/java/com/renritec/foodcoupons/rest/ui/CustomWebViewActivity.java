/*
 * Shows one web address in an embedded WebView and picks its menu and share dialog by the screen
 * that opened it: scan result, local deals, deal detail, splash, or none of these. onCreate reads
 * its settings from saved state or from the launching intent's extras, fixes up the address and
 * loads it. CustomWebViewClient keeps every later link inside the view, records it in refreshUrl,
 * and after each page copies the back and forward state into fields and asks for the menu to be
 * rebuilt, so onCreateOptionsMenu can show those fields. In the splash flow, a 45 second timer,
 * the back key, the continue item and the message dialog's OK button all call proceedToNextScreen,
 * which picks the next startup screen. The paused flag, set in onPause and cleared in onResume,
 * stops the timer from routing while the activity is in the background.
 */
package com.renritec.foodcoupons.rest.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.renritec.foodcoupons.R;
import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.ui.phone.PreferenceScreenHelperActivity;
import com.renritec.foodcoupons.rest.util.AnalyticsEvents;
import com.renritec.foodcoupons.rest.util.AppProperties;
import com.renritec.foodcoupons.rest.util.AppShareUtils;
import com.renritec.foodcoupons.rest.util.DeviceUtils;
import com.renritec.foodcoupons.rest.util.GoogleAnalyticsHits;
import com.renritec.foodcoupons.rest.util.HandlerUtils;
import com.renritec.foodcoupons.rest.util.MainApplication;
import com.renritec.foodcoupons.rest.util.MainApplication.TrackerName;
import com.renritec.foodcoupons.rest.util.StartupUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CustomWebViewActivity extends SherlockFragmentActivity {
    
    /**
     * Tag passed to AppLog for this activity's messages.
     */
    static final String logTag = CustomWebViewActivity.class.getSimpleName();
    /**
     * Address as loaded in onCreate, after the scheme and PDF viewer prefixes are added; the
     * print, browser and scan share actions send this value, not the page currently shown.
     */
    String webUrl;
    /**
     * Address the refresh item reloads; set in onCreate and again for every link the web client
     * intercepts.
     */
    String refreshUrl;
    private String title;
    private String couponCode;
    private boolean showBottomBar;
    /**
     * The from* flags come from intent extras or saved state. onCreateOptionsMenu checks scan
     * first, then local deals, then splash, so if more than one is true the first one in that
     * order decides the menu.
     */
    private boolean fromScanScreen = false;
    boolean fromLocalDealsScreen = false;
    private boolean fromDealDetailScreen = false;
    /**
     * True after the stop item is used and false after refresh; decides whether the menu shows
     * refresh or stop.
     */
    boolean showRefreshOption = false;
    /**
     * Copied from the WebView in onPageFinished and read only when the menu is rebuilt.
     */
    private boolean canGoBack = false;
    private boolean canGoForward = false;
    boolean fromSplashUrlScreen = false;
    /**
     * Lets the dialog listener classes call finish on this activity.
     */
    CustomWebViewActivity selfRef;
    WebView webView;
    ProgressBar loadingProgressBar;
    private boolean isVisible;
    /**
     * Read by the splash timer task, so a timeout while the activity is in the background does not
     * start the next screen.
     */
    boolean paused;
    /**
     * Created only in the splash flow; onDestroy removes the pending task when they exist.
     */
    private Handler delayHandler;
    private Runnable delayedTask;
    /**
     * Text shown by showMessageDialog.
     */
    String dialogMessage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Window features must be requested before setContentView adds content, or Android throws;
      // this one enables the title-bar spinner that refresh and onPageFinished switch on and off.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setContentView(R.layout.activity_custom_webview);
      TextView couponCodeTextView;
      // Starts empty so the action bar title has a string when the intent carries no title extra.
      title = "";
      selfRef=this;
      // Saved state wins over intent extras on re-creation; its keys must match those written in
      // onSaveInstanceState.
      if (savedInstanceState != null){
    	  webUrl = savedInstanceState.getString("web_url");
    	  title = savedInstanceState.getString("title");
    	  showBottomBar = savedInstanceState.getBoolean("show_bottom_bar");
    	  couponCode = savedInstanceState.getString("coupon_code");
    	  fromScanScreen = savedInstanceState.getBoolean("IS_FROM_SCAN_SCREEN");
    	  fromLocalDealsScreen = savedInstanceState.getBoolean("IS_FROM_LOCAL_DEALS_SCREEN");
    	  fromDealDetailScreen = savedInstanceState.getBoolean("IS_FROM_DEAL_DETAIL_SCREEN");
    	  dealNewsId = savedInstanceState.getString("DEAL_NEWS_ID");
    	  dealShortTitle = savedInstanceState.getString("DEAL_SHORT_TITLE");
    	  dealTitle = savedInstanceState.getString("DEAL_TITLE");
    	  dealGuid = savedInstanceState.getString("DEAL_GUID");
    	  dealExpiration = savedInstanceState.getString("DEAL_EXPIRATION");
    	  dealIconUrl = savedInstanceState.getString("DEAL_ICON_URL");
    	  dealIsBlogCategory = savedInstanceState.getBoolean("DEAL_IS_BLOG_CATEGORY");
    	  fromSplashUrlScreen = savedInstanceState.getBoolean("IS_FROM_SPLASH_URL_SCREEN");
          // Goes through the setter, which also invalidates the menu so the restored refresh or
          // stop item shows.
          setRefreshOption(savedInstanceState.getBoolean("show_refresh_option"));
      }else {
          Intent intent = getIntent();
            if(intent != null){
                if(intent.getExtras().containsKey("web_url")){
                    webUrl = intent.getExtras().getString("web_url");
                }else{   
                  webUrl ="";
                }
                if(intent.getExtras().containsKey("title")){
                	title = intent.getExtras().getString("title");
                }
                if(intent.getExtras().containsKey("show_bottom_bar")){
                	showBottomBar = intent.getExtras().getBoolean("show_bottom_bar");
                }
                if(intent.getExtras().containsKey("coupon_code")){
                	couponCode = intent.getExtras().getString("coupon_code");
                }
                if(intent.getExtras().containsKey("IS_FROM_SCAN_SCREEN")){
                	fromScanScreen = intent.getExtras().getBoolean("IS_FROM_SCAN_SCREEN");
                }
                if(intent.getExtras().containsKey("IS_FROM_LOCAL_DEALS_SCREEN")){
                	fromLocalDealsScreen = intent.getExtras().getBoolean("IS_FROM_LOCAL_DEALS_SCREEN");
                }
                // The deal fields are read only when the deal detail key is present; otherwise
                // they stay null and are used only by the deal detail share dialog.
                if(intent.getExtras().containsKey("IS_FROM_DEAL_DETAIL_SCREEN")){
                	fromDealDetailScreen = intent.getExtras().getBoolean("IS_FROM_DEAL_DETAIL_SCREEN");
                	dealNewsId = intent.getStringExtra("DEAL_NEWS_ID");
                	dealShortTitle = intent.getStringExtra("DEAL_SHORT_TITLE");
                	dealTitle = intent.getStringExtra("DEAL_TITLE");
                	dealGuid = intent.getStringExtra("DEAL_GUID");
                	dealExpiration = intent.getStringExtra("DEAL_EXPIRATION");
                	dealIconUrl = intent.getStringExtra("DEAL_ICON_URL");
                	dealIsBlogCategory = intent.getBooleanExtra("DEAL_IS_BLOG_CATEGORY", false);
                }
                // In the splash flow the address is read again from the web_url extra.
                if(intent.getExtras().containsKey("IS_FROM_SPLASH_URL_SCREEN")) {
                    fromSplashUrlScreen = intent.getExtras().getBoolean("IS_FROM_SPLASH_URL_SCREEN");
                    webUrl = intent.getExtras().getString("web_url");
                }
            }else{
              webUrl ="";
            }
      }

      loadingProgressBar = (ProgressBar) findViewById(R.id.ProgressBar_loading);
      couponCodeTextView = (TextView) findViewById(R.id.TextView_coupon_code_caption);
      couponDivider = findViewById(R.id.view01);
      // The code caption and its divider show only when a bottom bar is requested and a code is
      // present; code "ABC" shows the label_code text followed by "ABC".
      if(showBottomBar && !TextUtils.isEmpty(couponCode) ){
    	  couponCodeTextView.setText(getResources().getString(R.string.label_code)+couponCode);
    	  couponCodeTextView.setVisibility(View.VISIBLE);
    	  couponDivider.setVisibility(View.VISIBLE);  	  
      }else{
    	  couponCodeTextView.setVisibility(View.GONE);
    	  couponDivider.setVisibility(View.GONE);  	  
      }
      
      webView = (WebView)findViewById(R.id.webview);
      // JavaScript, DOM storage, the web database and the app cache are turned on; the cache may
      // grow to 1024*1024*8 = 8,388,608 bytes, and both paths sit under the app's private data
      // folder.
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDomStorageEnabled(true);
      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setDatabaseEnabled(true);
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setAppCacheEnabled(true);
      webView.getSettings().setAppCacheMaxSize(1024*1024*8); 
      webView.getSettings().setAppCachePath("/data/data/" + getPackageName() + "/cache/");
      // Installed before loadUrl so the first page's links and finish events already go through
      // the custom client.
      webView.setWebViewClient(new CustomWebViewClient());
      AppLog.log(logTag, "Url is " +webUrl);
      if(webUrl != null) {
	      if( !webUrl.startsWith( "http://" ) && !webUrl.startsWith( "https://" ) ){
	    	  webUrl = "http://"+ webUrl;
	      }
	      // refreshUrl is taken before the PDF wrap below, so a refresh from the first page
	      // reloads the direct address, not the viewer link, unless webUrl was restored wrapped.
	      refreshUrl = webUrl;
	      // PDF files are shown through the Google Docs viewer; a restored webUrl is wrapped already.
	      if(webUrl.contains(".pdf") && !webUrl.startsWith("https://docs.google.com/gview")){
	    	  // Uri.encode escapes the whole address so it fits in the single url query parameter
	    	  // of the viewer link.
	    	  webUrl = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(webUrl);
	      }
	      webView.loadUrl(webUrl);
      }
      
      
      // Escaped ampersands become plain ones in the title: "Fish &amp; Chips" shows as "Fish &
      // Chips".
      getSupportActionBar().setTitle(title.replaceAll("&amp;", "&"));
      // The home icon is shown at start; onConfigurationChanged may hide it later on phones in
      // portrait.
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      // The SMS share handlers pass this handler to HandlerUtils.dismissProgress.
      handler = new Handler();
      
      // Only splash launches start the automatic timer; other modes stay until the user leaves.
      if(fromSplashUrlScreen) {
          // Leave the splash page automatically unless the activity is paused
          delayHandler = new Handler();
          delayedTask = new Runnable() {
              
              @Override
              public void run() {
                  if (paused == false) {
                      proceedToNextScreen();
                  }
              }
          };
          // 45000 ms is 45 seconds. If the activity is paused when the task runs, the task does
          // nothing and is not posted again, so the user must then leave with continue or back.
          delayHandler.postDelayed(delayedTask, 45000);
      }
    }
    
    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      // Calls getSupportMenuInflater() to inflate the menu resource file
      if ( fromScanScreen ) {
          getSupportMenuInflater().inflate(R.menu.scan_result_menu_items, menu);
      }else if(fromLocalDealsScreen) {
    	  getSupportMenuInflater().inflate(R.menu.share_menu_items, menu);
      }else if(fromSplashUrlScreen) {
          getSupportMenuInflater().inflate(R.menu.continue_menu_item, menu);
      }else {
          getSupportMenuInflater().inflate(R.menu.share_menu_items, menu);
      }
      // Page navigation items appear only in the default mode: refresh or stop, never both, chosen
      // by showRefreshOption, then next and previous when the last finished page allowed them.
      if(!fromScanScreen && !fromLocalDealsScreen && !fromSplashUrlScreen) {
    	  if(showRefreshOption){
    		  getSupportMenuInflater().inflate(R.menu.refresh_menu_items, menu);
    	  }else{
    		  getSupportMenuInflater().inflate(R.menu.stop_page_menu_items, menu);
    	  }
    	  if(canGoForward){
    		  getSupportMenuInflater().inflate(R.menu.next_page_menu_items, menu);
    	  }
    	  if(canGoBack){
    		  getSupportMenuInflater().inflate(R.menu.previous_page_menu_items, menu);
    	  }
      }
      return true;
    }
    

    /**
     * Deal fields, filled only when the deal detail key was given or from saved state; they build
     * the text of the deal detail share dialog.
     */
    private String dealNewsId;
	String dealShortTitle, dealTitle, dealGuid;
	private String dealIconUrl;
	boolean dealIsBlogCategory;
	private String dealExpiration;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Home clears the activities above HomeTabActivity; there is no return here, so the later
    	// checks run and the superclass handler gets the item too.
    	if(item.getItemId() == android.R.id.home) {
			// The user clicked on the application icon, so
			// return to the home screen
			Intent intent = new Intent(this, HomeTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
		}	
		// Refresh switches the menu back to stop and reloads refreshUrl with the spinner on;
		// onPageFinished turns the spinner off.
		if(item.getItemId() == R.id.menu_refresh){
			setRefreshOption(false);
			if(!TextUtils.isEmpty(refreshUrl)){
				setSupportProgressBarIndeterminateVisibility(true);
				webView.loadUrl(refreshUrl);
			}
			return true;
		}else if(item.getItemId() == R.id.menu_share){
				// The deal detail dialog cannot be cancelled, so only the close, text and email
				// buttons dismiss it; print and browser are hidden.
				if(fromDealDetailScreen) {
					final Dialog dialog = new Dialog(this);
	                dialog.setCancelable(false);
	                dialog.setContentView(R.layout.dialog_product_share);
	                dialog.setTitle(getResources().getString(R.string.share_dialog_title));
	                
	                // Close button...
	                Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
	                
	    			// Link to the deal built from dealNewsId; used by the SMS text and, outside
	    			// the blog category, by the email body.
	    			final String shareUrl = "https://www.deals.example?post_type=deals&p="+dealNewsId;
	    			closeButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	    					dialog.dismiss();
	                    }
	                });
	    			
	                Button printButton = (Button)dialog.findViewById(R.id.print_in_webView_button);
	                printButton.setVisibility(View.GONE);
	                Button browserButton = (Button)dialog.findViewById(R.id.open_browser_button);
	                browserButton.setVisibility(View.GONE);
	                // share by text button..
	    			Button shareButton = (Button) dialog.findViewById(R.id.share_text_button);
	    			// The text button is hidden on devices where DeviceUtils.isSmsUnsupported
	    			// reports true.
	    			if(DeviceUtils.isSmsUnsupported()) {
	    				shareButton.setVisibility(View.GONE);
	    			} else {
	    				shareButton.setVisibility(View.VISIBLE);
	    			}
	                shareButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	String itemDetail = getResources().getString(R.string.sms_msg_deals_screen); 
							// The message is the sms_msg_deals_screen text, then the short title,
							// ": " and the deal link.
							StringBuffer sb = new StringBuffer(itemDetail)
									.append(dealShortTitle)
									.append(": ")
									.append(shareUrl);
	                        AppShareUtils.shareBySms(CustomWebViewActivity.this, sb.toString());
	            			HandlerUtils.dismissProgress(handler);
	                        dialog.dismiss();
	                        AnalyticsEvents.logShareItem(CustomWebViewActivity.this, dealTitle, "sms");
	                        GoogleAnalyticsHits.sendShareItem(CustomWebViewActivity.this, dealTitle, "sms");
	                    }
	                });
	            	
	    			// send by email button...
	    			Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
	    			shareEmail.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	Resources resources = getResources();
	                    	String emailSubText = resources.getString(R.string.email_share_text);
	        				String emailText;
	        				String title;
	        				// Blog category deals put dealGuid into the email body as the link,
	        				// others put shareUrl; the body and the email_share_text suffix are
	        				// then read as HTML.
	        				if(dealIsBlogCategory) {
	        					String decodedTitle = DeviceUtils.decode(dealTitle);
	        					emailText = String.format(resources.getString(R.string.share_using_email_body_text), decodedTitle, dealGuid);
	        				} else {
	        					String decodedTitle = DeviceUtils.decode(dealTitle);
	        					emailText = String.format(resources.getString(R.string.share_using_email_body_text), decodedTitle, shareUrl);
	        				}
	        				// The subject is the short title plus " Deal", so "Pizza" gives "Pizza
	        				// Deal".
	        				title = dealShortTitle + " Deal";
	        				Spanned shareText = Html.fromHtml(emailText + emailSubText);
	        				AppShareUtils.shareByEmail(CustomWebViewActivity.this, title, shareText);
	           				// close dialog
							dialog.dismiss();
							AnalyticsEvents.logShareItem(CustomWebViewActivity.this, dealTitle, "email");
	                        GoogleAnalyticsHits.sendShareItem(CustomWebViewActivity.this, dealTitle, "email");
	                    }
	                });
	                dialog.show();
	            }else if (fromLocalDealsScreen || fromScanScreen) {
	                final Dialog dialog = new Dialog(this);
	                dialog.setContentView(R.layout.dialog_product_share);
	                dialog.setTitle(getResources().getString(R.string.share_dialog_title));
	                
	                // Close button...
	                Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
	                closeButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	    					dialog.dismiss();
	                    }
	                });
	                
	    		    // Print button...
	    			Button printButton = (Button)dialog.findViewById(R.id.print_in_webView_button);
	    			printButton.setVisibility(View.VISIBLE);
	    			printButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	showWebBrowser(webUrl);
	                    	// close dialog
	                        dialog.dismiss();                  	
	                    }
	                });
	    			Button browserButton = (Button)dialog.findViewById(R.id.open_browser_button);
	    			browserButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	showWebBrowser(webUrl);
	                    	// close dialog
	                        dialog.dismiss();                  	
	                    }
	                });
	    			// share by text button..
	    			Button shareButton = (Button) dialog.findViewById(R.id.share_text_button);
	    			if(DeviceUtils.isSmsUnsupported()) {
	    				shareButton.setVisibility(View.GONE);
	    			} else {
	    				shareButton.setVisibility(View.VISIBLE);
	    			}
	                shareButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// Local deals send a fixed message with no address; scan results
	                    	// append webUrl to the sms_msg_deals_screen text.
	                    	if(fromLocalDealsScreen){
	                    		String itemDetail = getResources().getString(R.string.share_local_coupon_using_sms); 
                        		AppShareUtils.shareBySms(CustomWebViewActivity.this, itemDetail);
                    			HandlerUtils.dismissProgress(handler);
                    			// close dialog
	                            dialog.dismiss();
	                    	}else{
	                    		String itemDetail = getResources().getString(R.string.sms_msg_deals_screen); 
			        			StringBuffer sb = new StringBuffer(itemDetail).append(webUrl);
	                            AppShareUtils.shareBySms(CustomWebViewActivity.this, sb.toString());
	                            // close dialog
	                            dialog.dismiss();
	                    	}
	                        
	                    }
	                });
	            	
	    			// send by email button...
	    			Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
	    			shareEmail.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	    					// Local deals use a fixed subject and body; scan results put webUrl in
	    					// the body format with an empty second argument.
	    					if(fromLocalDealsScreen){
	    						Resources resources = getResources();
	    						String subject = resources.getString(R.string.share_local_coupon_subject);
	        					String bodyText = resources.getString(R.string.share_local_coupon_using_email);
	            				AppShareUtils.shareByEmail(CustomWebViewActivity.this, subject, bodyText);
	            				// close dialog
	    						dialog.dismiss();
	    					}else{
	    						Resources resources = getResources();
	            				String subject = resources.getString(R.string.share_QR_result_sub_text);
	            				String emailSubText = resources.getString(R.string.email_share_text);
	            				String emailText = String.format(resources.getString(R.string.share_using_email_body_text), webUrl, "");
	            				Spanned shareText = Html.fromHtml(emailText + emailSubText);
	            				AppShareUtils.shareByEmail(CustomWebViewActivity.this, subject, shareText);
	            				// close dialog
	    						dialog.dismiss();
	    					}
	                    }
	                });
	                dialog.show();
	            } else {
	            	final Dialog dialog = new Dialog(this);
	                dialog.setContentView(R.layout.dialog_product_share);
	                dialog.setTitle(getResources().getString(R.string.share_dialog_title));
	                
	                // Close button...
	                Button closeButton = (Button) dialog.findViewById(R.id.share_close_button);
	                closeButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	    					dialog.dismiss();
	                    }
	                });
	                
	    		    // Print button...
	    			Button printButton = (Button)dialog.findViewById(R.id.print_in_webView_button);
	    			printButton.setVisibility(View.VISIBLE);
	    			printButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	showWebBrowser(webUrl);
	                    	// close dialog
	                        dialog.dismiss();                  	
	                    }
	                });
	    			Button browserButton = (Button)dialog.findViewById(R.id.open_browser_button);
	    			browserButton.setOnClickListener(new android.view.View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	showWebBrowser(webUrl);
	                    	// close dialog
	                        dialog.dismiss();                  	
	                    }
	                });
	    			Button shareButton = (Button) dialog.findViewById(R.id.share_text_button);
	    			shareButton.setVisibility(View.GONE);
	    			Button shareEmail = (Button) dialog.findViewById(R.id.share_email_button);
	    			shareEmail.setVisibility(View.GONE);
	                dialog.show();
	            }
			return true;
		}else if(item.getItemId() == R.id.menu_next_page_item){
			// The WebView is checked again because the menu shows the state of the last finished
			// page, which can differ from its current history.
			if(webView.canGoForward()){
				webView.goForward();
			}
			return true;
		}else if(item.getItemId() == R.id.menu_previous_page_item){
			if(webView.canGoBack()){
				webView.goBack();
			}
			return true;
		}else if(item.getItemId() == R.id.menu_stop_page_item){
			setRefreshOption(true);
			webView.stopLoading();
			return true;
		}else if(item.getItemId() == R.id.menu_continue) {
		    proceedToNextScreen();
		}
    	return super.onOptionsItemSelected(item);
     }
     
     @Override
	protected void onSaveInstanceState(Bundle outState) {
	  // Keys must stay in step with the restore block in onCreate. webUrl is stored in its changed
	  // form, with the scheme and viewer prefixes already added.
	  outState.putString("web_url", webUrl);
	  outState.putString("title", title);
	  outState.putBoolean("show_bottom_bar", showBottomBar);
	  outState.putString("coupon_code", couponCode);
	  outState.putBoolean("IS_FROM_SCAN_SCREEN", fromScanScreen);
	  outState.putBoolean("IS_FROM_LOCAL_DEALS_SCREEN", fromLocalDealsScreen);
	  // Restored through setRefreshOption, which also rebuilds the menu; the back and forward
	  // flags are not saved and come back when the reloaded page finishes.
	  outState.putBoolean("show_refresh_option", showRefreshOption);
	  outState.putBoolean("IS_FROM_DEAL_DETAIL_SCREEN", fromDealDetailScreen);
	  outState.putBoolean("DEAL_IS_BLOG_CATEGORY", dealIsBlogCategory);
	  outState.putString("DEAL_NEWS_ID", dealNewsId);
	  outState.putString("DEAL_SHORT_TITLE", dealShortTitle);
	  outState.putString("DEAL_TITLE", dealTitle);
	  outState.putString("DEAL_GUID", dealGuid);
	  outState.putString("DEAL_ICON_URL", dealIconUrl);
	  outState.putString("DEAL_EXPIRATION", dealExpiration);
	  outState.putBoolean("IS_FROM_SPLASH_URL_SCREEN", fromSplashUrlScreen);
	  super.onSaveInstanceState(outState);
	}

    /**
     * Back is consumed by returning true: in the splash flow it moves on to the next screen,
     * otherwise it closes the activity without stepping back through the WebView's history. Other
     * keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVar = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)  && fromSplashUrlScreen) {
            proceedToNextScreen();
        } else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
        }else {
            returnVar = super.onKeyDown(keyCode, event);
        }
        return returnVar;
    }

    private void showWebBrowser(String url) {
        String browserUrl = url;
        // Adds the http scheme the same way onCreate does, so an address without one still opens
        // in a browser.
        if( browserUrl != null && !browserUrl.startsWith( "http://" ) && !browserUrl.startsWith( "https://" ) ){
            browserUrl = "http://"+ browserUrl;
        }
        // Failures to start the outside app, such as no app handling the address, are logged and
        // not passed on.
        try{
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(browserUrl));
            startActivity(intent);
        }catch (Exception e) {
            AppLog.error(logTag, "ShowWebBrowser()",e);
        }
    }

    /**
     * Shows dialogMessage in a dialog that cannot be cancelled, so only OK, handled by
     * ExitDialogClickListener, closes it.
     */
    private void showMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new ExitDialogKeyListener());
        builder.setIcon(R.drawable.renritec_dialog_logo).setTitle(" ").setMessage(dialogMessage).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new ExitDialogClickListener());
        builder.show();
    }

    /**
     * Consumes the first press of the search key while the dialog is shown; other keys and repeats
     * return false and get their default handling.
     */
    private final class ExitDialogKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
             return ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0));
        }
    }
    
    /**
     * OK closes the dialog, then moves on in the splash flow or finishes the activity otherwise.
     */
    private final class ExitDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
    		dialog.dismiss();
            if(fromSplashUrlScreen) {
                proceedToNextScreen();
            }else {
                selfRef.finish();
            }
        }
    }
    
    private final class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            if(url.contains(".pdf")){
            	url = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
            }
            view.loadUrl(url);
            refreshUrl = url;
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Ends the spinner started by refresh.
        	setSupportProgressBarIndeterminateVisibility(false);
        	
     	    // Both flags are set before the menu is invalidated at the end, so the rebuilt menu
     	    // sees them together.
     	    if(webView.canGoBack()){
    		   setCanGoBack(true);
    	    }else{
    		   setCanGoBack(false);
    	    }

    	    if(webView.canGoForward()){
    		   setCanGoForward(true);
    	    }else{
    		   setCanGoForward(false);
    	    }
    	    
        	// Hides the layout's loading bar once the first page finishes.
        	loadingProgressBar.setVisibility(View.GONE);
            try {
                // The page's own title replaces the window title; failures are only printed.
                setTitle(view.getTitle());//set the title to page title

            } catch (Exception e) {
              e.printStackTrace();
            }
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Analytics are sent before routing. Routing goes by priority: the preference screen when
     * "expressPref" equals "true" in any case and that screen is not yet closed, then the overlay
     * until viewed_overlay_screen is set, then setup, then home. The setup branch leaves finishing this
     * activity to StartupUtils.performStartup.
     */
    void proceedToNextScreen() {
        Resources resources = getResources();
        
        // The splash closed event is sent with the same string as category and action, then logged
        // again through AnalyticsEvents.
        Tracker myTracker = MainApplication.instance.getTracker(TrackerName.APP_TRACKER);
        myTracker.send(new HitBuilders.EventBuilder().setCategory(resources.getString(R.string.analytics_screen_food_splash_closed)).setAction(resources.getString(R.string.analytics_screen_food_splash_closed)).build());
        
        AnalyticsEvents.logEvent(this, R.string.analytics_screen_food_splash_closed);

        String expressPref = AppProperties.getProperty("expressPref", this);
        boolean isPrefScreenClosed = PreferenceScreenHelperActivity.isPreferenceScreenClosed(this);
        // Both conditions must hold: the preference screen not yet closed and the expressPref
        // property equal to "true" ignoring case; a missing property skips this branch.
        if ((!isPrefScreenClosed) && (expressPref != null && expressPref.equalsIgnoreCase("true"))) {
            Intent intent = new Intent(this, PreferenceScreenHelperActivity.class);
            startActivity(intent);
            finish();
        }
        else if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("viewed_overlay_screen", false)) {

            Intent intent = new Intent(this, OverlayActivity.class);
            startActivity(intent);
            finish();
        }
        else if (!StartupUtils.isStartupComplete(this)) {
            // This branch does not call finish; StartupUtils.performStartup decides what happens
            // to the activity.
            StartupUtils.performStartup(this);
        }
        else {
            Intent intent = new Intent(this, HomeTabActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only stores the given value in isVisible.
     */
    public final void setIsVisible(boolean visible) {
        isVisible = visible;
    }
    
    /**
     * Created in onCreate and passed by the SMS share handlers to HandlerUtils.dismissProgress.
     */
    Handler handler;
    
    @Override
    public void onDestroy() {
        // Releases drawables under the root view; the WebView cache, files on disk included, is
        // cleared only where DeviceUtils.isSmsUnsupported reports true.
        DeviceUtils.unbindDrawables(findViewById(R.id.root_view_custom_webview));
        if (webView != null) {
            if (DeviceUtils.isSmsUnsupported()){
                webView.clearCache(true);
            }
        }
        // Removes a pending splash task so it cannot start the next screen after the activity is
        // gone.
        if(delayHandler != null) {
            delayHandler.removeCallbacks(delayedTask);
        }
        System.gc();
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        // Set before the superclass call so the splash task sees it as early as possible.
        paused = true;
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after the superclass call; a splash timeout that fired while paused is not
        // rescheduled.
        paused = false;
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, so the refresh or stop item swaps
     * at once.
     */
    private void setRefreshOption(boolean showRefresh) {
        showRefreshOption = showRefresh;
    	supportInvalidateOptionsMenu();
	}

	/**
	 * Divider shown or hidden together with the coupon code caption in onCreate.
	 */
	private View couponDivider;

	/**
	 * These setters do not rebuild the menu; onPageFinished invalidates it after setting both.
	 */
	public final void setCanGoBack(boolean canGoBack) {
		this.canGoBack = canGoBack;
	}

	public final void setCanGoForward(boolean canGoForward) {
		this.canGoForward = canGoForward;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Phones in portrait hide the home icon; tablets, and phones in any other orientation,
		// show it.
		if((!DeviceUtils.isTablet(this)) && (DeviceUtils.getScreenOrientation(this)==Configuration.ORIENTATION_PORTRAIT)) {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		} else {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		super.onConfigurationChanged(newConfig);
	}
}

/*
 * Builds share, feedback and rating intents and starts them on the given context. Two pieces of
 * static state feed them. initialize must run before sendFeedback and shareApp, which read the app
 * name and version. prepareShareLink must run before reportError, which sends the kept link as the
 * mail body.
 */
package com.renritec.foodcoupons.rest.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.renritec.foodcoupons.R;

/**
 * Sharing by SMS and e-mail, the deal's error report, and the feedback, share and rating
 * entries of the More screen, all through the standard Android intents.
 */
public final class AppShareUtils {

	/** Link of the deal that reportError reports, set by prepareShareLink */
	private static String shareLink;

	/** App name and version for the feedback mail and the app share, set by initialize */
	private static String appName, appVersion;

	private AppShareUtils() {
	}

	/** Opens the SMS composer with the given text. */
	public static void shareBySms(Context context, String text) {
		// An smsto URI with no number leaves the recipient to the user; no chooser is shown.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}

	/** Lets the user pick a mail app for a message with this subject and body. */
	public static void shareByEmail(Context context, String subject, CharSequence body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_dialog_title)));
	}

	/** Keeps the link of a deal for the error report: the blog post's guid, else the deal page. */
	public static void prepareShareLink(Context context, String newsId, String guid) {
		// A non-null guid wins; otherwise newsId becomes the p parameter of the deal page link,
		// e.g. newsId "42" ends it with "&p=42".
		shareLink = (guid != null) ? guid : "https://www.coupon-site.example?post_type=deals&p=" + newsId;
	}

	/** Opens a mail to the feedback address reporting an error in the deal of prepareShareLink. */
	public static void reportError(Context context) {
		mailFeedback(context, context.getString(R.string.report_error_subject), shareLink);
	}

	public static void initialize(Context context) {
		Resources resources = context.getResources();
		appName = resources.getString(R.string.app_name);
		appVersion = resources.getString(R.string.client_version);
	}

	public static void sendFeedback(Context context) {
		// The subject is the name and version joined by a space, and the body is empty.
		mailFeedback(context, appName + " " + appVersion, "");
	}

	public static void shareApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		// share_app_text takes two arguments in order: the app name, then the store page link
		// built from the package name.
		intent.putExtra(Intent.EXTRA_TEXT, String.format(context.getString(R.string.share_app_text), appName,
				"https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_dialog_title)));
	}

	/** Opens the app's store page, in the browser when no store app is installed. */
	public static void rateApp(Context context) {
		try {
			// The market scheme opens a store app. With none installed, startActivity throws
			// ActivityNotFoundException and the web page is opened instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	private static void mailFeedback(Context context, String subject, String text) {
		// ACTION_SENDTO with a mailto URI reaches only mail apps, addressed to the resource's
		// feedback address.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_email_address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}
}

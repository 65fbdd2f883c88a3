/*
 * Reports a feed error: it URL-encodes the caller's feed_error_data into a fixed query string and
 * sends a GET whose response is ignored. It always returns null.
 */
package com.renritec.foodcoupons.rest.worker;

import android.content.Context;
import android.os.Bundle;

import com.renritec.foodcoupons.rest.network.NetworkConnection;
import com.renritec.foodcoupons.rest.network.NetworkConnection.Method;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;

public final class FeedErrorWorker extends BaseWorker {

	public static Bundle runFeedErrorWorker(Context context, Bundle intentData)
			throws UnsupportedEncodingException {

		// A missing feed_error_data makes URLEncoder.encode throw, so callers must supply it.
		String feedErrorData = URLEncoder.encode(intentData.getString("feed_error_data"), "UTF-8");
		StringBuilder sb = new StringBuilder("https://www.couponshop.example/apperror.php?id=1&data=feed_error_data");
		int index = sb.indexOf("feed_error_data");
		// The 15 replaced characters are the length of the feed_error_data token, so only the
		// placeholder is swapped; for example, "a b&c" goes in as "a+b%26c".
		sb.replace(index, index + 15, feedErrorData);
		String url = sb.toString();
		
		ArrayList<Header> headers = buildHeaders(context);
		
		NetworkConnection.request(url, Method.GET, null, headers, false, context);
		
		return null;
	}
}

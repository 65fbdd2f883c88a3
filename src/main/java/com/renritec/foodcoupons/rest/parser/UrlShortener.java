package com.renritec.foodcoupons.rest.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import com.renritec.foodcoupons.rest.common.AppLog;

/**
 * Posts a long URL as a JSON body to the given endpoint and returns the response body parsed as a
 * JSONObject.
 */
public final class UrlShortener {

	public static JSONObject shortenUrl(String url, String longUrl) {
		// Kept per call, so calls on several threads, or a failed call after a good one, never
		// hand back another call's result: a failed request gives null.
		InputStream is = null;
		JSONObject jObj = null;
		String json = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			// JSONObject.quote escapes the URL and wraps it in quotes, so a URL containing a quote
			// or backslash still gives a valid JSON body.
			httpPost.setEntity(new StringEntity("{\"longUrl\":" + JSONObject.quote(longUrl)
					+ "}"));
			httpPost.setHeader("Content-Type", "application/json");
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets a newline appended; whitespace between tokens does not change how
				// the JSON parses.
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			AppLog.error("URLShortenerFactory",
					"Error in parsing " + e.toString());
		} finally {
			// Closes the connection, also when reading failed part way.
			httpClient.getConnectionManager().shutdown();
		}

		// try parse the string to a JSON object
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			AppLog.error("URLShortenerFactory",
					"Error parsing data " + e.toString());
		}

		return jObj;
	}
}

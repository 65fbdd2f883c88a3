/*
 * Performs one blocking HTTP exchange with HttpURLConnection and returns it as a NetworkResponse.
 * Parameters are URL-encoded into a query string, which goes in the URL for GET and becomes the
 * request body otherwise unless an explicit body is given. The status is checked before any reply
 * is read, and the reply is either read fully as UTF-8 text or handed back as an open stream.
 */
package com.renritec.foodcoupons.rest.network;

import android.content.Context;

import com.renritec.foodcoupons.rest.common.AppLog;
import com.renritec.foodcoupons.rest.common.EncodingUtil;
import com.renritec.foodcoupons.rest.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * Sends the workers' requests to the backend. Any I/O failure or a status outside 2xx is thrown as
 * ConnectionException.
 */
public final class NetworkConnection {

	public enum Method {
		GET, POST, PUT, DELETE
	}

	/**
	 * params go as the query string for GET, as a form body otherwise. With stream set,
	 * the reply comes back open in NetworkResponse.stream instead of read into body.
	 */
	public static NetworkResponse request(String url, Method method, HashMap<String, String> params,
			ArrayList<Header> headers, boolean stream, Context context) {
		// Always sends the headers and never an explicit body, so params alone decide what is
		// sent.
		return requestWithBody(url, method, params, headers, true, null, stream, context);
	}

	/**
	 * A non-null body is sent as it is (JSON when it starts with '{', form text otherwise) in
	 * place of the params; sendHeaders adds the headers to the request.
	 */
	public static NetworkResponse requestWithBody(String url, Method method, HashMap<String, String> params,
			ArrayList<Header> headers, boolean sendHeaders, String body, boolean stream, Context context) {
		String query = encode(params);
		boolean inUrl = method == Method.GET;
		// A URL that already has a query gets '&': "/p?a=1" with params b=2 becomes "/p?a=1&b=2".
		// For other methods an explicit body replaces the params, and with GET a body is never
		// sent.
		if (inUrl && query.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
		} else if (!inUrl && body == null) {
			body = query;
		}
		AppLog.log("NetworkConnection", method + " : " + url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method.name());
			if (sendHeaders && headers != null) {
				for (Header header : headers) {
					connection.addRequestProperty(header.getName(), header.getValue());
				}
			}
			if (!inUrl) {
				connection.setDoOutput(true);
				// With neither params nor body, an empty body goes out as an empty form.
				connection.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json"
						: "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			// ConnectionException is unchecked, so it leaves through the IOException catch below
			// unchanged; the connection is closed first because no stream will be returned.
			if (status < 200 || status > 299) {
				connection.disconnect();
				throw new ConnectionException("HTTP " + status + " from " + url, null);
			}
			NetworkResponse response = new NetworkResponse();
			if (stream) {
				// The connection stays open for the caller, who must close the stream when done.
				response.stream = connection.getInputStream();
			} else {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Bytes are collected before decoding, so a multibyte character split across two
				// reads still decodes as one.
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				response.body = bytes.toString("UTF-8");
			}
			return response;
		} catch (IOException e) {
			throw new ConnectionException("Request failed: " + url, e);
		}
	}

	/**
	 * Pairs come in HashMap order, so parameter order is unspecified; null or empty params give
	 * "", which adds nothing to the URL.
	 */
	private static String encode(HashMap<String, String> params) {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(EncodingUtil.encodeParam(param.getKey(), false)).append('=')
						.append(EncodingUtil.encodeParam(param.getValue(), false));
			}
		}
		return query.toString();
	}
}

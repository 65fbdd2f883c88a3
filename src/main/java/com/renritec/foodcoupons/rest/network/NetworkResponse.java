/*
 * Holds one reply: body for text requests, stream for stream requests; the other stays null.
 */
package com.renritec.foodcoupons.rest.network;

import java.io.InputStream;

/**
 * One reply of the backend: the body as text, or the open stream when the caller asked for it.
 */
public final class NetworkResponse {

	public String body;

	/** Set instead of body for stream requests; the caller closes it. */
	public InputStream stream;
}

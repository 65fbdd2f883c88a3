/*
 * Unchecked, so network failures reach callers without throws clauses; the cause is null for
 * status errors.
 */
package com.renritec.foodcoupons.rest.exception;

/**
 * Thrown when the backend cannot be reached, or answers with an error status.
 */
public class ConnectionException extends RuntimeException {

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.store;

/**
 * Store exception.
 */
public class StoreException extends RuntimeException {


	/**
	 * Creates a new exception.
	 *
	 * @param message The message.
	 */
	public StoreException(final String message) {
		super(message);
	}


	/**
	 * Creates a new exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

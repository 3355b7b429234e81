/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk;

/**
 * Parse exception.
 */
public class ParseException extends Exception {


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 */
	public ParseException(final String message) {
		// Unlike the SDK class, which extends GeneralException, this stub extends Exception
		// directly and carries no error object.
		super(message);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public ParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

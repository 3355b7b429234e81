/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.jose;

/**
 * JOSE / key exception.
 */
public class JOSEException extends Exception {


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The message.
	 */
	public JOSEException(final String message) {
		super(message);
	}


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public JOSEException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

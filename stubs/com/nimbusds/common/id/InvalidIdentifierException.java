/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.id;

/**
 * Invalid identifier (bad HMAC or malformed) exception.
 */
public class InvalidIdentifierException extends Exception {


	/**
	 * Creates a new invalid identifier exception.
	 *
	 * @param message The message.
	 */
	public InvalidIdentifierException(final String message) {
		super(message);
	}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.config;

/**
 * Configuration exception.
 */
public class ConfigurationException extends RuntimeException {


	/**
	 * Creates a new exception.
	 *
	 * @param message The message.
	 */
	public ConfigurationException(final String message) {
		super(message);
	}


	/**
	 * Creates a new exception.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.thetransactioncompany.util;

/**
 * Property parse exception.
 */
public class PropertyParseException extends Exception {


	/**
	 * The property key.
	 */
	private final String propertyKey;


	/**
	 * Creates a new property parse exception.
	 *
	 * @param message     The message.
	 * @param propertyKey The property key.
	 */
	public PropertyParseException(final String message, final String propertyKey) {
		this(message, propertyKey, null);
	}


	/**
	 * Creates a new property parse exception.
	 *
	 * @param message       The message.
	 * @param propertyKey   The property key.
	 * @param propertyValue The property value, appended to the message,
	 *                      {@code null} if none.
	 */
	public PropertyParseException(final String message, final String propertyKey, final String propertyValue) {
		super(propertyValue != null ? message + ": " + propertyValue : message);
		this.propertyKey = propertyKey;
	}


	/**
	 * Returns the property key.
	 *
	 * @return The property key.
	 */
	public String getPropertyKey() {
		return propertyKey;
	}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.thetransactioncompany.util;

import java.util.Properties;

/**
 * Typed retrieval of properties.
 */
public class PropertyRetriever {


	/**
	 * The properties.
	 */
	private final Properties props;


	/**
	 * Creates a new property retriever.
	 *
	 * @param props The properties. Must not be {@code null}.
	 */
	public PropertyRetriever(final Properties props) {
		this.props = props;
	}


	/**
	 * Returns the properties.
	 *
	 * @return The properties.
	 */
	public Properties getProperties() {
		return props;
	}


	/**
	 * Returns an optional string property.
	 *
	 * @param key      The property key.
	 * @param defaultValue The default value.
	 *
	 * @return The trimmed value, the default if missing or blank.
	 */
	public String getOptString(final String key, final String defaultValue) {
		String value = props.getProperty(key);
		return value == null || value.isBlank() ? defaultValue : value.trim();
	}


	/**
	 * Returns an optional integer property.
	 *
	 * @param key          The property key.
	 * @param defaultValue The default value.
	 *
	 * @return The value, the default if missing or blank.
	 *
	 * @throws PropertyParseException If the value is not an integer.
	 */
	public int getOptInt(final String key, final int defaultValue)
		throws PropertyParseException {

		String value = getOptString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid integer property", key, value);
		}
	}


	/**
	 * Returns an optional enumeration property.
	 *
	 * @param key          The property key.
	 * @param enumClass    The enumeration class.
	 * @param defaultValue The default value.
	 * @param <T>          The enumeration type.
	 *
	 * @return The value, the default if missing or blank.
	 *
	 * @throws PropertyParseException If the value is not a constant of
	 *                                the enumeration.
	 */
	public <T extends Enum<T>> T getOptEnum(final String key, final Class<T> enumClass, final T defaultValue)
		throws PropertyParseException {

		String value = getOptString(key, null);
		if (value == null) {
			return defaultValue;
		}
		for (T constant: enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value)) {
				return constant;
			}
		}
		throw new PropertyParseException("Invalid enumeration property", key, value);
	}
}

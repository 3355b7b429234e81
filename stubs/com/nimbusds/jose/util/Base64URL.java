/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.jose.util;

import java.util.Base64;

import net.minidev.json.JSONValue;

/**
 * Base64URL-encoded string value, without padding.
 */
public class Base64URL {


	/**
	 * The Base64URL-encoded value.
	 */
	private final String value;


	/**
	 * Creates a new Base64URL value.
	 *
	 * @param base64URL The Base64URL-encoded string. Must not be
	 *                  {@code null}.
	 */
	public Base64URL(final String base64URL) {
		if (base64URL == null) {
			throw new IllegalArgumentException("The Base64URL value must not be null");
		}
		this.value = base64URL;
	}


	/**
	 * Base64URL-encodes the specified bytes.
	 *
	 * @param bytes The bytes to encode. Must not be {@code null}.
	 *
	 * @return The Base64URL value.
	 */
	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}


	/**
	 * Decodes this Base64URL value.
	 *
	 * @return The decoded bytes.
	 *
	 * @throws IllegalArgumentException If the value is not valid
	 *                                  Base64URL.
	 */
	public byte[] decode() {
		return Base64.getUrlDecoder().decode(value);
	}


	/**
	 * Returns the value as a quoted JSON string.
	 *
	 * @return The JSON string.
	 */
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o instanceof Base64URL && value.equals(o.toString());
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}

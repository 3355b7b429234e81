/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

import net.minidev.json.JSONValue;

/**
 * Tenant identifier (TID).
 */
public final class TID {


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new tenant ID.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public TID(final String value) {
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The tenant ID must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	public String getValue() {
		return value;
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
		return o instanceof TID other && value.equals(other.value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}

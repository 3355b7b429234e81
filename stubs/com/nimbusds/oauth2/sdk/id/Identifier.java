/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.id;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minidev.json.JSONValue;

/**
 * The base class for string identifiers.
 */
public abstract class Identifier {


	/**
	 * The value.
	 */
	private final String value;


	/**
	 * Creates a new identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	protected Identifier(final String value) {
		// Unlike the SDK class, this stub has no constructor that generates a random value.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The value must not be null or blank");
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


	/**
	 * Returns the values of the specified identifiers.
	 *
	 * @param ids The identifiers, {@code null} if none.
	 *
	 * @return The values, {@code null} if none.
	 */
	public static List<String> toStringList(final Collection<? extends Identifier> ids) {
		if (ids == null) {
			return null;
		}
		List<String> values = new ArrayList<>(ids.size());
		ids.forEach(id -> values.add(id.getValue()));
		return values;
	}


	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && value.equals(((Identifier) o).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}

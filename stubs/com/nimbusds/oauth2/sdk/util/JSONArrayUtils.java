/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONArray;

/**
 * JSON array utilities.
 */
public final class JSONArrayUtils {


	/**
	 * Parses a JSON array.
	 *
	 * @param s The JSON array string.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If the string isn't a JSON array.
	 */
	public static JSONArray parse(final String s)
		throws ParseException {

		if (JSONObjectUtils.parseJSON(s) instanceof JSONArray a) {
			return a;
		}
		throw new ParseException("The JSON entity is not an array");
	}


	private JSONArrayUtils() {}
}

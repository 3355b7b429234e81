/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.util;

import com.nimbusds.oauth2.sdk.ParseException;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * JSON object utilities. JSON integers are returned as {@link Long}.
 */
public final class JSONObjectUtils {


	/**
	 * Parses a JSON value.
	 *
	 * @param s The JSON string.
	 *
	 * @return The JSON value.
	 *
	 * @throws ParseException If the string isn't valid JSON.
	 */
	static Object parseJSON(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON string must not be null");
		}
		try {
			return new JSONParser(JSONParser.USE_HI_PRECISION_FLOAT | JSONParser.ACCEPT_TAILLING_SPACE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}
	}


	/**
	 * Parses a JSON object.
	 *
	 * @param s The JSON object string.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the string isn't a JSON object.
	 */
	public static JSONObject parse(final String s)
		throws ParseException {

		if (parseJSON(s) instanceof JSONObject o) {
			return o;
		}
		throw new ParseException("The JSON entity is not an object");
	}


	/**
	 * Returns {@code true} if the JSON object has the specified member.
	 *
	 * @param o   The JSON object, may be {@code null}.
	 * @param key The member name.
	 *
	 * @return {@code true} if the member is present.
	 */
	public static boolean containsKey(final JSONObject o, final String key) {
		return o != null && o.containsKey(key);
	}


	/**
	 * Returns the member of the specified type.
	 */
	private static <T> T get(final JSONObject o, final String key, final Class<T> type)
		throws ParseException {

		Object value = o.get(key);
		if (value == null) {
			throw new ParseException("Missing JSON object member with key " + key);
		}
		if (! type.isInstance(value)) {
			throw new ParseException("Unexpected type of JSON object member with key " + key);
		}
		return type.cast(value);
	}


	/**
	 * Returns a string member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string.
	 *
	 * @throws ParseException If missing or not a string.
	 */
	public static String getString(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, String.class);
	}


	/**
	 * Returns a number member as a long.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The long value.
	 *
	 * @throws ParseException If missing or not a number.
	 */
	public static long getLong(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, Number.class).longValue();
	}


	/**
	 * Returns a JSON object member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If missing or not a JSON object.
	 */
	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {
		return get(o, key, JSONObject.class);
	}


	/**
	 * Returns a string list member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string list.
	 *
	 * @throws ParseException If missing or not an array of strings.
	 */
	public static List<String> getStringList(final JSONObject o, final String key)
		throws ParseException {

		List<String> list = new ArrayList<>();
		for (Object item: get(o, key, List.class)) {
			if (! (item instanceof String s)) {
				throw new ParseException("JSON object member with key " + key + " must be an array of strings");
			}
			list.add(s);
		}
		return list;
	}


	/**
	 * Returns a string array member.
	 *
	 * @param o   The JSON object.
	 * @param key The member name.
	 *
	 * @return The string array.
	 *
	 * @throws ParseException If missing or not an array of strings.
	 */
	public static String[] getStringArray(final JSONObject o, final String key)
		throws ParseException {
		return getStringList(o, key).toArray(new String[0]);
	}


	private JSONObjectUtils() {}
}

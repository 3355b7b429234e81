/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/". The keys are kept as their
 * JSON objects.
 */
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * JSON Web Key (JWK) set.
 */
public class JWKSet {


	/**
	 * The keys, as JSON objects.
	 */
	private final List<JSONObject> keys;


	/**
	 * Creates a new JWK set.
	 *
	 * @param keys The keys, as JSON objects.
	 */
	public JWKSet(final List<JSONObject> keys) {
		this.keys = Collections.unmodifiableList(keys);
	}


	/**
	 * Returns the keys.
	 *
	 * @return The keys, as JSON objects.
	 */
	public List<JSONObject> getKeys() {
		return keys;
	}


	/**
	 * Parses a JWK set from the specified JSON object string
	 * ({@code {"keys":[...]}}).
	 *
	 * @param s The JSON object string.
	 *
	 * @return The JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static JWKSet parse(final String s)
		throws ParseException {

		try {
			JSONObject o = (JSONObject) new JSONParser(JSONParser.MODE_RFC4627).parse(s);
			List<JSONObject> keys = new ArrayList<>();
			for (Object key: (JSONArray) o.get("keys")) {
				// Unlike Nimbus JOSE+JWT, which parses each key as a JWK, keys go unchecked here.
				keys.add((JSONObject) key);
			}
			return new JWKSet(keys);
		} catch (Exception e) {
			throw new ParseException("Invalid JWK set: " + e.getMessage(), 0);
		}
	}
}

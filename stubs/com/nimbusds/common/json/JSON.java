/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.json;

import net.minidev.json.JSONObject;

/**
 * JSON serialisation.
 */
public final class JSON {


	/**
	 * Serialises the specified JSON object to compact JSON text.
	 *
	 * @param o The JSON object. Must not be {@code null}.
	 *
	 * @return The JSON text.
	 */
	public static String toJSON(final JSONObject o) {
		return o.toJSONString();
	}


	private JSON() {}
}

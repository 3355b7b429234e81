/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.util;

import java.util.Map;

/**
 * Map utilities.
 */
public final class MapUtils {


	/**
	 * Returns {@code true} if the map has at least one entry.
	 *
	 * @param map The map, may be {@code null}.
	 *
	 * @return {@code true} if not empty.
	 */
	public static boolean isNotEmpty(final Map<?, ?> map) {
		return map != null && ! map.isEmpty();
	}


	private MapUtils() {}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.util;

import java.util.Collection;

/**
 * Collection utilities.
 */
public final class CollectionUtils {


	/**
	 * Returns {@code true} if the collection has at least one item.
	 *
	 * @param collection The collection, may be {@code null}.
	 *
	 * @return {@code true} if not empty.
	 */
	public static boolean isNotEmpty(final Collection<?> collection) {
		return collection != null && ! collection.isEmpty();
	}


	private CollectionUtils() {}
}

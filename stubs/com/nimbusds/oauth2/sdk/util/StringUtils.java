/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.util;

/**
 * String utilities.
 */
public final class StringUtils {


	/**
	 * Returns {@code true} if the string is {@code null}, empty or
	 * whitespace only.
	 *
	 * @param s The string.
	 *
	 * @return {@code true} if blank.
	 */
	public static boolean isBlank(final String s) {
		return s == null || s.isBlank();
	}


	/**
	 * Returns {@code true} if the string is not blank.
	 *
	 * @param s The string.
	 *
	 * @return {@code true} if not blank.
	 */
	public static boolean isNotBlank(final String s) {
		return ! isBlank(s);
	}


	private StringUtils() {}
}

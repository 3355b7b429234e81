/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.id;

/**
 * Subject (end-user) identifier.
 */
public final class Subject extends Identifier {


	/**
	 * Creates a new identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public Subject(final String value) {
		super(value);
	}
}

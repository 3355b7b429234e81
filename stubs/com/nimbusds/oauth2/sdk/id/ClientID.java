/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.oauth2.sdk.id;

/**
 * Client (relying party) identifier.
 */
public final class ClientID extends Identifier {


	/**
	 * Creates a new identifier.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public ClientID(final String value) {
		super(value);
	}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.id.Identifier;

/**
 * Authentication Context Class Reference (ACR).
 */
public final class ACR extends Identifier {


	/**
	 * Creates a new ACR.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public ACR(final String value) {
		super(value);
	}
}

/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Identifier;

/**
 * Tenant identifier (TID).
 */
public final class TID extends Identifier {


	/**
	 * Creates a new tenant ID.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public TID(final String value) {
		super(value);
	}
}

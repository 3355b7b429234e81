/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.id;

import com.nimbusds.oauth2.sdk.id.Identifier;

/**
 * Session identifier (SID).
 */
public final class SID extends Identifier {


	/**
	 * Creates a new SID.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public SID(final String value) {
		super(value);
	}
}

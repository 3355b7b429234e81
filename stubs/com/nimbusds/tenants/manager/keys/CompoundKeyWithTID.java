/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager.keys;

import com.nimbusds.tenants.manager.TID;

/**
 * Base class for cache keys with an optional tenant ID.
 */
public abstract class CompoundKeyWithTID {


	/**
	 * The tenant ID, {@code null} if none.
	 */
	private final TID tenantID;


	/**
	 * Creates a new compound key.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	protected CompoundKeyWithTID(final TID tenantID) {
		this.tenantID = tenantID;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if none.
	 */
	public TID getTenantID() {
		return tenantID;
	}
}

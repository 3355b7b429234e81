/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

/**
 * Tenant unavailable (not specified or unknown) exception.
 */
public class TenantUnavailableException extends Exception {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The message.
	 */
	public TenantUnavailableException(final String message) {
		super(message);
	}
}

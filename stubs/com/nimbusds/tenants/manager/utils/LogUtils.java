/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager.utils;

import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * Tenant tags for log lines.
 */
public final class LogUtils {


	/**
	 * Returns the tenant tag for a log line.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The tag, empty for a single tenant.
	 */
	public static String log(final TenantContext tenantCtx) {
		return log(tenantCtx.getTenantID());
	}


	/**
	 * Returns the tenant tag for a log line.
	 *
	 * @param tenantID The tenant ID, {@code null} for a single tenant.
	 *
	 * @return The tag, empty for a single tenant.
	 */
	public static String log(final TID tenantID) {
		return tenantID != null ? " [tid=" + tenantID + "]" : "";
	}


	private LogUtils() {}
}

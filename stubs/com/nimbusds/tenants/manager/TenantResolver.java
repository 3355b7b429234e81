/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.List;

/**
 * Resolves the tenant context of a request. A single tenant deployment
 * resolves its one context whatever the headers; a multi-tenant one by the
 * Tenant-ID, else by the Issuer.
 */
public class TenantResolver {


	/**
	 * The tenant contexts.
	 */
	private final List<TenantContext> tenants;


	/**
	 * Creates a new tenant resolver.
	 *
	 * @param tenants The tenant contexts: one without a tenant ID for a
	 *                single tenant deployment.
	 */
	public TenantResolver(final List<TenantContext> tenants) {
		this.tenants = List.copyOf(tenants);
	}


	/**
	 * Returns {@code true} for a single tenant deployment.
	 *
	 * @return {@code true} for a single tenant.
	 */
	public boolean isForSingleTenantDeployment() {
		return tenants.size() == 1 && tenants.get(0).getTenantID() == null;
	}


	/**
	 * Returns {@code true} for a multi-tenant deployment.
	 *
	 * @return {@code true} for multiple tenants.
	 */
	public boolean isForMultiTenantDeployment() {
		return ! isForSingleTenantDeployment();
	}


	/**
	 * Resolves the tenant context from the Issuer and Tenant-ID header
	 * values.
	 *
	 * @param issuerHeader The Issuer header, {@code null} if none.
	 * @param tidHeader    The Tenant-ID header, {@code null} if none.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no tenant was specified or
	 *                                    found.
	 */
	public TenantContext resolveTenantContext(final String issuerHeader, final String tidHeader)
		throws TenantUnavailableException {

		return resolveTenantContext(
			issuerHeader == null || issuerHeader.isBlank() ? null : new Issuer(issuerHeader.trim()),
			tidHeader == null || tidHeader.isBlank() ? null : new TID(tidHeader.trim()));
	}


	/**
	 * Resolves the tenant context.
	 *
	 * @param issuer   The issuer, {@code null} if not specified.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no tenant was specified or
	 *                                    found.
	 */
	public TenantContext resolveTenantContext(final Issuer issuer, final TID tenantID)
		throws TenantUnavailableException {

		if (isForSingleTenantDeployment()) {
			return tenants.get(0);
		}
		if (tenantID == null && issuer == null) {
			throw new TenantUnavailableException("Missing tenant: Specify a Tenant-ID or Issuer header");
		}
		for (TenantContext ctx: tenants) {
			if (tenantID != null ? tenantID.equals(ctx.getTenantID()) : issuer.equals(ctx.getIssuer())) {
				return ctx;
			}
		}
		throw new TenantUnavailableException("Unknown tenant: " + (tenantID != null ? tenantID : issuer));
	}
}

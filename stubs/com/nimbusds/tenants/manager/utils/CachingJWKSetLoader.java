/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager.utils;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.text.ParseException;

/**
 * Loads the OpenID provider JWK set of a tenant ({@code op.jwkSet}) and
 * caches it in the tenant context.
 */
public final class CachingJWKSetLoader {


	/**
	 * The tenant property of the OpenID provider JWK set.
	 */
	public static final String PROPERTY_NAME = "op.jwkSet";


	/**
	 * Loads the OpenID provider JWK set of the tenant.
	 *
	 * @param tenantCtx The tenant context.
	 *
	 * @return The JWK set.
	 *
	 * @throws JOSEException If the JWK set is missing or invalid.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx)
		throws JOSEException {

		JWKSet jwkSet = tenantCtx.getAttribute(PROPERTY_NAME, JWKSet.class);
		if (jwkSet != null) {
			return jwkSet;
		}
		String json = tenantCtx.getTenantProperties().getProperty(PROPERTY_NAME);
		if (json == null) {
			throw new JOSEException("Missing tenant property " + PROPERTY_NAME);
		}
		try {
			jwkSet = JWKSet.parse(json);
		} catch (ParseException e) {
			throw new JOSEException(e.getMessage(), e);
		}
		tenantCtx.setAttribute(PROPERTY_NAME, jwkSet);
		return jwkSet;
	}


	private CachingJWKSetLoader() {}
}

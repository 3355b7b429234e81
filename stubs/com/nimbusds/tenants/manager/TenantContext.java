/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tenant context: the tenant ID, issuer, properties and cached attributes.
 */
public class TenantContext {


	/**
	 * The tenant ID, {@code null} for a single tenant.
	 */
	private final TID tenantID;


	/**
	 * The issuer.
	 */
	private final Issuer issuer;


	/**
	 * The tenant properties.
	 */
	private final Properties tenantProperties;


	/**
	 * The attributes.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();


	/**
	 * Creates a new tenant context.
	 *
	 * @param tenantID         The tenant ID, {@code null} for a single
	 *                         tenant.
	 * @param issuer           The issuer. Must not be {@code null}.
	 * @param tenantProperties The tenant properties. Must not be
	 *                         {@code null}.
	 */
	public TenantContext(final TID tenantID, final Issuer issuer, final Properties tenantProperties) {
		if (issuer == null) {
			throw new IllegalArgumentException("The issuer must not be null");
		}
		this.tenantID = tenantID;
		this.issuer = issuer;
		this.tenantProperties = tenantProperties;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} for a single tenant.
	 */
	public TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Returns the tenant properties (mutable).
	 *
	 * @return The tenant properties.
	 */
	public Properties getTenantProperties() {
		return tenantProperties;
	}


	/**
	 * Sets an attribute.
	 *
	 * @param name  The attribute name.
	 * @param value The value.
	 */
	public void setAttribute(final String name, final Object value) {
		attributes.put(name, value);
	}


	/**
	 * Returns an attribute.
	 *
	 * @param name The attribute name.
	 * @param type The attribute class.
	 * @param <T>  The attribute type.
	 *
	 * @return The attribute, {@code null} if none or of another type.
	 */
	public <T> T getAttribute(final String name, final Class<T> type) {
		Object value = attributes.get(name);
		return type.isInstance(value) ? type.cast(value) : null;
	}
}

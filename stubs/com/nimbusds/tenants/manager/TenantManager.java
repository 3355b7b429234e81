/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Loads the tenants from a properties file. Single tenant (no
 * {@code tenants} key): {@code op.issuer}, {@code op.jwkSet} and the other
 * settings. Multi-tenant: {@code tenants=a,b}, then each tenant's
 * properties with its ID and a dot as prefix.
 */
public final class TenantManager {


	/**
	 * {@code true} once a multi-tenant configuration was loaded.
	 */
	private static volatile boolean loadedMultiTenant = false;


	/**
	 * Returns {@code true} if the last loaded tenant configuration was
	 * multi-tenant.
	 *
	 * @return {@code true} for multi-tenant.
	 */
	public static boolean isLoadedMultiTenant() {
		return loadedMultiTenant;
	}


	/**
	 * Loads the tenants from the specified properties.
	 *
	 * @param props The properties.
	 *
	 * @return The tenant resolver.
	 *
	 * @throws IllegalArgumentException On a missing issuer or tenant.
	 */
	public static TenantResolver load(final Properties props) {

		String tenantIDs = props.getProperty("tenants");
		List<TenantContext> tenants = new ArrayList<>();

		if (tenantIDs == null || tenantIDs.isBlank()) {
			Properties tenantProps = new Properties();
			tenantProps.putAll(props);
			tenants.add(new TenantContext(null, new Issuer(props.getProperty("op.issuer", "").trim()), tenantProps));
		} else {
			for (String id: tenantIDs.split(",")) {
				String prefix = id.trim() + ".";
				Properties tenantProps = new Properties();
				props.stringPropertyNames().stream()
					.filter(name -> name.startsWith(prefix))
					.forEach(name -> tenantProps.setProperty(name.substring(prefix.length()), props.getProperty(name)));
				tenants.add(new TenantContext(new TID(id.trim()), new Issuer(tenantProps.getProperty("op.issuer", "").trim()), tenantProps));
			}
		}

		loadedMultiTenant = tenantIDs != null && ! tenantIDs.isBlank();
		return new TenantResolver(tenants);
	}


	private TenantManager() {}
}

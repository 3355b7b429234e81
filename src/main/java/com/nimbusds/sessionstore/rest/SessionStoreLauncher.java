package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.impl.InfinispanSubjectSessionStore;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.thetransactioncompany.util.PropertyFilter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Properties;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject session store launcher: Creates and starts a subject session store
 * backed by Infinispan based on a configuration file. Deploys the store as a
 * servlet context attribute.
 */
public class SessionStoreLauncher implements ServletContextListener {


	/**
	 * The public name for the context parameter that specifies the
	 * configuration file (properties format) for the local subject session
	 * stores.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "sessionStore.configurationFile";


	/**
	 * The public name for the subject session store servlet context
	 * attribute.
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = SubjectSessionStore.class.getName();


	/**
	 * The subject session store.
	 */
	private InfinispanSubjectSessionStore sessionStore;


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		final ServletContext servletContext = sce.getServletContext();

		// Another listener must have published the cache manager under this attribute name before
		// this one runs; otherwise startup fails here.
		final EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) servletContext.
				getAttribute("org.infinispan.manager.EmbeddedCacheManager");

		if (cacheManager == null) {
			String msg = "[SS0301] Infinispan cache manager not found in servlet context";
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg);
		}

		Loggers.MAIN.info("[SS0300] Infinispan cache manager status: {}", cacheManager.getStatus());

		// The tenant resolver must likewise already be in the servlet context.
		TenantResolver tr = (TenantResolver) servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);

		if (tr == null) {
			String msg = "[SS0312] Tenant manager not found in servlet context";
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg);
		}

		InternalConfiguration internalConfig;
		try {
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN);

			// Process override system properties
			Properties overriddenProps = PropertyFilter.filterWithPrefix(InternalConfiguration.PREFIX, System.getProperties());
			Loggers.MAIN.info("[SS0307] Overriding system properties: {}", overriddenProps.keySet());
			// Later puts win, so a system property with the internal prefix replaces the file's
			// value for the same key.
			props.putAll(overriddenProps);

			// Init internal config
			internalConfig = new InternalConfiguration(props);
			internalConfig.log();

		} catch (Exception e) {
			// Any load or parse error is rethrown as the unchecked StoreException, which aborts
			// context startup.
			String msg = "[SS0308] Couldn't load internal subject session store configuration: " + e.getMessage();
			Loggers.MAIN.fatal(msg, e);
			throw new StoreException(msg, e);
		}

		// Runs before the store is created. A failure here throws, so no store is created or
		// published.
		processSingleTenantConfiguration(tr, servletContext);

		// Create session store instance
		try {
			// The field is assigned only if construction succeeds.
			this.sessionStore = new InfinispanSubjectSessionStore(internalConfig, cacheManager);

		} catch (Exception e) {

			String msg = "[SS0303] Couldn't create subject session store: " + e.getMessage();
			Loggers.MAIN.fatal(msg, e);
			throw new StoreException(msg, e);
		}

		// Generate startup message
		Loggers.MAIN.info("[SS0304] Started subject session store");

		// store instance in servlet context
		servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, sessionStore);
	}


	/**
	 * For single tenant deployments loads the tenant configuration and
	 * caches it into the tenant context.
	 */
	private void processSingleTenantConfiguration(final TenantResolver tenantResolver, final ServletContext servletContext) {

		// Multi-tenant deployments load no tenant configuration at startup.
		if (! tenantResolver.isForSingleTenantDeployment()) {
			return;
		}

		TenantContext singleTenantCtx;

		try {
			// Called with no issuer; this is reached only for a single-tenant deployment.
			singleTenantCtx = tenantResolver.resolveTenantContext((Issuer)null, null);

		} catch (TenantUnavailableException e) {
			String msg = "[SS0313] Single tenant resolve error: " + e;
			Loggers.MAIN.fatal(msg);
			throw new StoreException(msg, e);
		}

		try {
			// Reads the same configuration file a second time, into the single tenant's
			// properties.
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN);
			singleTenantCtx.getTenantProperties().putAll(props);

			// Process override system properties
			Properties overriddenProps = PropertyFilter.filterWithPrefix(TenantConfiguration.PREFIX, System.getProperties());
			Loggers.MAIN.info("[SS0306] Overriding system properties: {}", overriddenProps.keySet());
			// Applied after the file's values, so a system property with the tenant prefix
			// overrides the file for the same key.
			singleTenantCtx.getTenantProperties().putAll(overriddenProps);

			// Create and cache initial config
			TenantConfiguration config = new TenantConfiguration(singleTenantCtx.getTenantProperties());
			config.log();
			config.cacheInto(singleTenantCtx);

		} catch (Exception e) {

			String msg = "[SS0302] Couldn't load subject session store configuration: " + e.getMessage();
			Loggers.MAIN.fatal(msg, e);
			throw new StoreException(msg, e);
		}
	}


	@Override
	public void contextDestroyed(ServletContextEvent sce) {

		// The field stays null when initialization failed before or during store creation, so
		// there is nothing to shut down.
		if (sessionStore == null) {
			// we're done!
			return;
		}

		sessionStore.shutdown();

		Loggers.MAIN.info("[SS0305] Shut down subject session store");
	}
}

package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.sessionstore.impl.Loggers;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.InputStream;

import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan launcher: Starts an Infinispan cache manager based on a
 * configuration file. Deploys the cache manager as a servlet context
 * attribute.
 */
public class InfinispanLauncher implements ServletContextListener {


	/**
	 * The public name for the context parameter that specifies the
	 * Infinispan configuration file (XML format).
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "infinispan.configurationFile";


	/**
	 * The public name for the Infinispan cache manager servlet context
	 * attribute.
	 */
	public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = EmbeddedCacheManager.class.getName();


	/**
	 * The Infinispan cache manager.
	 */
	private EmbeddedCacheManager cacheManager;


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		final ServletContext servletContext = sce.getServletContext();

		final String configFile = servletContext.getInitParameter(CONFIG_CTX_PARAMETER_NAME);

		// A missing init parameter and a resource that isn't found both give a null stream,
		// handled as one case. The stream is closed once the manager is built.
		try (InputStream is = configFile != null ? servletContext.getResourceAsStream(configFile) : null) {

			if (is == null) {
				// This is thrown inside the try, so it is logged and rethrown with the SS0321
				// message below.
				throw new StoreException("Missing Infinispan configuration file: " + configFile);
			}

			cacheManager = new DefaultCacheManager(is);

		} catch (Exception e) {
			String msg = "[SS0321] Couldn't start Infinispan cache manager: " + e.getMessage();
			Loggers.MAIN.fatal(msg, e);
			// Rethrowing fails the context start, so the attribute below is never set.
			throw new StoreException(msg, e);
		}

		Loggers.MAIN.info("[SS0320] Started Infinispan cache manager from {}", configFile);

		// Other components look the manager up under the EmbeddedCacheManager class name.
		servletContext.setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {

		// Null when startup failed, so there is nothing to stop.
		if (cacheManager == null) {
			return;
		}

		cacheManager.stop();

		Loggers.MAIN.info("[SS0322] Stopped Infinispan cache manager");
	}
}

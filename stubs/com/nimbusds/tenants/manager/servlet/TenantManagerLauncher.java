/*
 * Stand-in for the maker's (Connect2id) tenant manager class of this name,
 * written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.tenants.manager.servlet;

import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the tenants from the properties file that the context parameter
 * {@code tenants.configurationFile} gives (a web application path), or the
 * system property of that name (a file path), and puts the tenant resolver
 * into the servlet context.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The name of the configuration file parameter.
	 */
	public static final String CONFIG_PARAMETER_NAME = "tenants.configurationFile";


	/**
	 * The name of the tenant resolver servlet context attribute.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();
		String file = System.getProperty(CONFIG_PARAMETER_NAME);
		String path = servletContext.getInitParameter(CONFIG_PARAMETER_NAME);

		Properties props = new Properties();
		try (InputStream is = file != null ? new FileInputStream(file) : servletContext.getResourceAsStream(path)) {
			if (is == null) {
				throw new IOException("Couldn't find " + path);
			}
			props.load(is);
		} catch (IOException e) {
			throw new IllegalStateException("Couldn't load the tenants configuration: " + e.getMessage(), e);
		}

		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, TenantManager.load(props));
	}
}

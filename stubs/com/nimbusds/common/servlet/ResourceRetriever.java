/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.servlet;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * Retrieves properties files from a web application. The boolean of
 * {@link #getProperties(ServletContext, String, boolean, Logger)} is
 * "quiet": {@code true} loads without logging, for a file that is loaded a
 * second time.
 */
public final class ResourceRetriever {


	/**
	 * Loads the properties file whose path in the web application the
	 * named context parameter gives.
	 *
	 * @param servletContext The servlet context.
	 * @param paramName      The context parameter name.
	 * @param log            The logger.
	 *
	 * @return The properties.
	 *
	 * @throws Exception If the parameter or the file is missing, or the
	 *                   file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletContext,
					       final String paramName,
					       final Logger log)
		throws Exception {

		return getProperties(servletContext, paramName, false, log);
	}


	/**
	 * Loads the properties file whose path in the web application the
	 * named context parameter gives.
	 *
	 * @param servletContext The servlet context.
	 * @param paramName      The context parameter name.
	 * @param quiet          {@code true} to not log the loading.
	 * @param log            The logger.
	 *
	 * @return The properties.
	 *
	 * @throws Exception If the parameter or the file is missing, or the
	 *                   file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletContext,
					       final String paramName,
					       final boolean quiet,
					       final Logger log)
		throws Exception {

		String path = servletContext.getInitParameter(paramName);
		if (path == null || path.isBlank()) {
			throw new Exception("Missing servlet context parameter " + paramName);
		}

		Properties props = new Properties();
		try (InputStream is = servletContext.getResourceAsStream(path)) {
			if (is == null) {
				throw new Exception("Couldn't find file " + path);
			}
			props.load(is);
		} catch (IOException e) {
			throw new Exception("Couldn't read file " + path + ": " + e.getMessage(), e);
		}

		if (! quiet) {
			log.info("Loaded properties file {} ({})", path, paramName);
		}
		return props;
	}


	private ResourceRetriever() {}
}

package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.sessionstore.impl.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Internal session store configuration.
 */
@Immutable
public final class InternalConfiguration implements LoggableConfiguration {


	/**
	 * Property name prefix.
	 */
	public static final String PREFIX = "sessionStore.internal.";
	
	
	/**
	 * Orphaned subject key purge interval in seconds. Defaults to -1.
	 */
	public final int subjectIndexPurgeInterval;


	/**
	 * Creates a new internal session store configuration.
	 *
	 * @param props Properties.
	 */
	public InternalConfiguration(final Properties props) {
	
		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// If the property is absent, -1 is used. A value that is present but not an integer
			// raises PropertyParseException instead of falling back.
			subjectIndexPurgeInterval = pr.getOptInt(PREFIX + "subjectIndexPurgeInterval", -1);
			
		} catch (PropertyParseException e) {

			// The parse failure is rethrown as a ConfigurationException that names the offending
			// property key. The original exception is kept as the cause.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Loggers.MAIN.info("[SS0120] Orphaned subject key purge interval: {}s", subjectIndexPurgeInterval);
	}
}

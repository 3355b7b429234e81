/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.config;

/**
 * Configuration that can log itself.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration.
	 */
	void log();
}

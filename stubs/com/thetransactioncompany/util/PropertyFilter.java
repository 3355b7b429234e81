/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.thetransactioncompany.util;

import java.util.Properties;

/**
 * Property filters.
 */
public final class PropertyFilter {


	/**
	 * Returns the properties whose names start with the prefix.
	 *
	 * @param prefix The prefix.
	 * @param props  The properties to filter.
	 *
	 * @return The matching properties.
	 */
	public static Properties filterWithPrefix(final String prefix, final Properties props) {
		Properties filtered = new Properties();
		props.stringPropertyNames().forEach(name -> {
			if (name.startsWith(prefix)) {
				filtered.setProperty(name, props.getProperty(name));
			}
		});
		return filtered;
	}


	private PropertyFilter() {}
}

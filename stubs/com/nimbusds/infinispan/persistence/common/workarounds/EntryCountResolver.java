/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.common.workarounds;

import org.infinispan.Cache;

/**
 * Resolves the entry count of a cache, the entries in its stores included.
 */
public class EntryCountResolver {


	/**
	 * The cache.
	 */
	private final Cache<?, ?> cache;


	/**
	 * Creates a new entry count resolver.
	 *
	 * @param cache The cache.
	 */
	public EntryCountResolver(final Cache<?, ?> cache) {
		this.cache = cache;
	}


	/**
	 * Returns the entry count, the entries in the stores included.
	 *
	 * @return The entry count.
	 */
	public int getCount() {
		return cache.size();
	}


	/**
	 * Returns the count strategy, for the log.
	 *
	 * @return The strategy.
	 */
	public String getStrategy() {
		return "cache-size";
	}
}

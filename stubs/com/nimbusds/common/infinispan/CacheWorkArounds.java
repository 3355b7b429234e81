/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.infinispan;

import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.Configuration;
import org.infinispan.context.Flag;

/**
 * Infinispan cache work-arounds. A local (not clustered) cache with a
 * persistent store is stateless: its in-memory entries are dropped before
 * each use so that reads come from the store.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class CacheWorkArounds<K, V> {


	/**
	 * The cache.
	 */
	private final Cache<K, V> cache;


	/**
	 * {@code true} for a stateless cache.
	 */
	private final boolean stateless;


	/**
	 * Creates new work-arounds for the specified cache.
	 *
	 * @param cache The cache. Must not be {@code null}.
	 * @param log   The logger.
	 */
	public CacheWorkArounds(final Cache<K, V> cache, final Logger log) {
		this.cache = cache;
		Configuration config = cache.getCacheConfiguration();
		stateless = ! config.clustering().cacheMode().isClustered() && ! config.persistence().stores().isEmpty();
		log.info("Cache {} stateless: {}", cache.getName(), stateless);
	}


	/**
	 * Returns {@code true} if the cache is stateless.
	 *
	 * @return {@code true} if stateless.
	 */
	public boolean isStateless() {
		return stateless;
	}


	/**
	 * Drops the in-memory entries of a stateless cache, not the stored
	 * ones.
	 */
	public void clearCacheIfStateless() {
		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}

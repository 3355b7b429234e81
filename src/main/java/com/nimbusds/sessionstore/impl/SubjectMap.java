package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject map. Wraps an Infinispan cache.
 */
@ThreadSafe
public class SubjectMap {


	/**
	 * The Infinispan cache name.
	 */
	public static final String NAME = "sessionStore.subjectMap";
	
	
	/**
	 * The Infinispan cache.
	 */
	private final Cache<SubjectKey, Base64URL> map;


	/**
	 * Used to run the stateless workaround before each cache access.
	 */
	private final CacheWorkArounds<SubjectKey, Base64URL> workArounds;
	
	
	/**
	 * Creates a new subject map.
	 * 
	 * @param cacheManager The cache manager to use. Must not be 
	 *                     {@code null}.
	 */
	SubjectMap(final EmbeddedCacheManager cacheManager) {
		this.map = cacheManager.getCache(NAME);
		this.workArounds = new CacheWorkArounds<>(map, Loggers.MAIN);
	}


	boolean containsKey(final SubjectKey key) {
		workArounds.clearCacheIfStateless();
		return map.containsKey(key);
	}


	@Nullable Base64URL get(final SubjectKey key) {
		workArounds.clearCacheIfStateless();
		return map.get(key);
	}
	
	
	/**
	 * Applies the subject keys in the subject map to the specified
	 * consumer.
	 *
	 * @param consumer The consumer of the subject keys. Must not be 
	 *                 {@code null}.
	 * @param tid      Optional tenant ID, {@code null} if none.
	 */
	void forEachKey(final Consumer<SubjectKey> consumer, final @Nullable TID tid) {

		workArounds.clearCacheIfStateless();

		if (tid != null) {
			// With a tid only keys of that tenant are passed on. With null, every key is passed,
			// whatever its tenant.
			map.keySet().iterator().forEachRemaining(key -> {
				if (tid.equals(key.getTenantID())) {
					consumer.accept(key);
				}
			});
		} else {
			map.keySet().iterator().forEachRemaining(consumer);
		}
	}


	/**
	 * The iterator is lazy and walks the live cache entries after the stateless workaround has
	 * run.
	 */
	Iterator<Map.Entry<SubjectKey, Base64URL>> entryIterator() {
		workArounds.clearCacheIfStateless();
		return map.entrySet().stream().iterator();
	}
	
	
	/**
	 * If the specified subject is not associated to a SID key, associates
	 * it with the specified SID key.
	 *
	 * @param key         The subject session key. Must not be 
	 *                    {@code null}.
	 * @param sidKey      The SID key. Must not be {@code null}.
	 * @param lifeMinutes The subject index entry record lifetime in 
	 *                    minutes.
	 *
	 * @return The previous SID key associated to the specified subject,
	 *         {@code null} if none.
	 */
	@Nullable Base64URL putIfAbsent(final SubjectKey key, final Base64URL sidKey, final long lifeMinutes) {

		workArounds.clearCacheIfStateless();

		// Index entries get a lifetime only and no max idle time, so they expire on schedule
		// whether or not they are read.
		return map.putIfAbsent(key, sidKey, lifeMinutes, TimeUnit.MINUTES);
	}


	/**
	 * Removes the SID key associated to the specified subject.
	 *
	 * @param key The subject session key. Must not be {@code null}.
	 *
	 * @return The previous SID key, {@code null} if none.
	 */
	@Nullable Base64URL remove(final SubjectKey key) {

		workArounds.clearCacheIfStateless();

		return map.remove(key);
	}


	/**
	 * Removes the SID key associated to the specified subject, if it
	 * matches the specified SID key.
	 *
	 * @param key         The subject key. Must not be {@code null}.
	 * @param sidKey      The SID key. Must not be {@code null}.
	 *
	 * @return {@code true} if the entry was removed, else
	 *         {@code false}.
	 */
	boolean remove(final SubjectKey key, final Base64URL sidKey) {

		workArounds.clearCacheIfStateless();

		// Removes only while the key still maps to this SID key, so a slot already taken by
		// another session is left alone.
		return map.remove(key, sidKey);
	}


	/**
	 * Forces purging of expired entries.
	 */
	void forcePurge() {
		map.getAdvancedCache().getExpirationManager().processExpiration();
	}


	/**
	 * Clears the subject map.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	void clear(final @Nullable TID tenantID) {
		if (tenantID != null) {
			// With a tenant, only that tenant's keys are removed. With null, the whole cache is
			// cleared for all tenants.
			map.keySet().removeIf(key -> tenantID.equals(key.getTenantID()));
		} else {
			// no tenant ID restriction
			map.clear();
		}
	}
}

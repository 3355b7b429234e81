package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.commons.util.concurrent.CompletionStages;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.context.Flag;
import org.infinispan.factories.ComponentRegistry;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryExpired;
import org.infinispan.notifications.cachelistener.event.CacheEntryExpiredEvent;
import org.infinispan.persistence.manager.PersistenceManager;
import org.infinispan.persistence.spi.MarshallableEntry;

/**
 * Subject session map. Wraps an Infinispan cache.
 */
@ThreadSafe
@Listener
public class SessionMap {


	/**
	 * The Infinispan cache name.
	 */
	public static final String NAME = "sessionStore.sessionMap";


	/**
	 * The Infinispan cache.
	 */
	private final Cache<SessionKey, SubjectSession> map;


	private final CacheWorkArounds<SessionKey, SubjectSession> workArounds;


	private final EntryCountResolver countResolver;


	/**
	 * Optional subject session expired event consumer.
	 */
	private @Nullable Consumer<SubjectSessionExpiredEvent> expiredEventConsumer;


	/**
	 * Creates a new subject session map.
	 * 
	 * @param cacheManager The cache manager to use.
	 */
	public SessionMap(final EmbeddedCacheManager cacheManager) {

		// The cache must be configured under NAME in the cache manager; every other method works
		// on this one instance.
		this.map = cacheManager.getCache(NAME);

		// Registering this object is what makes Infinispan call subjectSessionExpired for expired
		// entries.
		map.addListener(this);

		workArounds = new CacheWorkArounds<>(map, Loggers.MAIN);

		countResolver = new EntryCountResolver(map);

		// The gauge reads the resolver's count, not the in-memory size, so it can include entries
		// held only in persistent storage.
		MonitorRegistries.registerEntryCountGauge("sessionStore.numSessions", countResolver::getCount);

		Loggers.MAIN.info("[SS0211] Subject session map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Returns {@code true} if the map is running in stateless mode (no
	 * cache clustering).
	 * 
	 * @return {@code true} if stateless.
	 */
	boolean isStateless() {
		return workArounds.isStateless();
	}


	/**
	 * Returns {@code true} if the map is using persistent storage.
	 *
	 * @return {@code true} if persisted.
	 */
	boolean isPersisted() {
		// Counts as persisted when at least one store is configured, even if that store is empty.
		return map.getCacheConfiguration().persistence().stores().size() > 0;
	}


	/**
	 * Returns the subject session for the specified SID key.
	 *
	 * @param sidKey   The SID key, {@code null} if not specified.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey,
					    final @Nullable TID tenantID) {

		return get(sidKey, null, false, tenantID);
	}


	/**
	 * Returns the subject session for the specified SID key.
	 *
	 * @param sidKey         The SID key, {@code null} if not specified.
	 * @param ctx            The session context, {@code null} if unknown 
	 *                       or not verifying. If specified and mismatch 
	 *                       is discovered no session will be returned. 
	 *                       Provides context binding.
	 * @param skipLastUsedUpdate If {@code true} the last use timestamp 
	 *                       will be not updated.
	 * @param tenantID       The tenant ID, {@code null} if none.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey,
					    final @Nullable SessionContext ctx,
					    final boolean skipLastUsedUpdate,
					    final @Nullable TID tenantID) {
		if (sidKey == null) {
			return null;
		}

		// Runs the stateless workaround before every read or write of the cache.
		workArounds.clearCacheIfStateless();

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		// Reads the full entry, not just the value, so the created and last-used times can be
		// logged below.
		CacheEntry<SessionKey, SubjectSession> entry = map.getAdvancedCache().getCacheEntry(sessionKey);

		if (entry == null) {
			// No such entry
			return null;
		}

		SubjectSession session = entry.getValue();

		// On a context mismatch nothing is returned and the entry is left as is, and its
		// expiration is not refreshed by the put below.
		if (ctx != null && ! ctx.equals(session.getContext())) {
			// Context mismatch
			return null;
		}

		// With persistent storage the session is written again to refresh its expiration. This is
		// skipped when the caller opts out, when there is no store, or when max idle is -1,
		// meaning no idle limit.
		if (! skipLastUsedUpdate && isPersisted() && session.getMaxIdleTime() != -1L) {

			// Store session again for persistent storage to update expiration
			Loggers.SESSION.debug("[SS0232] Session: created={} last_use={}", entry.getCreated(), entry.getLastUsed());

			map.put(sessionKey, session,session.getMaxLifetime(), TimeUnit.MINUTES, session.getMaxIdleTime(), TimeUnit.MINUTES);
		}

		return session;
	}


	/**
	 * Gets the subject sessions for the specified SID keys.
	 *
	 * @param keys     The SID keys. Must not be {@code null}.
	 * @param consumer A BiConsumer to apply the retrieved SID keys and
	 *                 their associated subject sessions, if they exist.
	 *                 Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	public void get(final Set<Base64URL> keys,
			final BiConsumer<Base64URL, SubjectSession> consumer,
			final @Nullable TID tenantID) {

		// Keys with no session, or whose session is rejected by get, are skipped. The consumer
		// only sees hits, and each hit can re-store the entry as in get.
		keys.forEach(key -> {
			SubjectSession session = get(key, tenantID);

			if (session == null) {
				return;
			}

			consumer.accept(key, session);
		});
	}


	/**
	 * Applies the SID keys in the subject session map to the specified
	 * consumer.
	 *
	 * @param consumer The consumer to apply the SID keys. Must not be
	 *                 {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if none.
	 */
	void forEachKey(final Consumer<Base64URL> consumer, final @Nullable TID tenantID) {

		workArounds.clearCacheIfStateless();

		// A tenant filter passes only keys of that tenant. Without one, keys of every tenant and
		// keys without a tenant all pass.
		if (tenantID != null) {
			// The iterator is closed by try-with-resources so the cache can release resources held
			// by the iteration.
			try (CloseableIterator<SessionKey> it = map.keySet().iterator()) {
				it.forEachRemaining(sessionKey -> {
					if (! tenantID.equals(sessionKey.getTenantID())) {
						return;
					}
					consumer.accept(sessionKey.getSIDKey());
				});
			}
		} else {
			// no tenant ID restriction
			try (CloseableIterator<SessionKey> it = map.keySet().iterator()) {
				it.forEachRemaining(sessionKey -> consumer.accept(sessionKey.getSIDKey()));
			}
		}
	}


	/**
	 * Applies the entries in the subject session map to the specified
	 * consumer.
	 *
	 * @param consumer The consumer to apply the subject sessions, each 
	 *                 paired with its associated SID key. Must not be 
	 *                 {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if none.
	 */
	void forEachEntry(final BiConsumer<Base64URL, SubjectSession> consumer, final TID tenantID) {

		workArounds.clearCacheIfStateless();

		// The tenantID parameter is not marked nullable, but null is handled here and means no
		// tenant filter.
		if (tenantID != null) {
			map.forEach((sessionKey, session) -> {
				if (! tenantID.equals(sessionKey.getTenantID())) {
					return;
				}
				consumer.accept(sessionKey.getSIDKey(), session);
			});
		} else {
			// no tenant ID restriction
			map.forEach((sessionKey, subjectSession) -> consumer.accept(sessionKey.getSIDKey(), subjectSession));
		}
	}


	/**
	 * If the specified SID key is not associated to a subject session,
	 * associates it with the specified session.
	 *
	 * @param sidKey         The SID key. Must not be null.
	 * @param session        The session to associate with the key.
	 * @param lifeMinutes    The session lifetime in minutes.
	 * @param maxIdleMinutes The maximum idle time in minutes.
	 * @param tenantID       The tenant ID, {@code null} if none.
	 *
	 * @return The previous subject session associated with the SID key,
	 *         {@code null} none.
	 */
	public @Nullable SubjectSession putIfAbsent(final Base64URL sidKey,
						    final SubjectSession session,
						    final long lifeMinutes,
						    final long maxIdleMinutes,
						    final @Nullable TID tenantID) {
		final SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		workArounds.clearCacheIfStateless();

		// The session is stored only when the key is free. A non-null return means nothing was
		// stored and the existing session remains.
		SubjectSession previousSession = map.putIfAbsent(sessionKey, session, lifeMinutes, TimeUnit.MINUTES, maxIdleMinutes, TimeUnit.MINUTES);

		// The extra cache lookup for trace output is only done when trace logging is on.
		if (Loggers.SESSION.isTraceEnabled()) {
			CacheEntry<?, ?> entry = map.getAdvancedCache().getCacheEntry(sessionKey);

			if (entry != null) {
				Loggers.SESSION.trace("[SS0202] Cache entry lifetime: {}", entry.getLifespan());
				Loggers.SESSION.trace("[SS0203] Cache entry max idle: {}", entry.getMaxIdle());
			} else {
				Loggers.SESSION.trace("[SS0204] No cache entry effectively added");
			}
		}

		return previousSession;
	}


	/**
	 * Returns {@code true} if the subject session store contains the 
	 * specified SID key.
	 *
	 * @param sidKey   The SID key to check for. Must not be 
	 *                 {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if SID key contained, else {@code false}.
	 */
	boolean containsKey(final Base64URL sidKey, final @Nullable TID tenantID) {

		final SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		// In stateless mode the answer comes from the persistent stores directly, and join blocks
		// until the load completes. Clustered mode asks the cache.
		if (workArounds.isStateless()) {

			PersistenceManager persistenceManager =
				ComponentRegistry.componentOf(map, PersistenceManager.class);

			MarshallableEntry<SessionKey, SubjectSession> entry =
				CompletionStages.join(persistenceManager.loadFromAllStores(sessionKey, true, true));

			return entry != null;

		} else {
			// clustered
			return map.containsKey(sessionKey);
		}
	}


	/**
	 * Replaces the subject session associated with the specified SID key.
	 * Use to update the session lifetime.
	 *
	 * @param sidKey   The SID key. Must not be {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	void replace(final Base64URL sidKey,
		     final SubjectSession session,
		     final @Nullable TID tenantID) {

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		workArounds.clearCacheIfStateless();

		// Replace has no effect when the key is absent, so an expired or removed session is never
		// recreated. The previous value is not needed, so it is not fetched.
		map.getAdvancedCache().withFlags(Flag.IGNORE_RETURN_VALUES).replace(
			sessionKey,
			session,
			session.getMaxLifetime(), TimeUnit.MINUTES,
			session.getMaxIdleTime(), TimeUnit.MINUTES);
	}


	/**
	 * Removes the subject session associated with the specified SID key.
	 *
	 * @param sidKey   The SID key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The subject session associated with the SID key,
	 *         {@code null} none.
	 */
	@Nullable SubjectSession remove(final Base64URL sidKey, final @Nullable TID tenantID) {

		workArounds.clearCacheIfStateless();

		return map.remove(new SessionKey(sidKey, tenantID));
	}


	/**
	 * Clears the subject session map.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	void clear(final @Nullable TID tenantID) {
		if (tenantID != null) {
			// With a tenant, keys are removed one by one. Without one, the whole cache is cleared
			// for all tenants.
			map.keySet().removeIf(sessionKey -> tenantID.equals(sessionKey.getTenantID()));
		} else {
			// no tenant ID restriction
			map.clear();
		}
	}


	/**
	 * Returns the number of entries in the subject session map. Could
	 * invoke a map iteration, so use with care.
	 *
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The number of entries.
	 */
	int getCount(final @Nullable TID tenantID) {
		if (tenantID == null) {
			// Not same as the number of in-memory entries, hence use alternative entry count strategy
			return countResolver.getCount();
		} else {
			// The per-tenant count walks every key in the cache, so its cost grows with the total
			// number of sessions, not just this tenant's.
			AtomicInteger counter = new AtomicInteger();
			forEachKey(t -> counter.incrementAndGet(), tenantID);
			return counter.get();
		}
	}


	/**
	 * Returns the number of this subject session map's in-memory
	 * entries.
	 *
	 * @return The in-memory entry count.
	 */
	int getInMemoryCount() {
		// Skipping the cache load leaves out entries that exist only in persistent storage.
		return map.getAdvancedCache().withFlags(Flag.SKIP_CACHE_LOAD).size();
	}


	/**
	 * Forces purging of expired subject sessions.
	 */
	void forcePurge() {
		// Runs expiration now rather than waiting for the scheduled reaper, and this can fire
		// subjectSessionExpired for each purged entry.
		map.getAdvancedCache().getExpirationManager().processExpiration();
	}


	/**
	 * Sets the consumer of expired subject session events.
	 *
	 * @param consumer The consumer, {@code null} if none.
	 */
	void setSubjectSessionExpiredEventConsumer(@Nullable final Consumer<SubjectSessionExpiredEvent> consumer) {

		this.expiredEventConsumer = consumer;
	}


	@CacheEntryExpired
	public void subjectSessionExpired(final CacheEntryExpiredEvent<SessionKey, SubjectSession> event) {

		// When no consumer is set, expiration events are dropped without building an event object.
		if (expiredEventConsumer == null) {
			return;
		}

		// The expired value can be missing. The event is still forwarded with a null session, and
		// only the key and tenant are guaranteed.
		if (event.getValue() == null) {
			Loggers.SESSION.trace("[SS0231] Received incomplete subject session expiration event: {}", event);
		}

		expiredEventConsumer.accept(new SubjectSessionExpiredEvent(this, event.getKey().getSIDKey(), event.getValue(), event.getKey().getTenantID()));
	}
}

package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Timer;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.AbstractSubjectSessionStore;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SIDCollisionException;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject session store implementation backed by Infinispan.
 *
 * <p>Maintains a general session cache and a second index of subject 
 * identifiers to session identifiers.
 */
@ThreadSafe
public class InfinispanSubjectSessionStore extends AbstractSubjectSessionStore {

	
	/**
	 * Internal configuration.
	 */
	private final InternalConfiguration internalConfig;
	
	
	/**
	 * The session cache.
	 */
	private final SessionMap sessionMap;
	
	
	/**
	 * The subject key cache.
	 */
	private final SubjectMap subjectMap;
	
	
	/**
	 * The event dispatcher.
	 */
	private final EventDispatcher eventDispatcher;
	
	
	/**
	 * The orphaned subject key removal task executor.
	 */
	private ScheduledExecutorService orphanedSubjectKeyReaperExecutor;
	

	/**
	 * Flag that tracks whether the orphaned subject key purge is running.
	 */
	private final AtomicBoolean orphanedSubjectKeyPurgeRunning = new AtomicBoolean();
	
	
	/**
	 * The health monitor meters.
	 */
	private final SessionMeters meters = new SessionMeters();
	
	
	/**
	 * Creates a new Infinispan-backed subject session store. Uses default
	 * internal configuration.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be 
	 *                     {@code null}.
	 */
	public InfinispanSubjectSessionStore(final EmbeddedCacheManager cacheManager) {
		this(new InternalConfiguration(new Properties()), cacheManager);
	}
	
	
	/**
	 * Creates an new Infinispan-backed subject session store.
	 *
	 * @param internalConfig The internal configuration. Must not be 
	 *                       {@code null}.
	 * @param cacheManager   The Infinispan cache manager. Must not be 
	 *                       {@code null}.
	 */
	public InfinispanSubjectSessionStore(final InternalConfiguration internalConfig,
					     final EmbeddedCacheManager cacheManager) {
		
		this.internalConfig = Objects.requireNonNull(internalConfig);
		
		eventDispatcher = new EventDispatcher();
		
		sessionMap = new SessionMap(cacheManager);
		
		subjectMap = new SubjectMap(cacheManager);
		
		// Set callback for session expiration events
		sessionMap.setSubjectSessionExpiredEventConsumer((event) -> {
			
			meters.sessionExpirations.mark();
			
			Loggers.SESSION.debug("[SS0234]{} Received subject session expiration event: sub={} sid_key={}", () -> LogUtils.log(event.getTenantID()), () -> event.getSubjectSession() != null ? event.getSubjectSession().getSubject() : null, event::getSIDKey);
			
			// Without session data the subject is unknown, so its slot cannot be released here. It
			// stays until the orphaned key purge removes it.
			if (event.getSubjectSession() != null) {
				unregisterSubject(event.getSubjectSession().getSubject(),
					event.getSIDKey(),
					Range.resolveMax(event.getSubjectSession().getContext()),
					event.getTenantID());
			} else {
				meters.sessionExpirationsWithoutData.mark();
			}
			
			// The event is dispatched even when the session data is missing.
			eventDispatcher.dispatchSessionExpiredEvent(event.getSIDKey(), event.getSubjectSession(), event.getTenantID());
		});
		
		// The reaper starts last because the purge reads both maps.
		initOrphanedSubjectKeyReaper();
	}
	
	
	@Override
	public InternalConfiguration getInternalConfiguration() {

		return internalConfig;
	}
	
	
	/**
	 * Returns the health monitor meters.
	 *
	 * @return The meters.
	 */
	SessionMeters getMeters() {
		return meters;
	}
	
	
	/**
	 * Initialises the reaper executor for removing orphaned subject keys,
	 * if a purge interval is configured.
	 */
	private void initOrphanedSubjectKeyReaper() {
		
		// Zero or a negative interval disables the periodic purge. The purge can still be started
		// through forcePurge.
		if (internalConfig.subjectIndexPurgeInterval > 0) {
		
			// The interval is configured in seconds. For example, 600 becomes 600000 ms.
			final long intervalMs = TimeUnit.SECONDS.toMillis(internalConfig.subjectIndexPurgeInterval);
			
			orphanedSubjectKeyReaperExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(final Runnable runnable) {
					final Thread thread = new Thread(runnable, "orphaned-sub-key-reaper");
					thread.setDaemon(true);
					return thread;
				}
			});
			
			// Fixed delay means a run starts only after the previous one finishes. The first run
			// also waits one full interval.
			orphanedSubjectKeyReaperExecutor.scheduleWithFixedDelay(this::purgeOrphanedSubjectKeys, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
			
			Loggers.MAIN.info("[SS0207] Scheduled task to remove orphaned subject keys every {} ms", intervalMs);
		} else {
			Loggers.MAIN.info("[SS0207] Task to remove orphaned subject keys not scheduled");
		}
	}
	
	
	/**
	 * Registers the specified subject for an active session.
	 *
	 * @param subject   The subject identifier. Must not be {@code null}.
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param ctx       The session context. Must be 
	 *                  {@link SessionContext#DEFAULT default}, 
	 *                  {@link com.nimbusds.sessionstore.SessionContext#NIA
	 *                  NIA}, or {@code null}.
	 * @param lifeMinutes The session lifetime, in minutes, to set the slot
	 *                    map entry TTL.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if the subject IDs were registered, else
	 *         {@code false}.
	 *
	 * @throws SessionQuotaException If the maximum concurrent sessions
	 *                               quota for the subject was exceeded.
	 */
	private boolean registerSubject(final Subject subject,
					final SID sid,
					final SessionContext ctx,
					final long lifeMinutes,
					final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		final Base64URL newSIDKey = SIDGenerator.from(tenantCtx).extractValue(sid);
		
		// The digest stored in a subject slot
		Base64URL sidKey;
		// The subject slot key
		SubjectKey subjectKey;
		
		// Keeps track of the occupied subject slots
		final Map<SubjectKey, Base64URL> indexEntriesForSubject = new HashMap<>();
		
		// We will try to store a new record using one of those slots
		final Range slotRange = Range.resolve(ctx, config);
		
		// Slots are tried in order, and the first free one is claimed atomically by putIfAbsent. A
		// subject therefore holds at most one slot per session within the range.
		for (int n = slotRange.first(); n <= slotRange.last(); n++) {
			
			subjectKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
			
			// Use a Map.putIfAbsent() call to test if slot is free
			sidKey = subjectMap.putIfAbsent(subjectKey, newSIDKey, lifeMinutes);
			
			if (sidKey == null) {
				// write succeeded, the slot was free
				Loggers.SESSION.debug("[SS0208]{} Registered subject: sub={} slot={} ctx={} sid_key={}", LogUtils.log(tenantCtx), subject, n, ctx, newSIDKey);
				return true;
			}
			
			// The occupied slots and their digests are kept so the next step can check them for
			// orphaned sessions.
			indexEntriesForSubject.put(subjectKey, sidKey);
		}
		
		// Slots taken, check if the sessions of the taking records are orphaned
		final Map<Base64URL, SubjectSession> activeSessions = new HashMap<>();
		
		// This is one batch lookup. The set removes duplicate digests, and only sessions that
		// still exist are added to activeSessions.
		sessionMap.get(
			new HashSet<>(indexEntriesForSubject.values()), activeSessions::put, tenantCtx.getTenantID()
		);
		
		final AtomicInteger numOrphaned = new AtomicInteger();
		
		indexEntriesForSubject.forEach((subKey, sidKey_) -> {
			
			if (activeSessions.get(sidKey_) == null) {
				// orphaned entry
				numOrphaned.incrementAndGet();
				
				// Unregister orphaned subject key to make room for the new one on next try
				if (subjectMap.remove(subKey, sidKey_)) {
					Loggers.SESSION.info("[SS0212]{} Unregistered orphaned subject key: sub={} slot={} ctx={} sid_key={}", LogUtils.log(tenantCtx), subject, subKey.getSessionNumber(), ctx, sidKey_);
				}
			}
		});
		
		// Returning false makes add() call this method again, and the next pass can claim the
		// freed slots.
		if (numOrphaned.get() > 0) {
			// there're orphaned slot entries to clear, the new subject key is not registered
			// try again on next pass
			return false;
		}
		
		// All slots for the subject are filled with active sessions
		// Check what to do for session quota exhaustion
		switch (config.onQuotaExhaustion) {
			// After the oldest session is ended, this method returns false, so add() retries and
			// claims the slot that was freed.
			case CLOSE_OLD_SESSION:
				// End and remove oldest session
				final Map.Entry<Base64URL, SubjectSession> oldestSessionEntry = SessionUtils.findOldest(activeSessions);
				// This is null only when no active session was found.
				if (oldestSessionEntry != null) {
					final SubjectSession endedSession = end(oldestSessionEntry.getKey(), null, tenantCtx);
					Loggers.SESSION.debug("[SS0209]{} Found and ended oldest session: sub={} ctx={} sid_key={} : {}", LogUtils.log(tenantCtx), subject, ctx, oldestSessionEntry.getKey(), endedSession != null);
				}
				break;
			case DENY_LOGIN:
				// Deny session creation
				final int quota;
				// The quota reported in the exception matches the slot range that was exhausted.
				if (SessionContext.NIA.equals(ctx)) {
					quota = config.nativeIdPAppQuotaPerSubject;
				} else {
					quota = config.quotaPerSubject;
				}
				throw new SessionQuotaException(subject, quota);
			default:
				break;
		}

		// Any other policy also returns false, so add() keeps retrying until its trial limit is
		// reached.
		return false;
	}
	
	
	/**
	 * Unregisters the specified subject from an active session.
	 *
	 * @param subject    The subject identifier. Must not be {@code null}.
	 * @param sid        The session identifier digest. Must not be
	 *                   {@code null}.
	 * @param ctx        The session context, determines which subject slots
	 *                   to unregister, {@code null} unregisters all slots.
	 * @param tenantCtx  The tenant context.
	 *
	 * @return {@code true} if the subject IDs were unregistered, else
	 *         {@code false}.
	 */
	private boolean unregisterSubject(final Subject subject,
					  final Base64URL sid,
					  final @Nullable SessionContext ctx,
					  final TenantContext tenantCtx) {
		
		if (ctx != null) {
			return unregisterSubject(
				subject, sid,
				Range.resolve(ctx, TenantConfiguration.from(tenantCtx)),
				tenantCtx.getTenantID());
		}
		
		// With no context, every slot range is tried. Registration puts a digest into only one
		// slot, so the search stops at the first removal.
		for (final Range slotRange: Range.resolveAll(TenantConfiguration.from(tenantCtx))) {
			if (unregisterSubject(subject, sid, slotRange, tenantCtx.getTenantID())) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Unregisters the specified subject from an active session.
	 *
	 * @param subject   The subject identifier. Must not be {@code null}.
	 * @param sidKey    The session identifier digest. Must not be
	 *                  {@code null}.
	 * @param slotRange The subject slots to cover.
	 * @param tenantID  The tenant ID. May be {@code null}.
	 *
	 * @return {@code true} if the subject IDs were unregistered, else
	 *         {@code false}.
	 */
	private boolean unregisterSubject(final Subject subject,
					  final Base64URL sidKey,
					  final Range slotRange,
					  final @Nullable TID tenantID) {

		SubjectKey subjectKey;
		for (int n = slotRange.first(); n <= slotRange.last(); n++) {
			subjectKey = new SubjectKey(subject, n, tenantID);
			// Use conditional remove to ensure a newer map entry is not deleted
			if (subjectMap.remove(subjectKey, sidKey)) {
				// unregistered
				Loggers.SESSION.info("[SS0210]{} Unregistered subject: sub={} slot={} sid_key={}", LogUtils.log(tenantID), subject, n, sidKey);
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Purges the orphaned subject keys. Called during reaping.
	 */
	public void purgeOrphanedSubjectKeys() {
		
		// The scheduled task and forcePurge can both call this method. Only one run may proceed,
		// and a concurrent call returns at once.
		if (! orphanedSubjectKeyPurgeRunning.compareAndSet(false, true)) {
			Loggers.MAIN.info("[SS0241] Orphaned subject key purge already running");
			return;
		}
		
		try (Timer.Context timerCtx = meters.subjectIndexPurgeTask.time()) {
			
			final Map<SubjectKey, Base64URL> orphanedSubjectKeys = new LinkedHashMap<>();
			
			// This caps how many orphaned keys one run collects, which bounds the memory held by
			// the map below. Any remaining orphans are left for later runs.
			final int listLimit = 100_000;
			
			Iterator<Map.Entry<SubjectKey,Base64URL>> entryIterator = subjectMap.entryIterator();
			
			while (entryIterator.hasNext()) {
				var en = entryIterator.next();
				final SubjectKey subjectKey = en.getKey();
				final Base64URL sidKey = en.getValue();
				
				// A key is orphaned when the session its digest points to no longer exists in the
				// same tenant. Null values are skipped.
				if (sidKey != null && ! sessionMap.containsKey(sidKey, subjectKey.getTenantID())) {
					orphanedSubjectKeys.put(subjectKey, sidKey);
				}
				
				if (orphanedSubjectKeys.size() >= listLimit) {
					break;
				}
			}
			
			final AtomicInteger removalCounter = new AtomicInteger();
			
			// Removal happens only after the scan completes, not while the entry iterator is open.
			// The conditional remove keeps any slot that was re-registered to another session
			// after it was collected.
			orphanedSubjectKeys.forEach((subjectKey, sidKey) -> {
				if (subjectMap.remove(subjectKey, sidKey)) {
					removalCounter.incrementAndGet();
					Loggers.SESSION.debug("[SS0210]{} Unregistered orphaned subject key: sub={} slot={}", LogUtils.log(subjectKey.getTenantID()), subjectKey.getSubject(), subjectKey.getSessionNumber());
				}
			});
			
			if (removalCounter.get() == 0) {
				Loggers.SESSION.info("[SS0233] Purged 0 orphaned subject keys");
			} else {
				Loggers.SESSION.warn("[SS0233] Purged {} orphaned subject keys", removalCounter.get());
			}
			
		} catch (Exception e) {
			Loggers.MAIN.error("[SS0240] Purge of orphaned subject keys failed: {}", e.getMessage(), e);
		} finally {
			// The flag is reset even on failure; otherwise every later purge would be skipped.
			orphanedSubjectKeyPurgeRunning.set(false);
		}
	}
	
	
	/**
	 * Applies time defaults where missing.
	 *
	 * <ul>
	 *     <li>Applies maximum lifetime if unset.
	 *     <li>Applies authentication lifetime if unset.
	 *     <li>Applies maximum idle time if unset.
	 * </ul>
	 *
	 * @param session   The subject session to apply defaults to. Must not
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session.
	 */
	private SubjectSession applyTimeDefaults(final SubjectSession session,
						 final TenantContext tenantCtx) {
		
		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		SubjectSession updatedSession = session;
		
		// A value of zero means unset. Each resolver receives the session as already updated by
		// the earlier steps, so the order of these steps can affect the results.
		if (updatedSession.getMaxLifetime() == 0L) {
			updatedSession = updatedSession.withMaxLifetime(
				TimeResolver.resolveMaxLifetimeMinutes(updatedSession, config));
		}
		if (updatedSession.getAuthLifetime() == 0L) {
			updatedSession = updatedSession.withAuthLifetime(
				TimeResolver.resolveAuthLifetimeMinutes(updatedSession, config));
		}
		if (updatedSession.getMaxIdleTime() == 0L) {
			updatedSession = updatedSession.withMaxIdleTime(
				TimeResolver.resolveMaxIdleTimeMinutes(updatedSession, config));
		}
		
		return updatedSession;
	}
	
	
	@Override
	public Map.Entry<SID, SubjectSession> add(final SubjectSession session,
						  final TenantContext tenantCtx)
		throws SessionQuotaException {
		
		// Only a random key is generated here. A collision is reported to callers of this overload
		// as a StoreException rather than a SIDCollisionException.
		final Base64URL sidKey = SIDGenerator.generateSIDKey();
		
		// A SID collision is reported as a store exception here
		try {
			return add(sidKey, session, tenantCtx);
		} catch (SIDCollisionException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public Map.Entry<SID, SubjectSession> add(final Base64URL sidKey,
						  final SubjectSession session,
						  final TenantContext tenantCtx)
		throws SIDCollisionException, SessionQuotaException {
		
		// The returned SID carries the HMAC, but the maps are keyed by the bare digest.
		final SID sid = applyHMAC(sidKey, tenantCtx); // the returned SID
		
		final SubjectSession sessionToAdd = applyTimeDefaults(session, tenantCtx);
		
		final long remainingLifeTimeMinutes = sessionToAdd.computeRemainingLifetime();
		
		int trial = 0;
		
		// First add subject key
		while (! registerSubject(sessionToAdd.getSubject(), sid, sessionToAdd.getContext(), remainingLifeTimeMinutes, tenantCtx)) {
			
			// The thread sleeps 100 ms on trials 0, 10, 20 … 100. That is at most 11 sleeps, about
			// 1.1 s in total, before the limit below is reached.
			if (trial%10 == 0) {
				// give other concurrent writes some time
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the exception is thrown, so callers
					// can still see the interrupt.
					Thread.currentThread().interrupt();
					throw new StoreException("Interrupted while adding session: sub=" + sessionToAdd.getSubject(), e);
				}
			}
			
			trial++;
			
			// After 101 failed registration attempts the add is abandoned.
			if (trial > 100) {
				final String msg = "Too many concurrent new session requests (DoS attack?): sub=" + sessionToAdd.getSubject();
				Loggers.SESSION.error("[SS0230]{} {}", LogUtils.log(tenantCtx), msg);
				throw new StoreException(msg);
			}
		}
		
		// Then add session object
		Loggers.SESSION.debug("[SS0200]{} Preparing to add session (with defaults applied): {}", () -> LogUtils.log(tenantCtx), sessionToAdd::toJSONObject);
		
		// A non-null result means another session already has this digest. The slot claimed above
		// must then be released, or it would hold quota for a session that does not exist.
		if (sessionMap.putIfAbsent(sidKey, sessionToAdd, remainingLifeTimeMinutes, sessionToAdd.getMaxIdleTime(), tenantCtx.getTenantID()) != null) {
			// The key is not unique, roll back
			unregisterSubject(sessionToAdd.getSubject(), sidKey, sessionToAdd.getContext(), tenantCtx);
			throw new SIDCollisionException(sid); // try again with another SID
		}
		
		// A session whose remaining lifetime is zero has expired already. Its slot is released, no
		// added event is sent, and the new-session meter is not marked, but the pair is still
		// returned.
		if (remainingLifeTimeMinutes == 0L) {
			// Session already expired, clean up the subject key
			Loggers.SESSION.warn("[SS0205]{} Session not added, already expired: sub={} ctx={} sid_key={}", LogUtils.log(tenantCtx), sessionToAdd.getSubject(), sessionToAdd.getContext(), sidKey);
			unregisterSubject(sessionToAdd.getSubject(), sidKey, sessionToAdd.getContext(), tenantCtx);
			return new ImmutablePair<>(sid, sessionToAdd);
		}
		
		Loggers.SESSION.info("[SS0201]{} Added new session: sub={} ctx={} sid_key={}", LogUtils.log(tenantCtx), sessionToAdd.getSubject(), sessionToAdd.getContext(), sidKey);
		
		meters.newSessions.mark();
		
		eventDispatcher.dispatchSessionAddedEvent(sid, sessionToAdd, tenantCtx);
		
		return new ImmutablePair<>(sid, sessionToAdd);
	}
	
	
	/**
	 * Extracts and returns the value (digest) of the specified SID with
	 * a valid HMAC.
	 *
	 * @param sid       The SID. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The SID value (digest).
	 *
	 * @throws InvalidIdentifierException If the HMAC is not valid or the
	 *                                    SID is encoded with a different
	 *                                    generator.
	 */
	private Base64URL extractSIDKey(final SID sid, final TenantContext tenantCtx)
		throws InvalidIdentifierException {
		
		try {
			return SIDGenerator.from(tenantCtx).validateAndExtractValue(sid);
			
		} catch (InvalidIdentifierException e) {
			// Possibly a fraud attempt
			Loggers.SESSION.warn("[SS0220]{} Invalid SID HMAC: sid={}", LogUtils.log(tenantCtx), sid);
			// The exception is logged and rethrown. Public callers turn it into a null result.
			throw e;
		}
	}
	
	
	@Override
	public @Nullable SubjectSession get(final SID sid,
					    final @Nullable SessionContext ctx,
					    final boolean skipLastUsedUpdate,
					    final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			// An SID with an invalid HMAC is treated the same as an unknown session.
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		return get(sidKey, ctx, skipLastUsedUpdate, tenantCtx);
	}
	
	
	@Override
	public @Nullable SubjectSession get(final Base64URL sidKey,
					    final SessionContext ctx,
					    final boolean skipLastUsedUpdate,
					    final TenantContext tenantCtx) {
		
		final SubjectSession session = sessionMap.get(sidKey, ctx, skipLastUsedUpdate, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		meters.sessionRetrievals.mark();
		
		return session;
	}
	
	
	@Override
	public void get(final Set<SID> sidSet,
			final BiConsumer<SID,SubjectSession> consumer,
			final TenantContext tenantCtx) {
		
		final Set<Base64URL> sessionKeys = new HashSet<>();
		for (SID sid: sidSet) {
			sessionKeys.add(SIDGenerator.from(tenantCtx).extractValue(sid));
		}
				
		sessionMap.get(sessionKeys, (sidKey, session) -> consumer.accept(applyHMAC(sidKey, tenantCtx), session), tenantCtx.getTenantID());
	}
	
	
	@Override
	public void get(final Subject subject,
			final BiConsumer<SID,SubjectSession> consumer,
			final TenantContext tenantCtx) {
				
		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		for (final Range slotRange : Range.resolveAll(config)) {

			for (int n = slotRange.first(); n <= slotRange.last(); n++) {
				
				final SubjectKey subjectKey = new SubjectKey(subject, n, tenantCtx.getTenantID());

				final Base64URL sidKey = subjectMap.get(subjectKey);
				
				if (sidKey == null) {
					continue;
				}
				
				// Slots whose session no longer exists are skipped.
				final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
				
				if (session == null) {
					continue;
				}
				
				consumer.accept(applyHMAC(sidKey, tenantCtx), session);
			}
		}
	}
	
	
	@Override
	public void getAll(final BiConsumer<SID,SubjectSession> consumer,
		           final TenantContext tenantCtx) {
		
		sessionMap.forEachEntry((sidKey, session) -> consumer.accept(applyHMAC(sidKey, tenantCtx), session), tenantCtx.getTenantID());
	}
	
	
	@Override
	public boolean hasSession(final Subject subject, final TenantContext tenantCtx) {
		
		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		for (final Range slotRange: Range.resolveAll(config)) {

			for (int n = slotRange.first(); n <= slotRange.last(); n++) {
				
				final SubjectKey subjectKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
				// An occupied slot counts even if its session has already been removed.
				if (subjectMap.containsKey(subjectKey)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public @Nullable SubjectSession updateSubjectAuthentication(final SID sid,
								    final SubjectAuthentication subjectAuth,
								    final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		if (! session.getSubject().equals(subjectAuth.getSubject())) {
			// Sanity-check for inconsistent session store data
			return null;
		}
		
		final SubjectSession updatedSession = session.withSubjectAuthentication(subjectAuth);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		meters.sessionAuthUpdates.mark();
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession updateAuthLifetime(final SID sid,
							   final long authLifetime,
							   final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		// Because defaults are applied again, an auth lifetime of zero is replaced by the
		// configured default.
		final SubjectSession updatedSession = applyTimeDefaults(session.withAuthLifetime(authLifetime), tenantCtx);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		meters.sessionAuthLifetimeUpdates.mark();
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession updateClaims(final SID sid,
				      final JSONObject claims,
				      final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		final SubjectSession updatedSession = session.withClaims(claims);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		meters.sessionDataUpdates.mark();
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession updateData(final SID sid,
				    final JSONObject data,
				    final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		final SubjectSession updatedSession = session.withData(data);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		meters.sessionDataUpdates.mark();
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession update(final SID sid,
				    final SubjectAuthentication subjectAuth,
				    final JSONObject claims,
				    final JSONObject data,
				    final ClientID rpToAdd,
				    final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		if (! session.getSubject().equals(subjectAuth.getSubject())) {
			// Sanity-check for inconsistent session store data
			return null;
		}
		
		SubjectSession updatedSession = session
			.withSubjectAuthentication(subjectAuth)
			.withClaims(claims)
			.withData(data);

		// A null client ID leaves the relying parties unchanged.
		if (rpToAdd != null) {
			updatedSession = updatedSession.withAddedRelyingParty(rpToAdd);
		}

		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		meters.sessionAuthUpdates.mark();
		meters.sessionDataUpdates.mark();
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession addRelyingParty(final SID sid,
							final ClientID clientID,
							final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		return addRelyingParty(sidKey, clientID, tenantCtx);
	}
	
	
	@Override
	public @Nullable SubjectSession addRelyingParty(final Base64URL sidKey,
							final ClientID clientID,
							final TenantContext tenantCtx) {
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		final SubjectSession updatedSession = session.withAddedRelyingParty(clientID);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		return updatedSession;
	}
	
	
	@Override
	public @Nullable SubjectSession removeRelyingParty(final SID sid,
							   final ClientID clientID,
							   final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		final SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		
		if (session == null) {
			return null;
		}
		
		final SubjectSession updatedSession = session.withoutRelyingParty(clientID);
		
		sessionMap.replace(sidKey, updatedSession, tenantCtx.getTenantID());
		
		return updatedSession;
	}
	
	
	@Override
	public SubjectSession end(final SID sid,
			          final @Nullable SessionContext ctx,
			          final TenantContext tenantCtx) {
		
		final Base64URL sidKey;
		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		return end(sidKey, ctx, tenantCtx);
	}
	
	
	private SubjectSession end(final Base64URL sidKey,
				   final @Nullable SessionContext ctx,
				   final TenantContext tenantCtx) {
		
		if (ctx != null) {
			// When a context is given, the session is ended only if it can be found for that
			// context. The last-used time is not updated by this check.
			if (sessionMap.get(sidKey, ctx, true, tenantCtx.getTenantID()) == null) {
				return null;
			}
		}
		
		// The session is removed first, so only one concurrent caller gets a non-null result and
		// goes on to release the slot and dispatch the event.
		final SubjectSession session = sessionMap.remove(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}
		
		Loggers.SESSION.info("[SS0213]{} Ended session: sub={} ctx={} sid_key={}", LogUtils.log(tenantCtx), session.getSubject(), session.getContext(), sidKey);
		
		// A null context releases the slot by searching all slot ranges.
		unregisterSubject(session.getSubject(), sidKey, ctx, tenantCtx);
		
		meters.sessionClosures.mark();
		
		eventDispatcher.dispatchSessionEndedEvent(sidKey, session, tenantCtx);
		
		return session;
	}
	
	
	@Override
	public void end(final Subject subject, final BiConsumer<SID,SubjectSession> consumer, final TenantContext tenantCtx) {
		
		get(subject, (key, session) -> {
			if (end(key, tenantCtx) != null) {
				// Consumer executed only if end() applied
				consumer.accept(key, session);
			}
		}, tenantCtx);
	}
	
	
	@Override
	public void endAll(final BiConsumer<SID,SubjectSession> consumer,
			   final TenantContext tenantCtx) {
		
		sessionMap.forEachKey((sidKey -> {
			
			// Sessions that were ended concurrently return null here and are skipped.
			final SubjectSession session = end(sidKey, null, tenantCtx);
			
			if (session == null) {
				return;
			}
			
			consumer.accept(applyHMAC(sidKey, tenantCtx), session);
			
		}), tenantCtx.getTenantID());
	}
	
	
	@Override
	public void clear(final TID tenantID) {
		
		// Sessions are cleared before the subject index.
		sessionMap.clear(tenantID);
		
		subjectMap.clear(tenantID);
	}
	
	
	@Override
	public void getSubjects(final Consumer<Subject> consumer,
				final TenantContext tenantCtx) {

		final Set<Subject> outputSubjects = new HashSet<>();
		
		// A subject can occupy several slots, so subjects already passed to the consumer are
		// skipped. The set grows with each distinct subject.
		subjectMap.forEachKey(key -> {
			
			final Subject subject = key.getSubject();
			
			if (outputSubjects.contains(subject)) {
				return;
			}
			
			consumer.accept(subject);
			outputSubjects.add(subject);
		}, tenantCtx.getTenantID());
	}


	@Override
	public int countSessions(final Subject subject, final TenantContext tenantCtx) {
		
		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		int sessionCount = 0;
		
		// Count the slots of both the default (non-NIA) and the NIA context
		for (Range slotRange: List.of(Range.resolve(SessionContext.DEFAULT, config), Range.resolve(SessionContext.NIA, config))) {

			for (int n=slotRange.first(); n <= slotRange.last(); n++) {
				
				final SubjectKey subjectKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
				
				// This counts occupied slots, including any whose session is gone, so the total
				// can exceed the number of live sessions.
				if (subjectMap.containsKey(subjectKey)) {
					sessionCount++;
				}
			}
		}
		
		return sessionCount;
	}


	public int countInMemorySessions() {

		return sessionMap.getInMemoryCount();
	}


	@Override
	public int countSessions(final TenantContext tenantCtx) {

		return sessionMap.getCount(tenantCtx.getTenantID());
	}
	
	
	@Override
	public EventListeners getEventListeners() {
		return eventDispatcher;
	}


	@Override
	public void forcePurge(final boolean sessions, final boolean index, final boolean orphanedIndexKeys) {
		
		Loggers.SESSION.info("[SS0221] Forced purge of expired objects: sessions={} index={} orphaned_index_keys={}", sessions, index, orphanedIndexKeys);
		
		if (sessions) {
			sessionMap.forcePurge();
		}
		
		if (index) {
			subjectMap.forcePurge();
		}
		
		if (orphanedIndexKeys) {
			purgeOrphanedSubjectKeys();
		}

	}


	@Override
	public SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx) {
		return SIDGenerator.from(tenantCtx).applyHMAC(sidKey);
	}

	
	/**
	 * Shuts down the orphan sub key reaper executor if enabled.
	 */
	public void shutdown() {
		
		if (orphanedSubjectKeyReaperExecutor != null) {
			// shutdownNow interrupts a purge that is running.
			orphanedSubjectKeyReaperExecutor.shutdownNow();
		}
		
	}
}

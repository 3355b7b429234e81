package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session store.
 */
public interface SubjectSessionStore {


	/**
	 * Adds a new subject session with a randomly generated session
	 * identifier.
	 *
	 * <p>The following attributes are automatically set or overwritten by
	 * the store:
	 *
	 * <ul>
	 *     <li>Creation time
	 * </ul>
	 *
	 *
	 * @param session   The subject session. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and added subject session.
	 *
	 * @throws SessionQuotaException If the session quota for this tenant
	 *                               was exceeded.
	 */
	Map.Entry<SID, SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException;


	/**
	 * Adds a new subject session with the specified session identifier.
	 *
	 * <p>The following attributes are automatically set or overwritten by
	 * the store:
	 *
	 * <ul>
	 *     <li>Creation time</li>
	 * </ul>
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param session   The subject session. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and added subject session.
	 *
	 * @throws SIDCollisionException If a subject session with the
	 *                               specified session identifier already
	 *                               exists.
	 * @throws SessionQuotaException If the session quota for this tenant
	 *                               was exceeded.
	 */
	Map.Entry<SID, SubjectSession> add(final Base64URL sidKey, final SubjectSession session, final TenantContext tenantCtx)
		throws SIDCollisionException, SessionQuotaException;


	/**
	 * Gets the subject session for the specified session identifier.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	default @Nullable SubjectSession get(final SID sid, final TenantContext tenantCtx) {

		// The defaults are no context check (null) and an update of the last used time (false), so
		// a plain get counts as use of the session.
		return get(sid, null, false, tenantCtx);
	}


	/**
	 * Gets the subject session entry for the specified session
	 * identifier.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final SID sid, final TenantContext tenantCtx) {

		// Same defaults as get: any context, and the last used time is updated.
		return getEntry(sid, null, false, tenantCtx);
	}


	/**
	 * Gets the subject session for the specified session identifier,
	 * optionally without updating its last use time.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	default @Nullable SubjectSession get(final SID sid, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {

		// No context check is made. Only the update of the last used time is left to the caller.
		return get(sid, null, skipLastUsedUpdate, tenantCtx);
	}


	/**
	 * Gets the subject session entry for the specified session
	 * identifier, optionally without updating its last use time.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final SID sid, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {

		// No context check is made. Only the update of the last used time is left to the caller;
		// the result is the same entry get would wrap.
		return getEntry(sid, null, skipLastUsedUpdate, tenantCtx);
	}


	/**
	 * Gets the subject session for the specified session identifier and
	 * context.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param ctx       The requested session context, to {@code null} if
	 *                  not specified.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	@Nullable SubjectSession get(final SID sid, final @Nullable SessionContext ctx, final boolean skipLastUsedUpdate, final TenantContext tenantCtx);


	/**
	 * Gets the subject session entry for the specified session
	 * identifier and context.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param ctx       The requested session context, to {@code null} if
	 *                  not specified.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final SID sid,
							final @Nullable SessionContext ctx,
							final boolean skipLastUsedUpdate,
							final TenantContext tenantCtx) {

		// All SID getEntry overloads end here, so the entry always wraps the result of the
		// abstract four-argument get. An implementation that overrides only that get keeps
		// getEntry consistent with it.
		SubjectSession rv = get(sid, ctx, skipLastUsedUpdate, tenantCtx);
		// When no session is found this returns null, not an entry with a null value. Otherwise
		// the entry pairs the identifier as given with the session.
		return rv != null ? new ImmutablePair<>(sid, rv) : null;
	}


	/**
	 * Gets the subject session for the specified session identifier.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	default @Nullable SubjectSession get(final Base64URL sidKey, final TenantContext tenantCtx) {

		// Key variant with the same defaults as the SID variant: any context, and the last used
		// time is updated.
		return get(sidKey, null, false, tenantCtx);
	}


	/**
	 * Gets the subject session entry for the specified session
	 * identifier.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final Base64URL sidKey, final TenantContext tenantCtx) {

		// Key variant; the entry holds the derived identifier, not the key.
		return getEntry(sidKey, null, false, tenantCtx);
	}


	/**
	 * Gets the subject session for the specified session identifier,
	 * optionally without updating its last use time.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	default @Nullable SubjectSession get(final Base64URL sidKey, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {

		// No context check is made. Only the update of the last used time is left to the caller.
		return get(sidKey, null, skipLastUsedUpdate, tenantCtx);
	}


	/**
	 * Gets the subject session entry for the specified session
	 * identifier, optionally without updating its last use time.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final Base64URL sidKey, final boolean skipLastUsedUpdate, final TenantContext tenantCtx) {

		// No context check is made. The entry holds the identifier derived from the key.
		return getEntry(sidKey, null, skipLastUsedUpdate, tenantCtx);
	}


	/**
	 * Gets the subject session for the specified session identifier and
	 * context.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param ctx       The requested session context, to {@code null} if
	 *                  not specified.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The subject session, {@code null} if none was found.
	 */
	@Nullable SubjectSession get(final Base64URL sidKey, final @Nullable SessionContext ctx, final boolean skipLastUsedUpdate, final TenantContext tenantCtx);


	/**
	 * Gets the subject session entry for the specified session
	 * identifier and context.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param ctx       The requested session context, to {@code null} if
	 *                  not specified.
	 * @param skipLastUsedUpdate If {@code true} the last used time will
	 *                           not be updated in the store.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The session identifier and subject session, {@code null}
	 *         if none was found.
	 */
	default Map.Entry<SID, SubjectSession> getEntry(final Base64URL sidKey,
							final @Nullable SessionContext ctx,
							final boolean skipLastUsedUpdate,
							final TenantContext tenantCtx) {

		// The lookup uses the key. The identifier for the entry is derived only afterwards.
		SubjectSession rv = get(sidKey, ctx, skipLastUsedUpdate, tenantCtx);
		// For a key lookup, the entry holds the session identifier derived by applyHMAC, not the
		// key itself. That way it matches the identifiers used by the SID methods. applyHMAC is
		// only called when a session was found.
		return rv != null ? new ImmutablePair<>(applyHMAC(sidKey, tenantCtx), rv) : null;
	}


	/**
	 * Gets the subject sessions with the specified session identifiers
	 * (non-existent sessions are omitted).
	 *
	 * @param sids     The session identifiers. Must not be {@code null}.
	 * @param consumer The consumer for the extracted subject sessions.
	 *                 Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void get(final Set<SID> sids,
		 final BiConsumer<SID, SubjectSession> consumer,
		 final TenantContext tenantCtx);


	/**
	 * Gets all subject sessions belonging to the specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param consumer The consumer for the extracted subject session
	 *                 entries. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void get(final Subject subject,
		 final BiConsumer<SID, SubjectSession> consumer,
		 final TenantContext tenantCtx);


	/**
	 * Gets all subject sessions with the specified context belonging to
	 * the specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param ctx      The session context, {@code null} for all.
	 * @param consumer The consumer for the extracted subject sessions.
	 *                 Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	default void get(final Subject subject,
			 final @Nullable SessionContext ctx,
			 final BiConsumer<SID, SubjectSession> consumer,
			 final TenantContext tenantCtx) {

		get(subject, (sid, sess) -> {
                            // Filtering happens only after the store has returned every session of
                            // the subject, so a null context lets all of them through. getContext
                            // never returns null, as the session constructor rejects a null
                            // context.
                            if (ctx == null || sess.getContext().equals(ctx)) {
                                consumer.accept(sid, sess);
                            }
                }, tenantCtx);
	}


	/**
	 * Gets all subject sessions.
	 *
	 * @param consumer The consumer for the extracted subject session
	 *                 entries. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Checks if the specified subject has at least one current session.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return {@code true} if there is at least one temporary subject
	 *         session, {@code false} if the subject has no temporary
	 *         sessions.
	 */
	boolean hasSession(final Subject subject, final TenantContext tenantCtx);


	/**
	 * Updates the subject authentication in the specified subject session.
	 *
	 * @param sid         The session identifier. Must not be {@code null}.
	 * @param subjectAuth The new subject authentication. Must match the
	 *                    subject of the current session.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession updateSubjectAuthentication(final SID sid,
							     final SubjectAuthentication subjectAuth,
							     final TenantContext tenantCtx);


	/**
	 * Updates the authentication lifetime in the specified subject
	 * session.
	 *
	 * @param sid          The session identifier. Must not be
	 *                     {@code null}.
	 * @param authLifetime The new authentication lifetime (in minutes),
	 *                     zero for a non-expiring subject session.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession updateAuthLifetime(final SID sid, final long authLifetime, final TenantContext tenantCtx);


	/**
	 * Updates the OpenID Connect claims in the specified subject session.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param claims    The OpenID Connect claims, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession updateClaims(final SID sid, final @Nullable JSONObject claims, final TenantContext tenantCtx);


	/**
	 * Updates the application-specific data in the specified subject
	 * session.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param data      The application-specific data, {@code null} if not
	 *                  specified.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession updateData(final SID sid, final @Nullable JSONObject data, final TenantContext tenantCtx);


	/**
	 * Updates the specified values in the specified subject session.
	 *
	 * <ul>
	 *     <li>Subject authentication. The subject of the current session
	 *         must match that of the new authentication.
	 *     <li>claims. If not specified the current ones will be kept.
	 *     <li>data. If not specified the current ones will be kept.
	 *     <li>Relying party. If not specified no client will be added.
	 * </ul>
	 *
	 * @param sid           The session identifier. Must not be
	 *                      {@code null}.
	 * @param subjectAuth   The subject authentication. Must not be
	 *                      {@code null}.
	 * @param claims        The OpenID Connect ID token claims,
	 *                      {@code null} if not specified.
	 * @param data          The application-specific data, {@code null} if
	 *                      not specified.
	 * @param relyingParty  The relying party, {@code null} if not
	 *                      specified.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 *
	 * @throws IllegalArgumentException If the subject of the current
	 *                                  session does not match that of the
	 *                                  new subject authentication.
	 */
	@Nullable SubjectSession update(final SID sid,
					final SubjectAuthentication subjectAuth,
					final @Nullable JSONObject claims,
					final @Nullable JSONObject data,
					final @Nullable ClientID relyingParty,
					final TenantContext tenantCtx);


	/**
	 * Adds the specified client to the registered relying parties of the
	 * specified subject session.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param rp        The registered relying party. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession addRelyingParty(final SID sid, final ClientID rp, final TenantContext tenantCtx);


	/**
	 * Adds the specified client to the registered relying parties of the
	 * specified subject session.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param rp        The registered relying party. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession addRelyingParty(final Base64URL sidKey, final ClientID rp, final TenantContext tenantCtx);


	/**
	 * Removes the specified client from the registered relying parties of
	 * the specified subject session.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param rp        The registered relying party. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The updated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession removeRelyingParty(final SID sid, final ClientID rp, final TenantContext tenantCtx);


	/**
	 * Terminates (removes) a subject session.
	 *
	 * @param sid       The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The terminated subject session, {@code null} if none was
	 *         found.
	 */
	default @Nullable SubjectSession end(final SID sid, final TenantContext tenantCtx) {

		// A null context ends the session whatever its context is.
		return end(sid, null, tenantCtx);
	}


	/**
	 * Terminates (removes) the subject session with the specified session
	 * identifier and context.
	 *
	 * @param sid        The session identifier. Must not be {@code null}.
	 * @param ctx        The session context, {@code null} for any.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 *
	 * @return The terminated subject session, {@code null} if none was
	 *         found.
	 */
	@Nullable SubjectSession end(final SID sid, final @Nullable SessionContext ctx, final TenantContext tenantCtx);


	/**
	 * Terminates (removes) all subject sessions for the specified subject.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param consumer The consumer for the extracted subject session
	 *                 entries. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 */
	void end(final Subject subject,
		 final BiConsumer<SID, SubjectSession> consumer,
		 final TenantContext tenantCtx);


	/**
	 * Terminates (removes) all subject sessions in the store.
	 *
	 * @param consumer The consumer for the extracted subject session
	 *                 entries. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be {@code null}.
	 */
	void endAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Clears (removes) all subject sessions in the store.
	 *
	 * @param tid The optional tenant identifier when using a multi-tenant
	 * 	      environment, {@code null} otherwise.
	 */
	void clear(@Nullable TID tid);


	/**
	 * Iterates all the current subject session subjects.
	 *
	 * @param consumer  The consumer for the extracted subjects. Must not
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getSubjects(final Consumer<Subject> consumer, final TenantContext tenantCtx);


	/**
	 * Gets the current number of sessions for the specified subject.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The current session count (non-negative integer).
	 */
	int countSessions(final Subject subject, final TenantContext tenantCtx);


	/**
	 * Gets the current number of sessions among all subjects.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The current session count (non-negative integer).
	 */
	int countSessions(final TenantContext tenantCtx);


	/**
	 * Gets the current number of subjects in the store.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The current subject count (non-negative integer).
	 */
	int countSubjects(final TenantContext tenantCtx);


	/**
	 * Returns the event listeners for this subject session store.
	 *
	 * @return The event listeners.
	 */
	EventListeners getEventListeners();


	/**
	 * Returns the internal configuration for this subject session store.
	 *
	 * @return The internal configuration.
	 */
	InternalConfiguration getInternalConfiguration();


	/**
	 * Forces internal stale data cleanup by the store.
	 *
	 * @param withExpired Set to {@code true} to purge expired
	 *                    sessions.
	 * @param withIdle    Set to {@code true} to purge idle
	 *                    sessions.
	 * @param withOrphaned Set to {@code true} to purge orphaned
	 *                          subjects.
	 */
	void forcePurge(final boolean withExpired,
			final boolean withIdle,
			final boolean withOrphaned);


	/**
	 * Applies an HMAC to the supplied base64url-encoded session key to
	 * give the corresponding session identifier.
	 *
	 * @param sidKey    The session identifier. Must not be {@code null}.
	 * @param tenantCtx The tenant context.
	 *
	 * @return The resulting session identifier.
	 */
	SID applyHMAC(Base64URL sidKey, TenantContext tenantCtx);
}

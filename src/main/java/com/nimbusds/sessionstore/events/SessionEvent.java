package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract base session event.
 */
abstract class SessionEvent {
	
	
	/**
	 * The session ID SHA-256 hash.
	 */
	private final Base64URL sidKey;


	/**
	 * The subject session.
	 */
	private final SubjectSession session;

	
	/**
	 * The tenant ID.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new abstract session event.
	 *
	 * @param sidKey   The session ID SHA-256 hash. Must not be
	 *                 {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID which issued the session,
	 *                 {@code null} if not supported.
	 */
	protected SessionEvent(final Base64URL sidKey,
			       final SubjectSession session,
			       final @Nullable TID tenantID) {
		
		// A null key or session fails at construction, before any listener is notified.
		this.sidKey = Objects.requireNonNull(sidKey);
		this.session = Objects.requireNonNull(session);
		// Null when tenants are not supported. Listeners must handle that case.
		this.tenantID = tenantID;
	}


	/**
	 * Returns the session ID SHA-256 hash.
	 *
	 * @return The session ID SHA-256 hash.
	 */
	public Base64URL getSIDKey() {

		return sidKey;
	}
	
	
	/**
	 * Returns the session.
	 *
	 * @return The session.
	 */
	public SubjectSession getSession() {

		return session;
	}
	
	
	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not supported.
	 */
	public @Nullable TID getTenantID() {
		
		return tenantID;
	}
}

package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A session was removed from the session store on expiration.
 */
public class SessionExpiredEvent extends SessionEvent {


	/**
	 * Creates a new session expired event.
	 *
	 * @param sidKey   The session ID SHA-256 hash. Must not be
	 *                 {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID which issued the session,
	 *                 {@code null} if not supported.
	 */
	public SessionExpiredEvent(final Base64URL sidKey,
				   final SubjectSession session,
				   final @Nullable TID tenantID) {
		
		// Unlike the added and ended events, this carries no issuer, because the dispatcher builds
		// it from a tenant ID alone.
		super(sidKey, session, tenantID);
	}
}

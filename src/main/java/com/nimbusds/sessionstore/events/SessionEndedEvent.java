package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A session was ended, either removed from or explicitly invalidated 
 * in the session store.
 */
public class SessionEndedEvent extends SessionEvent {
	
	
	/**
	 * The OpenID provider issuer URI.
	 */
	private final Issuer issuer;


	/**
	 * Creates a new session ended event.
	 *
	 * @param issuer   The OpenID provider issuer URI. Must not be
	 *                 {@code null}.
	 * @param sidKey   The session ID SHA-256 hash. Must not be
	 *                 {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID which issued the session,
	 *                 {@code null} if not supported.
	 */
	public SessionEndedEvent(final Issuer issuer, final Base64URL sidKey,
				 final SubjectSession session,
				 final @Nullable TID tenantID) {
		
		// Only the SID key is available here, not the full session ID as in SessionAddedEvent.
		super(sidKey, session, tenantID);
		
		// The issuer is required, while the tenant ID may be null.
		this.issuer = Objects.requireNonNull(issuer);
	}


	/**
	 * Returns the OpenID provider issuer URI.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {

		return issuer;
	}
}

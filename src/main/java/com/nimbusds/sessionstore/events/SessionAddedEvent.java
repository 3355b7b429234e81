package com.nimbusds.sessionstore.events;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A new session was added to the session store.
 */
public class SessionAddedEvent extends SessionEvent {
	
	
	/**
	 * The OpenID provider issuer URI.
	 */
	private final Issuer issuer;
	
	
	/**
	 * The session ID.
	 */
	private final SID sid;


	/**
	 * Creates a new session added event.
	 *
	 * @param issuer   The OpenID provider issuer URI. Must not be
	 *                 {@code null}.
	 * @param sid      The session ID. Must not be {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID which issued the session,
	 *                 {@code null} if not supported.
	 */
	public SessionAddedEvent(final Issuer issuer, final SID sid,
				 final SubjectSession session,
				 final @Nullable TID tenantID) {
		
		// The base event stores the key derived from the full session ID, so all event kinds can
		// be correlated by getSIDKey. This event also keeps the full SID.
		super(SIDGenerator.extractSIDKey(sid), session, tenantID);

		this.issuer = Objects.requireNonNull(issuer);
		this.sid = Objects.requireNonNull(sid);
	}


	/**
	 * Returns the OpenID provider issuer URI.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {

		return issuer;
	}


	/**
	 * Returns the session ID.
	 *
	 * @return The session ID.
	 */
	public SID getSessionID() {

		return sid;
	}
}

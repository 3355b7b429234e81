package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session expired event.
 */
@Immutable
final class SubjectSessionExpiredEvent extends EventObject {


	/**
	 * The SID key.
	 */
	private final Base64URL sidKey;


	/**
	 * The subject session.
	 */
	private final @Nullable SubjectSession session;

	/**
	 * The tenant of the expired session, null when the session had none.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new subject session expired event.
	 *
	 * @param src       The event source. Must not be {@code null}.
	 * @param sidKey    The SID key. Must not be {@code null}.
	 * @param session   The subject session, {@code null} if not 
	 *                  available.
	 * @param tenantID  The tenant ID, {@code null} if none.
	 */
	SubjectSessionExpiredEvent(final Object src, final Base64URL sidKey, final @Nullable SubjectSession session, final @Nullable TID tenantID) {
		// The source is the object that raised the event; SessionMap passes itself.
		super(src);
		this.sidKey = sidKey;
		this.session = session;
		this.tenantID = tenantID;
	}


	Base64URL getSIDKey() {
		return sidKey;
	}


	/**
	 * Null when the cache event came without the expired value.
	 */
	@Nullable SubjectSession getSubjectSession() {
		return session;
	}


	@Nullable TID getTenantID() {
		return tenantID;
	}
}

package com.nimbusds.sessionstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session.
 */
@NotThreadSafe
public final class SubjectSession implements JSONAware {


	/**
	 * The default max lifetime (in minutes). Set to zero for non-expiring.
	 */
	public static final long DEFAULT_MAX_LIFETIME = 0;


	/**
	 * The default authentication lifetime (in minutes). Set to zero for
	 * non-expiring.
	 */
	public static final long DEFAULT_AUTH_LIFETIME = 0;


	/**
	 * The default max idle time (in minutes). Set to zero for non-idling.
	 */
	public static final long DEFAULT_MAX_IDLE_TIME = 0;


	/**
	 * Subject session builder.
	 */
	public static class Builder {


		/**
		 * The subject authentication.
		 */
		private SubjectAuthentication subjectAuth;


		/**
		 * The context.
		 */
		private SessionContext ctx = SessionContext.DEFAULT;


		/**
		 * The SHA-256 JWK thumbprint.
		 */
		private Base64URL jkt;


		/**
		 * The SHA-256 UA fingerprint.
		 */
		private Base64URL fpt;


		/**
		 * The creation time.
		 */
		private Instant creationTime;


		/**
		 * The maximum lifetime (in minutes).
		 */
		private long maxLifetime = DEFAULT_MAX_LIFETIME;


		/**
		 * The authentication lifetime (in minutes).
		 */
		private long authLifetime = DEFAULT_AUTH_LIFETIME;


		/**
		 * The maximum idle time (in minutes).
		 */
		private long maxIdleTime = DEFAULT_MAX_IDLE_TIME;


		/**
		 * The OpenID Connect claims.
		 */
		private @Nullable JSONObject claims;


		/**
		 * The relying parties.
		 */
		private Set<ClientID> relyingParties;


		/**
		 * The application-specific data.
		 */
		private @Nullable JSONObject data;


		/**
		 * Creates a new subject session builder.
		 *
		 * @param subject The subject. Must not be {@code null}.
		 */
		public Builder(final Subject subject) {

			subjectAuth = new SubjectAuthentication(subject);
		}


		/**
		 * Creates a new subject session builder.
		 *
		 * @param subjectAuth The subject authentication. Must not be
		 *                    {@code null}.
		 */
		public Builder(final SubjectAuthentication subjectAuth) {

			this.subjectAuth = Objects.requireNonNull(subjectAuth);
		}


		/**
		 * Creates a new subject session builder.
		 *
		 * @param session An existing session as a basis. Must not be
		 *                {@code null}.
		 */
		public Builder(final SubjectSession session) {

			subjectAuth = session.getSubjectAuthentication();
			ctx = session.getContext();
			jkt = session.getJWKThumbprint();
			fpt = session.getUAFingerprint();
			// The original creation time is carried over. Every session made by the with...
			// methods therefore still counts its max lifetime from the first creation.
			creationTime = session.getCreationTime();
			maxLifetime = session.getMaxLifetime();
			authLifetime = session.getAuthLifetime();
			maxIdleTime = session.getMaxIdleTime();
			// Claims and data are passed on by reference, not copied, so the derived session
			// shares the same JSONObject instances.
			claims = session.getClaims();
			// The session holds an unmodifiable view, so this copies it into a mutable set;
			// without the copy, addRelyingParty on this builder would throw. Insertion order is
			// kept.
			relyingParties = new LinkedHashSet<>(session.getRelyingParties());
			data = session.getData();
		}


		/**
		 * Sets the subject authentication.
		 *
		 * @param subjectAuth The subject authentication. Must not be
		 *                    {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder subjectAuthentication(final SubjectAuthentication subjectAuth) {

			this.subjectAuth = Objects.requireNonNull(subjectAuth);
			return this;
		}


		/**
		 * Sets the subject session context.
		 *
		 * @param ctx The context. Must not be {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder context(final SessionContext ctx) {

			this.ctx = Objects.requireNonNull(ctx);
			return this;
		}


		/**
		 * Sets the SHA-256 JWK thumbprint of an associated public or
		 * private key.
		 *
		 * @param jkt The SHA-256 JWK thumbprint, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder jwkThumbprint(final @Nullable Base64URL jkt) {

			this.jkt = jkt;
			return this;
		}


		/**
		 * Sets the SHA-256 fingerprint of the HTTP {@code User-Agent}
		 * header.
		 *
		 * @param fpt The SHA-256 UA fingerprint, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder uaFingerprint(final @Nullable Base64URL fpt) {

			this.fpt = fpt;
			return this;
		}


		/**
		 * Sets the creation time.
		 *
		 * @param creationTime The creation time, {@code null} for
		 *                     current time.
		 *
		 * @return This builder.
		 */
		public Builder creationTime(final @Nullable Instant creationTime) {

			this.creationTime = creationTime;
			return this;
		}


		/**
		 * Sets the max lifetime.
		 *
		 * @param maxLifetime The max lifetime (in minutes), zero for
		 *                    indefinitely (non-expiring).
		 *
		 * @return This builder.
		 */
		public Builder maxLifetime(final long maxLifetime) {

			this.maxLifetime = maxLifetime;
			return this;
		}


		/**
		 * Sets the authentication lifetime.
		 *
		 * @param authLifetime The auth lifetime (in minutes), zero for
		 *                     indefinitely (non-expiring).
		 *
		 * @return This builder.
		 */
		public Builder authLifetime(final long authLifetime) {

			this.authLifetime = authLifetime;
			return this;
		}


		/**
		 * Sets the max idle time.
		 *
		 * @param maxIdleTime The max idle time (in minutes), zero for
		 *                    indefinitely (non-idling).
		 *
		 * @return This builder.
		 */
		public Builder maxIdleTime(final long maxIdleTime) {

			this.maxIdleTime = maxIdleTime;
			return this;
		}


		/**
		 * Adds the specified relying party.
		 *
		 * @param rp The relying party. Must not be {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder addRelyingParty(final ClientID rp) {

			// The set stays null until the first relying party is added or set. A null set is
			// passed to the constructor, which turns it into an empty set.
			if (relyingParties == null) {
				relyingParties = new LinkedHashSet<>();
			}

			relyingParties.add(Objects.requireNonNull(rp));
			return this;
		}


		/**
		 * Sets the relying parties. Replaces any previous relying
		 * parties.
		 *
		 * @param relyingParties The relying parties,
		 *                       {@code null} for none.
		 *
		 * @return This builder.
		 */
		public Builder relyingParties(final @Nullable Set<ClientID> relyingParties) {

			// The set is copied so that later changes to the caller's set do not reach the
			// builder. Null clears any relying parties added before.
			this.relyingParties = relyingParties != null ? new LinkedHashSet<>(relyingParties) : null;
			return this;
		}


		/**
		 * Sets the OpenID Connect claims.
		 *
		 * @param claims The OpenID Connect claims, {@code null} if
		 *               not specified.
		 *
		 * @return This builder.
		 */
		public Builder claims(final @Nullable JSONObject claims) {

			this.claims = claims;
			return this;
		}


		/**
		 * Sets the application-specific data.
		 *
		 * @param data The application-specific data, {@code null} if
		 *             not specified.
		 *
		 * @return This builder.
		 */
		public Builder data(final @Nullable JSONObject data) {

			this.data = data;
			return this;
		}


		/**
		 * Builds a new subject session.
		 *
		 * @return The subject session.
		 */
		public SubjectSession build() {

			try {
				return new SubjectSession(
					subjectAuth,
					creationTime,
					ctx,
					jkt, fpt,
					maxLifetime,
					authLifetime,
					maxIdleTime,
					claims,
					relyingParties,
					data);

			} catch (IllegalArgumentException e) {

				// Any IllegalArgumentException from the constructor (unsupported context, or
				// thumbprint or fingerprint of the wrong length) is reported as
				// IllegalStateException. The message and the cause are kept.
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}


	/**
	 * The subject authentication.
	 */
	private final SubjectAuthentication subjectAuth;


	/**
	 * The session context.
	 */
	private final SessionContext ctx;


	/**
	 * The SHA-256 thumbprint of an associated JWK (public or private key).
	 */
	private final @Nullable Base64URL jkt;


	/**
	 * The SHA-256 fingerprint of the original HTTP {@code User-Agent} header
	 * that created the session.
	 */
	private final @Nullable Base64URL fpt;


	/**
	 * The creation time.
	 */
	private final Instant creationTime;


	/**
	 * The maximum lifetime (in minutes), zero for indefinitely
	 * (non-expiring).
	 */
	private final long maxLifetime;


	/**
	 * The authentication lifetime (in minutes), zero for indefinitely
	 * (non-expiring).
	 */
	private final long authLifetime;


	/**
	 * The maximum idle time (in minutes), zero for indefinitely
	 * (non-idling).
	 */
	private final long maxIdleTime;


	/**
	 * The OpenID Connect claims, {@code null} if not specified.
	 */
	private final @Nullable JSONObject claims;


	/**
	 * The relying parties. Empty set if not specified.
	 */
	private final Set<ClientID> relyingParties;


	/**
	 * The application-specific data, {@code null} if not specified.
	 */
	private final @Nullable JSONObject data;


	/**
	 * Creates a new subject session.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 */
	public SubjectSession(final Subject subject) {

		this(new SubjectAuthentication(subject));
	}


	/**
	 * Creates a new subject session.
	 *
	 * @param subjectAuth The subject authentication. Must not be
	 *                    {@code null}.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth) {

		this(subjectAuth, null, DEFAULT_MAX_LIFETIME, DEFAULT_AUTH_LIFETIME, DEFAULT_MAX_IDLE_TIME,null, null);
	}


	/**
	 * Creates a new subject session.
	 *
	 * @param subjectAuth The subject authentication. Must not be
	 *                    {@code null}.
	 * @param creationTime The creation time, {@link Instant#now()} if
	 *                     {@code null}.
	 * @param maxLifetime  The max lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param authLifetime The auth lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param maxIdleTime The max idle time (in minutes), zero for
	 *                     indefinitely (non-idling).
	 * @param claims       The OpenID Connect claims, {@code null} if not
	 *                     specified.
	 * @param data         The application-specific data, {@code null} if
	 *                     not specified.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this(
			subjectAuth,
			creationTime,
			SessionContext.DEFAULT,
			maxLifetime, authLifetime, maxIdleTime,
			claims,
			data);
	}


	/**
	 * Creates a new subject session.
	 *
	 * @param subjectAuth The subject authentication. Must not be
	 *                    {@code null}.
	 * @param creationTime The creation time, {@link Instant#now()} if
	 *                     {@code null}.
	 * @param ctx          The session context. Must not be {@code null}.
	 * @param maxLifetime  The max lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param authLifetime The auth lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param maxIdleTime The max idle time (in minutes), zero for
	 *                     indefinitely (non-idling).
	 * @param claims       The OpenID Connect claims, {@code null} if not
	 *                     specified.
	 * @param data         The application-specific data, {@code null} if
	 *                     not specified.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final SessionContext ctx,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this(
			subjectAuth,
			creationTime,
			ctx,
			null, null,
			maxLifetime, authLifetime, maxIdleTime,
			claims,
			data);
	}


	/**
	 * Creates a new subject session.
	 *
	 * @param subjectAuth  The subject authentication. Must not be
	 *                     {@code null}.
	 * @param creationTime The creation time, {@link Instant#now()} if
	 *                     {@code null}.
	 * @param ctx          The session context. Must not be {@code null}.
	 * @param jkt          The SHA-256 JWK thumbprint, {@code null} if not
	 *                     specified.
	 * @param fpt          The SHA-256 UA fingerprint, {@code null} if not
	 *                     specified.
	 * @param maxLifetime  The max lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param authLifetime The auth lifetime (in minutes), zero for
	 *                     indefinitely (non-expiring).
	 * @param maxIdleTime  The max idle time (in minutes), zero for
	 *                     indefinitely (non-idling).
	 * @param claims       The OpenID Connect claims, {@code null} if not
	 *                     specified.
	 * @param data         The application-specific data, {@code null} if
	 *                     not specified.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final SessionContext ctx,
			      final @Nullable Base64URL jkt,
			      final @Nullable Base64URL fpt,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this(
			subjectAuth,
			creationTime,
			ctx,
			jkt,
			fpt,
			maxLifetime,
			authLifetime,
			maxIdleTime,
			claims,
			null,
			data
		);
	}


	/**
	 * Creates a new subject session.
	 *
	 * @param subjectAuth   The subject authentication. Must not be
	 *                      {@code null}.
	 * @param creationTime  The creation time, {@link Instant#now()} if
	 *                      {@code null}.
	 * @param ctx           The session context. Must not be {@code null}.
	 * @param jkt           The SHA-256 JWK thumbprint, {@code null} if not
	 *                      specified.
	 * @param fpt           The SHA-256 UA fingerprint, {@code null} if not
	 *                      specified.
	 * @param maxLifetime   The max lifetime (in minutes), zero for
	 *                      indefinitely (non-expiring).
	 * @param authLifetime  The auth lifetime (in minutes), zero for
	 *                      indefinitely (non-expiring).
	 * @param maxIdleTime   The max idle time (in minutes), zero for
	 *                      indefinitely (non-idling).
	 * @param claims        The OpenID Connect claims, {@code null} if not
	 *                      specified.
	 * @param relyingParties The registered relying parties,
	 *                       {@code null} for empty set.
	 * @param data          The application-specific data, {@code null} if
	 *                      not specified.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final SessionContext ctx,
			      final @Nullable Base64URL jkt,
			      final @Nullable Base64URL fpt,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable Set<ClientID> relyingParties,
			      final @Nullable JSONObject data) {

		this.subjectAuth = Objects.requireNonNull(subjectAuth);
		// A null creation time is replaced with the current time. Parse relies on this when
		// creation_time is absent, so such a session gets a new creation time on every parse.
		this.creationTime = creationTime != null ? creationTime : Instant.now();

		// A null context fails with NullPointerException before the support check. Contexts not in
		// SUPPORTED raise IllegalArgumentException, which build() and parse rethrow as their own
		// exception types.
		if (! SessionContext.SUPPORTED.contains(Objects.requireNonNull(ctx))) {
			throw new IllegalArgumentException("Unsupported session context");
		}
		this.ctx = ctx;

		// A SHA-256 digest is 32 bytes, or 256 bits. Base64url without padding needs ceil(256 / 6)
		// = 43 characters for that, so no other encoded length can hold such a digest. The same
		// rule applies to fpt below.
		if (jkt != null && jkt.toString().length() != 43) {
			// Illegal thumbprint (a base64url-encoded SHA-256 hash has 43 chars)
			throw new IllegalArgumentException("Illegal SHA-256 JWK thumbprint length");
		}
		this.jkt = jkt;

		if (fpt != null && fpt.toString().length() != 43) {
			// Illegal fingerprint (a base64url-encoded SHA-256 hash has 43 chars)
			throw new IllegalArgumentException("Illegal SHA-256 UA fingerprint length");
		}
		this.fpt = fpt;

		// The three lifetimes are not range-checked. Negative values are stored as given, and they
		// are what makes computeRemainingLifetime return -1.
		this.maxLifetime = maxLifetime;
		this.authLifetime = authLifetime;
		this.maxIdleTime = maxIdleTime;
		this.claims = claims;
		// The given set is wrapped, not copied, so later changes to it by its owner show through
		// getRelyingParties. A null set becomes an empty set, so this field is never null.
		this.relyingParties = relyingParties != null ? Collections.unmodifiableSet(relyingParties) : Collections.emptySet();
		this.data = data;
	}


	/**
	 * Copy constructor.
	 *
	 * @param orig The original session to copy. Must not be {@code null}.
	 */
	public SubjectSession(final SubjectSession orig) {

		this.subjectAuth = orig.getSubjectAuthentication();
		this.creationTime = orig.getCreationTime();
		// Fields are taken as they are, without running the constructor checks again; they already
		// passed them when orig was built. The relying party set and the claims and data objects
		// are shared with orig, not copied.
		this.ctx = orig.ctx;
		this.jkt = orig.jkt;
		this.fpt = orig.fpt;
		this.maxLifetime = orig.getMaxLifetime();
		this.authLifetime = orig.getAuthLifetime();
		this.maxIdleTime = orig.getMaxIdleTime();
		this.claims = orig.getClaims();
		this.relyingParties = orig.getRelyingParties();
		this.data = orig.getData();
	}


	/**
	 * Gets the subject of this session.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {

		return subjectAuth.getSubject();
	}


	/**
	 * Gets the subject authentication.
	 *
	 * @return The subject authentication.
	 */
	public SubjectAuthentication getSubjectAuthentication() {

		return subjectAuth;
	}


	/**
	 * Attempts to create a new session with the specified subject
	 * authentication.
	 *
	 * @param subjectAuth The new subject authentication. Must not be
	 *                    {@code null}.
	 *
	 * @return The new session.
	 *
	 * @throws IllegalArgumentException If the specified authentication's
	 *                                  subject is different from the
	 *                                  current one.
	 */
	public SubjectSession withSubjectAuthentication(final SubjectAuthentication subjectAuth) {

		// Only the subject must match. Everything else, including the creation time, is carried
		// over by the builder.
		if (! this.subjectAuth.getSubject().equals(subjectAuth.getSubject())) {
			// Subject must remain the same
			throw new IllegalArgumentException("The subject of the new authentication must be identical");
		}

		return new Builder(this)
			.subjectAuthentication(subjectAuth)
			.build();
	}


	/**
	 * Gets the session context.
	 *
	 * @return The session context.
	 */
	public SessionContext getContext() {

		return ctx;
	}


	/**
	 * Gets the SHA-256 thumbprint of an associated JWK (public or private
	 * key).
	 *
	 * @return The JWK thumbprint, {@code null} if not specified.
	 */
	public @Nullable Base64URL getJWKThumbprint() {

		return jkt;
	}


	/**
	 * Gets the SHA-256 fingerprint of the optional HTTP {@code User-Agent}
	 * header, which accompanies an OAuth 2.0 grant.
	 *
	 * @return The UA fingerprint, {@code null} if not specified.
	 */
	public @Nullable Base64URL getUAFingerprint() {

		return fpt;
	}


	/**
	 * Gets the session creation time.
	 *
	 * @return The creation time.
	 */
	public Instant getCreationTime() {

		return creationTime;
	}


	/**
	 * Gets the max lifetime.
	 *
	 * @return The max lifetime (in minutes), zero for indefinitely (non-
	 *         expiring).
	 */
	public long getMaxLifetime() {

		return maxLifetime;
	}


	/**
	 * Computes the remaining lifetime at the current time of this session.
	 *
	 * <p>Uses {@link Instant#now()} as a reference for computation. Does splay correction.
	 *
	 * @return The remaining lifetime (in minutes), expressed as a
	 *         non-negative integer, zero if the subject session has
	 *         expired or the max lifetime is zero, and -1 if the max
	 *         lifetime is negative.
	 */
	public long computeRemainingLifetime() {

		return computeRemainingLifetime(Instant.now());
	}


	/**
	 * Computes the remaining lifetime at the specified time of this
	 * session.
	 *
	 * <p>Does splay correction.
	 *
	 * @param ref The reference time. Must not be {@code null}.
	 *
	 * @return The remaining lifetime (in minutes), expressed as a
	 *         non-negative integer, zero if the subject session has
	 *         expired or the max lifetime is zero, and -1 if the max
	 *         lifetime is negative.
	 */
	public long computeRemainingLifetime(final Instant ref) {

		if (maxLifetime < 0) {
			return -1;
		} else if (maxLifetime == 0) {
			return 0;
		}

		Duration elapsedTime = Duration.between(creationTime, ref);

		// Treat an elapsed time under 30 seconds as none
		if (elapsedTime.getSeconds() > 0 && elapsedTime.getSeconds() < 30) {
			elapsedTime = Duration.ZERO;
		}

		// Example: max lifetime 60, created at 10:00:00. At 10:00:20 the 20 s elapsed are zeroed
		// and 60 is returned. At 10:15:40 the remaining 44 min 20 s give 44. A reference before
		// the creation time leaves the negative elapsed time untouched, so the result can exceed
		// the max lifetime: 5 min before creation gives 65.
		Duration remainingTime = Duration
			.of(maxLifetime, ChronoUnit.MINUTES)
			.minus(elapsedTime);

		// Expired
		if (remainingTime.isNegative() || remainingTime.isZero()) {
			// Exactly zero remaining also counts as expired. This 0 is the same value returned for
			// a zero (non-expiring) max lifetime, so callers must check getMaxLifetime to tell the
			// two apart.
			return 0;
		}

		// Truncated to whole minutes
		return remainingTime.toMinutes();
	}


	/**
	 * Checks if the max lifetime of this session has expired at the
	 * specified time.
	 *
	 * @param ref Reference time. Must not be {@code null}.
	 *
	 * @return {@code true} if the max lifetime has expired, {@code false}
	 *         if not or if a zero (indefinite or non-expiring) max
	 *         lifetime is specified.
	 */
	public boolean maxLifetimeHasExpired(final Instant ref) {

		// Negative max lifetimes also fall to the else branch and never expire here, whereas
		// computeRemainingLifetime reports them as -1.
		if (maxLifetime > 0) {
			// The comparison is strictly after. At exactly creation time plus max lifetime this is
			// still false, while computeRemainingLifetime already returns 0 at that instant.
			return ref.isAfter(creationTime.plus(maxLifetime, ChronoUnit.MINUTES));
		} else {
			return false; // 0 specifies a non-expiring lifetime
		}
	}


	/**
	 * Gets the expiration time based on the max lifetime of this session.
	 *
	 * @return The maximum lifetime expiration time, {@code null} if not
	 *         specified or if the specified maximum lifetime is zero
	 *         (indefinite) or the subject session has not been properly
	 *         deserialised to restore its creation time.
	 */
	public @Nullable Instant getMaxLifetimeExpiration() {

		if (maxLifetime > 0 && creationTime != null) {
			return creationTime.plus(maxLifetime, ChronoUnit.MINUTES);
		} else {
			return null;
		}
	}


	/**
	 * Attempts to create a new sesssion with the specified max lifetime.
	 *
	 * @param maxLifetime The max lifetime (in minutes), zero for a
	 *         non-expiring subject session.
	 *
	 * @return The new session.
	 */
	public SubjectSession withMaxLifetime(final long maxLifetime) {

		return new Builder(this)
			.maxLifetime(maxLifetime)
			.build();
	}


	/**
	 * Gets the authentication lifetime.
	 *
	 * @return The authentication lifetime (in minutes), zero for
	 *         indefinitely (non-expiring).
	 */
	public long getAuthLifetime() {

		return authLifetime;
	}


	/**
	 * Checks if the authentication component of this session has expired
	 * at the specified time.
	 *
	 * @param ref Reference time. Must not be {@code null}.
	 *
	 * @return {@code true} if the authentication lifetime has expired,
	 *         {@code false} if not or if a zero (indefinite or non-
	 *         expiring) authentication lifetime is specified.
	 */
	public boolean authLifetimeHasExpired(final Instant ref) {

		if (authLifetime > 0) {
			// This lifetime runs from the authentication time, not from the session creation time.
			// Replacing the subject authentication therefore restarts it, while the max lifetime
			// keeps running from creation.
			return ref.isAfter(subjectAuth.getTime().plus(authLifetime, ChronoUnit.MINUTES));
		} else {
			return false; // 0 specifies a non-expiring lifetime
		}
	}


	/**
	 * Attempts to create a new session with the specified subject
	 * authentication lifetime.
	 *
	 * @param authLifetime The subject authentication lifetime (in
	 *                     minutes), zero for a non-expiring subject
	 *                     session.
	 *
	 * @return The new session.
	 */
	public SubjectSession withAuthLifetime(final long authLifetime) {

		return new Builder(this)
			.authLifetime(authLifetime)
			.build();
	}


	/**
	 * Gets the maximum idle time.
	 *
	 * @return The max idle time (in minutes), zero for indefinitely
	 *         (non-expiring).
	 */
	public long getMaxIdleTime() {

		return maxIdleTime;
	}


	/**
	 * Attempts to create a new session with the specified max idle time.
	 *
	 * @param maxIdleTime The max idle time (in minutes), zero for a
	 *                    non-idling subject session.
	 *
	 * @return The new session.
	 */
	public SubjectSession withMaxIdleTime(final long maxIdleTime) {

		return new Builder(this)
			.maxIdleTime(maxIdleTime)
			.build();
	}


	/**
	 * Gets the relying parties.
	 *
	 * @return The relying parties (as client IDs), empty set if not
	 *         specified.
	 */
	public Set<ClientID> getRelyingParties() {

		return relyingParties;
	}


	/**
	 * Attempts to create a new session with the specified relying parties.
	 *
	 * @param relyingParties The relying parties, {@code null} for none.
	 *
	 * @return The new session.
	 */
	public SubjectSession withRelyingParties(final @Nullable Set<ClientID> relyingParties) {

		return new Builder(this)
			.relyingParties(relyingParties)
			.build();
	}


	/**
	 * Attempts to create a new session with the specified relying party
	 * added to the existing set of relying parties.
	 *
	 * @param rp The relying party. Must not be {@code null}.
	 *
	 * @return The new session.
	 */
	public SubjectSession withAddedRelyingParty(final ClientID rp) {

		// A relying party that is already present is not added twice, as the set ignores
		// duplicates.
		return new Builder(this)
			.addRelyingParty(rp)
			.build();
	}


	/**
	 * Attempts to create a new session without the specified relying
	 * party.
	 *
	 * @param rp The relying party. Must not be {@code null}.
	 *
	 * @return The new session.
	 */
	public SubjectSession withoutRelyingParty(final ClientID rp) {

		// The field is an unmodifiable view, so the removal works on a copy. Removing a party that
		// is not present still returns a new session with the same content.
		Set<ClientID> updatedRelyingParties = new LinkedHashSet<>(relyingParties);
		updatedRelyingParties.remove(Objects.requireNonNull(rp));
		return new Builder(this)
			.relyingParties(updatedRelyingParties)
			.build();
	}


	/**
	 * Gets the claims.
	 *
	 * @return The claims, {@code null} if not specified.
	 */
	public @Nullable JSONObject getClaims() {

		return claims;
	}


	/**
	 * Attempts to create a new session with the specified OpenID Connect
	 * claims.
	 *
	 * @param claims The OpenID Connect claims, {@code null} if not
	 *               specified.
	 *
	 * @return The new session.
	 */
	public SubjectSession withClaims(final @Nullable JSONObject claims) {

		return new Builder(this)
			.claims(claims)
			.build();
	}


	/**
	 * Gets the application-specific data.
	 *
	 * @return The application-specific data., {@code null} if not
	 *         specified.
	 */
	public @Nullable JSONObject getData() {

		return data;
	}


	/**
	 * Attempts to create a new session with the specified data.
	 *
	 * @param data The application-specific data, {@code null} if not
	 *             specified.
	 *
	 * @return The new session.
	 */
	public SubjectSession withData(final @Nullable JSONObject data) {

		return new Builder(this)
			.data(data)
			.build();
	}


	/**
	 * Returns a JSON object representation of this subject session.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		// Session members go into the same object as the subject authentication members, and parse
		// reads both from that one object. Their member names must therefore stay distinct.
		JSONObject o = subjectAuth.toJSONObject();

		// Stored in whole seconds. A creation time 12.7 s past the minute comes back from parse as
		// 12 s, so a round trip can change getCreationTime.
		o.put("creation_time", creationTime.getEpochSecond());

		// The default context is omitted because parse restores DEFAULT when ctx is absent.
		if (! SessionContext.DEFAULT.equals(ctx)) {
			o.put("ctx", ctx.value());
		}

		if (jkt != null) {
			o.put("jkt", jkt.toString());
		}

		if (fpt != null) {
			o.put("fpt", fpt.toString());
		}

		// Zero values are omitted because parse reads an absent member as zero. Negative values
		// are written as they are.
		if (maxLifetime != 0) {
			o.put("max_life", maxLifetime);
		}

		if (authLifetime != 0) {
			o.put("auth_life", authLifetime);
		}

		if (maxIdleTime != 0) {
			o.put("max_idle", maxIdleTime);
		}

		// The claims and data objects are embedded by reference, so changing them inside the
		// returned object also changes this session.
		if (claims != null) {
			o.put("claims", claims);
		}

		// Written as a list of client ID strings in insertion order. An empty set is omitted and
		// parses back as empty.
		if (! relyingParties.isEmpty()) {
			List<String> rpList = new LinkedList<>();
			relyingParties.forEach(clientID -> rpList.add(clientID.getValue()));
			o.put("rps", rpList);
		}

		if (data != null) {
			o.put("data", data);
		}

		return o;
	}


	/**
	 * Returns a JSON object string representation of this subject
	 * session.
	 *
	 * @return The JSON object string.
	 */
	public String toJSONString() {

		return JSON.toJSON(toJSONObject());
	}


	@Override
	public String toString() {

		// Returns the full JSON form, including claims and data.
		return toJSONString();
	}


	/**
	 * Parses a subject session from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The parsed session.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectSession parse(final JSONObject jsonObject)
		throws ParseException {

		SubjectAuthentication subjectAuth = SubjectAuthentication.parse(jsonObject);

		// Without creation_time the constructor uses the current time.
		Instant created = null;
		if (JSONObjectUtils.containsKey(jsonObject, "creation_time")) {
			created = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "creation_time"));
		}

		SessionContext ctx = SessionContext.DEFAULT;
		if (JSONObjectUtils.containsKey(jsonObject, "ctx")) {
			ctx = new SessionContext(JSONObjectUtils.getString(jsonObject, "ctx"));
		}

		Base64URL jkt = null;
		if (JSONObjectUtils.containsKey(jsonObject, "jkt")) {
			jkt = new Base64URL(JSONObjectUtils.getString(jsonObject, "jkt"));
		}

		Base64URL fpt = null;
		if (JSONObjectUtils.containsKey(jsonObject, "fpt")) {
			fpt = new Base64URL(JSONObjectUtils.getString(jsonObject, "fpt"));
		}

		long maxLifetime = 0;
		if (JSONObjectUtils.containsKey(jsonObject, "max_life")) {
			maxLifetime = JSONObjectUtils.getLong(jsonObject, "max_life");
		}

		long authLifetime = 0;
		if (JSONObjectUtils.containsKey(jsonObject, "auth_life")) {
			authLifetime = JSONObjectUtils.getLong(jsonObject, "auth_life");
		}

		long maxIdleTime = 0;
		if (JSONObjectUtils.containsKey(jsonObject, "max_idle")) {
			maxIdleTime = JSONObjectUtils.getLong(jsonObject, "max_idle");
		}

		JSONObject claims = null;
		if (JSONObjectUtils.containsKey(jsonObject, "claims")) {
			claims = JSONObjectUtils.getJSONObject(jsonObject, "claims");
		}

		JSONObject data = null;
		if (JSONObjectUtils.containsKey(jsonObject, "data")) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}

		// Duplicates in rps collapse to one entry and the order is kept. This set is created here
		// and handed to the constructor, which wraps it without copying.
		Set<ClientID> relyingParties = new LinkedHashSet<>();
		if (JSONObjectUtils.containsKey(jsonObject, "rps")) {
			for (String rp: JSONObjectUtils.getStringList(jsonObject, "rps")) {
				relyingParties.add(new ClientID(rp));
			}
		}

		try {
			return new SubjectSession(subjectAuth,
				created,
				ctx,
				jkt,
				fpt,
				maxLifetime,
				authLifetime,
				maxIdleTime,
				claims,
				relyingParties,
				data);
		} catch (IllegalArgumentException e) {
			// Constructor checks (unsupported ctx, or jkt or fpt of the wrong length) surface here
			// as ParseException.
			throw new ParseException(e.getMessage(), e);
		}
	}


	/**
	 * Parses a subject session from the specified JSON object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The parsed session.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectSession parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}

package com.nimbusds.sessionstore;

import com.nimbusds.oauth2.sdk.id.Subject;

/**
 * Subject session quota exhaustion exception.
 */
public class SessionQuotaException extends Exception {


	/**
	 * Both public constructors use this fixed message. Only the protected constructor lets a
	 * subclass supply its own text.
	 */
	private static final String MESSAGE = "Subject session quota exhausted";


	/**
	 * The subject.
	 */
	private final Subject subject;


	/**
	 * The quota, negative if not specified.
	 */
	private final int quota;


	/**
	 * Creates new subject session quota exhaustion exception.
	 *
	 * @param subject The subject.
	 * @param quota   The quota.
	 */
	public SessionQuotaException(final Subject subject, final int quota) {

		super(MESSAGE);
		this.subject = subject;
		this.quota = quota;
	}


	/**
	 * Creates new subject session quota exhaustion exception.
	 *
	 * @param subject The subject.
	 */
	public SessionQuotaException(final Subject subject) {

		// -1 marks the quota as not specified, matching the negative convention of getQuota.
		this(subject, -1);
	}


	/**
	 * Creates new subject session quota exhaustion exception.
	 *
	 * @param message The exception message, must not be {@code null}.
	 */
	protected SessionQuotaException(final String message) {

		super(message);
		// With a custom message there is no subject or quota, so getSubject returns null and
		// getQuota returns -1.
		this.subject = null;
		this.quota = -1;
	}


	/**
	 * Gets the subject.
	 *
	 * @return The subject, {@code null} if not available.
	 */
	public Subject getSubject() {

		return subject;
	}


	/**
	 * Gets the quota that was exhausted.
	 *
	 * @return The quota, negative if not specified.
	 */
	public int getQuota() {

		return quota;
	}
}

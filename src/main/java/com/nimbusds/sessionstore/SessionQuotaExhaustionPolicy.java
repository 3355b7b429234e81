package com.nimbusds.sessionstore;

/**
 * Specifies the policy for handling an OpenID Provider session creation, if
 * the subject session quota is exhausted.
 */
public enum SessionQuotaExhaustionPolicy {


	/**
	 * Specifies that a new subject session login must be denied if the
	 * session quota is exhausted.
	 */
	DENY_LOGIN,


	/**
	 * Specifies that a new subject session login must go through, with the
	 * oldest of the subject's active sessions (ordered according to
	 * creation time) closed in order to make space for the new one.
	 */
	CLOSE_OLD_SESSION
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.id;

import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * Identifier value with its HMAC-SHA256, serialised as
 * {@code base64url(value) "." base64url(hmac)}.
 */
public final class IdentifierWithHMAC {


	/**
	 * Secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The value.
	 */
	private final byte[] value;


	/**
	 * The HMAC of the value.
	 */
	private final byte[] hmac;


	/**
	 * Creates a new random 128-bit identifier with HMAC.
	 *
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	public IdentifierWithHMAC(final SecretKey hmacKey) {
		this(randomValue(), hmacKey);
	}


	/**
	 * Creates a new identifier with HMAC.
	 *
	 * @param value   The value. Must not be {@code null}.
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	public IdentifierWithHMAC(final byte[] value, final SecretKey hmacKey) {
		this.value = value.clone();
		this.hmac = computeHMAC(value, hmacKey);
	}


	private static byte[] randomValue() {
		byte[] bytes = new byte[16];
		SECURE_RANDOM.nextBytes(bytes);
		return bytes;
	}


	/**
	 * Computes the HMAC-SHA256 of the specified value.
	 *
	 * @param value   The value.
	 * @param hmacKey The HMAC key.
	 *
	 * @return The HMAC.
	 */
	static byte[] computeHMAC(final byte[] value, final SecretKey hmacKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(hmacKey);
			return mac.doFinal(value);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}


	@Override
	public String toString() {
		return Base64URL.encode(value) + "." + Base64URL.encode(hmac);
	}
}

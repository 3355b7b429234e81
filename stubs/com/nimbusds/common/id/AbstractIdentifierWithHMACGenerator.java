/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.id;

import com.nimbusds.jose.util.Base64URL;

import java.security.MessageDigest;

import javax.crypto.SecretKey;

/**
 * Base generator of identifiers with an HMAC, serialised as
 * {@code base64url(value) "." base64url(hmac)}.
 *
 * @param <T> The identifier type.
 */
public abstract class AbstractIdentifierWithHMACGenerator<T> {


	/**
	 * The HMAC key.
	 */
	private final SecretKey hmacKey;


	/**
	 * Creates a new generator.
	 *
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	protected AbstractIdentifierWithHMACGenerator(final SecretKey hmacKey) {
		if (hmacKey == null) {
			throw new IllegalArgumentException("The HMAC key must not be null");
		}
		this.hmacKey = hmacKey;
	}


	/**
	 * Returns the HMAC key.
	 *
	 * @return The HMAC key.
	 */
	public SecretKey getHMACKey() {
		return hmacKey;
	}


	/**
	 * Generates a new identifier.
	 *
	 * @return The identifier.
	 */
	public abstract T generate();


	/**
	 * Applies an HMAC to the specified value.
	 *
	 * @param value The value. Must not be {@code null}.
	 *
	 * @return The identifier.
	 */
	public abstract T applyHMAC(final Base64URL value);


	/**
	 * Extracts the value of the specified identifier, i.e. the part
	 * before the dot, without checking the HMAC.
	 *
	 * @param id The identifier. Must not be {@code null}.
	 *
	 * @return The value.
	 */
	public Base64URL extractValue(final T id) {
		String s = id.toString();
		int dot = s.indexOf('.');
		return new Base64URL(dot < 0 ? s : s.substring(0, dot));
	}


	/**
	 * Checks the HMAC of the specified identifier and extracts its value.
	 *
	 * @param id The identifier. Must not be {@code null}.
	 *
	 * @return The value.
	 *
	 * @throws InvalidIdentifierException If the identifier is malformed
	 *                                    or its HMAC is invalid.
	 */
	public Base64URL validateAndExtractValue(final T id)
		throws InvalidIdentifierException {

		String[] parts = id.toString().split("\\.", -1);
		if (parts.length != 2) {
			throw new InvalidIdentifierException("Malformed identifier");
		}
		byte[] value;
		byte[] hmac;
		try {
			value = new Base64URL(parts[0]).decode();
			hmac = new Base64URL(parts[1]).decode();
		} catch (IllegalArgumentException e) {
			throw new InvalidIdentifierException("Malformed identifier: " + e.getMessage());
		}
		if (! MessageDigest.isEqual(hmac, IdentifierWithHMAC.computeHMAC(value, hmacKey))) {
			throw new InvalidIdentifierException("Invalid HMAC");
		}
		return new Base64URL(parts[0]);
	}
}

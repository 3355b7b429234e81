package com.nimbusds.sessionstore.impl.id;

import com.nimbusds.common.id.AbstractIdentifierWithHMACGenerator;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Session identifier (SID) generator.
 */
@ThreadSafe
public class SIDGenerator extends AbstractIdentifierWithHMACGenerator<SID> {


	/**
	 * Secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Generates a new random SID key.
	 *
	 * @return The SID key, 128 bits, Base64URL-encoded.
	 */
	public static Base64URL generateSIDKey() {

		// 16 random bytes give a 128-bit key. Base64URL without padding encodes them as 22
		// characters.
		byte[] idBytes = new byte[16]; // 128 bits
		SECURE_RANDOM.nextBytes(idBytes);

		return Base64URL.encode(idBytes);
	}


	/**
	 * Extracts the SID key from the specified SID, i.e. the part before
	 * the first dot.
	 *
	 * @param sid The session identifier to extract from, must not be
	 *            {@code null}.
	 *
	 * @return The SID key, Base64URL-encoded.
	 */
	public static Base64URL extractSIDKey(final SID sid) {
		
		// The dot is escaped because split takes a regex. An SID without a dot yields the whole
		// string as the key.
		return new Base64URL(sid.toString().split("\\.")[0]);
	}


	/**
	 * Generator constructor.
	 *
	 * @param hmacKey The HMAC key for the issued SIDs. Must not be
	 *                {@code null}.
	 */
	public SIDGenerator(final SecretKey hmacKey) {
	
		super(hmacKey);
	}


	/**
	 * Generates a new session identifier (SID).
	 *
	 * @return The SID.
	 */
	@Override
	public SID generate() {
	
		return new SID(new IdentifierWithHMAC(getHMACKey()).toString());
	}


	/**
	 * Applies an HMAC to the specified SID key.
	 *
	 * @param key The SID key, Base64URL-encoded. Must not be
	 *            {@code null}.
	 *
	 * @return The resulting SID.
	 */
	@Override
	public SID applyHMAC(final Base64URL key) {
		
		// The key is decoded to raw bytes first, so the HMAC covers the key bytes rather than
		// their Base64URL text.
		return new SID(new IdentifierWithHMAC(key.decode(), getHMACKey()).toString());
	}


	/**
	 * Creates an SID generator from the HMAC key in the OP JWK set of
	 * the specified tenant context.
	 *
	 * @param tenantContext The tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return The SID generator.
	 */
	public static SIDGenerator from(final TenantContext tenantContext) {

		// A key loading failure surfaces as an unchecked StoreException that keeps the original
		// cause.
		try {
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantContext);
			return new SIDGenerator(JWKsSpec.OP.HMAC.loadKey(jwkSet));
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}

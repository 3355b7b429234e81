/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;

import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONObject;

/**
 * Specifications of the OpenID provider JWKs.
 */
public final class JWKsSpec {


	/**
	 * The OpenID provider keys.
	 */
	public static final class OP {


		/**
		 * The OpenID provider HMAC key.
		 */
		public static final class HMAC {


			/**
			 * The minimal HMAC key size, in bits.
			 */
			public static final int MIN_KEY_BITS = 256;


			/**
			 * Loads the OpenID provider HMAC key: the first
			 * symmetric ({@code "kty":"oct"}) key of at least
			 * 256 bits in the set.
			 *
			 * @param jwkSet The JWK set. Must not be
			 *               {@code null}.
			 *
			 * @return The HMAC SHA-256 secret key.
			 *
			 * @throws JOSEException If no such key was found.
			 */
			public static SecretKey loadKey(final JWKSet jwkSet)
				throws JOSEException {

				for (JSONObject jwk: jwkSet.getKeys()) {
					if (! "oct".equals(jwk.get("kty")) || ! (jwk.get("k") instanceof String k)) {
						continue;
					}
					byte[] keyBytes = Base64.getUrlDecoder().decode(k);
					if (keyBytes.length * 8 >= MIN_KEY_BITS) {
						return new SecretKeySpec(keyBytes, "HmacSHA256");
					}
				}
				throw new JOSEException("Couldn't find an OpenID provider HMAC key of at least " + MIN_KEY_BITS + " bits in the JWK set");
			}
		}
	}


	private JWKsSpec() {}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.common.oauth2;

import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeSet;

/**
 * Validator of bearer access tokens against their configured SHA-256
 * hashes (lowercase hex).
 */
public class SHA256BasedAccessTokenValidator {


	/**
	 * The configured token hashes.
	 */
	private final List<byte[]> tokenHashes;


	/**
	 * Creates a new validator.
	 *
	 * @param tokenHashes The SHA-256 hashes of the tokens.
	 */
	public SHA256BasedAccessTokenValidator(final List<byte[]> tokenHashes) {
		this.tokenHashes = List.copyOf(tokenHashes);
	}


	/**
	 * Creates a validator from the token hash property and every
	 * property whose name starts with the prefix.
	 *
	 * @param pr                           The property retriever.
	 * @param propertyName                 The token hash property name.
	 * @param required                     {@code true} if a token hash
	 *                                     is required.
	 * @param additionalPropertiesPrefix   The prefix of the additional
	 *                                     token hash properties.
	 *
	 * @return The validator, {@code null} if no token hash is configured
	 *         and none is required.
	 *
	 * @throws PropertyParseException If a hash is invalid, or missing
	 *                                when required.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propertyName,
							   final boolean required,
							   final String additionalPropertiesPrefix)
		throws PropertyParseException {

		List<String> names = new ArrayList<>();
		names.add(propertyName);
		new TreeSet<>(pr.getProperties().stringPropertyNames()).forEach(name -> {
			if (name.startsWith(additionalPropertiesPrefix)) {
				names.add(name);
			}
		});

		List<byte[]> hashes = new ArrayList<>();
		for (String name: names) {
			String value = pr.getOptString(name, null);
			if (value == null || value.isBlank()) {
				continue;
			}
			value = value.trim();
			if (! value.matches("[0-9a-f]{64}")) {
				throw new PropertyParseException("Invalid SHA-256 hash, must be 64 lowercase hex characters", name, value);
			}
			hashes.add(HexFormat.of().parseHex(value));
		}

		if (hashes.isEmpty()) {
			if (required) {
				throw new PropertyParseException("Missing access token SHA-256 hash", propertyName);
			}
			return null;
		}
		return new SHA256BasedAccessTokenValidator(hashes);
	}


	/**
	 * Returns the number of configured tokens.
	 *
	 * @return The number of tokens.
	 */
	public int getNumberConfiguredTokens() {
		return tokenHashes.size();
	}


	/**
	 * Validates the bearer access token in the specified Authorization
	 * header.
	 *
	 * @param authorizationHeader The Authorization header value,
	 *                            {@code null} if none.
	 *
	 * @throws WebApplicationException With an HTTP 401 response if the
	 *                                 token is missing or invalid.
	 */
	public void validateBearerAccessToken(final String authorizationHeader) {

		if (authorizationHeader == null || ! authorizationHeader.regionMatches(true, 0, "Bearer ", 0, 7)
			|| authorizationHeader.substring(7).isBlank()) {
			throw unauthorized("Bearer");
		}

		byte[] hash;
		try {
			hash = MessageDigest.getInstance("SHA-256").digest(authorizationHeader.substring(7).trim().getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		boolean valid = false;
		for (byte[] expected: tokenHashes) {
			valid |= MessageDigest.isEqual(expected, hash);
		}
		if (! valid) {
			throw unauthorized("Bearer error=\"invalid_token\", error_description=\"Invalid access token\"");
		}
	}


	private static WebApplicationException unauthorized(final String wwwAuthenticate) {
		return new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
			.header("WWW-Authenticate", wwwAuthenticate)
			.build());
	}
}

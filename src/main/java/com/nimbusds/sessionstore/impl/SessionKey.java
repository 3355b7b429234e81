package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A unique compound session key comprising a session ID SHA-256 hash key
 * (part of the session ID) and an optional tenant ID.
 */
@Immutable
public final class SessionKey extends CompoundKeyWithTID {
	
	
	/**
	 * The session ID key.
	 */
	private final Base64URL sidKey;
	
	
	/**
	 * Creates a new compound session key.
	 *
	 * @param sidKey The session ID key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public SessionKey(final Base64URL sidKey,
			  final @Nullable TID tenantID) {
		
		super(tenantID);
		
		// Checked only when assertions are enabled. Callers must not pass null, since equals
		// dereferences sidKey.
		assert sidKey != null;
		this.sidKey = sidKey;
	}
	
	
	/**
	 * Returns the session ID key.
	 *
	 * @return The session ID key.
	 */
	public Base64URL getSIDKey() {

		return sidKey;
	}
	
	
	/**
	 * Returns a JSON array representation of this session key.
	 *
	 * @return A JSON array representation of this session key.
	 */
	public JSONArray toJSONArray() {

		JSONArray jsonArray = new JSONArray();
		
		// Yields [sidKey] or [sidKey, tenantID]. The tenant element is omitted when null, matching
		// parse, which reads a one-element array as no tenant.
		jsonArray.add(sidKey.toString());
		
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		
		return jsonArray;
	}
	
	
	/**
	 * Returns a JSON array string representation of this session key.
	 *
	 * @return A JSON array string representation of this session key.
	 */
	public String toJSONString() {
		
		// Same layout as toJSONArray, built directly as a string.
		if (getTenantID() != null) {
			return "[" + sidKey.toJSONString() + "," + getTenantID().toJSONString() + "]";
		} else {
			return "[" + sidKey.toJSONString() + "]";
		}
	}
	
	
	@Override
	public boolean equals(final Object o) {
		
		if (this == o) return true;
		// Keys without a tenant are equal when their SID keys match. The same SID key under
		// different tenants gives distinct keys.
		if (!(o instanceof SessionKey that)) return false;
        return sidKey.equals(that.sidKey) &&
               Objects.equals(getTenantID(), that.getTenantID());
	}
	
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return Objects.hash(sidKey, getTenantID());
	}
	
	
	/**
	 * Parses a JSON array string representation of a session key.
	 *
	 * @param s The session key string to parse. Must not be
	 *          {@code null}.
	 *
	 * @return The session key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SessionKey parse(final String s)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);
			
			// The first element must be a string. An empty array or a non-string element throws,
			// and the error is wrapped below. Elements after the second are ignored.
			Base64URL keyValue = new Base64URL((String) jsonArray.get(0));
			
			TID tenantID = null;
			
			if (jsonArray.size() >= 2) {
				tenantID = new TID((String) jsonArray.get(1));
			}
			
			return new SessionKey(keyValue, tenantID);
			
		} catch (Exception e) {
			// Any failure, including a wrong element type or missing element, is reported as a
			// ParseException.
			throw new ParseException("Illegal session key: " + e.getMessage(), e);
		}
	}
}

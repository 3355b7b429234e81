/*
 * Builds JSON text by hand for an identifier, a map of session IDs to sessions, and a set of
 * identifiers, delegating each element to its own JSON rendering.
 */
package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONValue;

/**
 * JSON serialisation utilities.
 */
class JSONSerializers {
	
	
	public static String toJSONString(final Identifier identifier) {
		
		// A null identifier becomes the JSON literal null rather than a quoted string.
		if (identifier == null) {
			return "null";
		}
		// Escaping the value keeps embedded quotes and control characters from ending the string
		// early.
		return "\"" + JSONValue.escape(identifier.getValue()) + "\"";
	}
	
	
	public static String toJSONObjectString(final Map<SID, SubjectSession> map) {
		
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		
		// The flag puts a comma before every entry except the first; an empty map yields {}.
		boolean firstEntry = true;
		
		for (Map.Entry<SID, SubjectSession> entry: map.entrySet()) {
			
			if (firstEntry) {
				firstEntry = false;
			} else {
				sb.append(',');
			}
			
			sb.append(entry.getKey().toJSONString());
			sb.append(':');
			
			// A null session is written as the JSON literal null.
			if (entry.getValue() != null) {
				sb.append(entry.getValue().toJSONString());
			} else {
				sb.append("null");
			}
		}
		
		sb.append('}');
		
		return sb.toString();
	}
	
	
	public static String toJSONArrayString(final Set<? extends Identifier> set) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		
		boolean firstValue = true;
		
		for (Identifier id: set) {
			
			if (firstValue) {
				firstValue = false;
			} else {
				sb.append(',');
			}
			
			// Elements go through toJSONString, so a set holding an identifier a and a null yields
			// ["a",null].
			sb.append(toJSONString(id));
		}
		
		sb.append(']');
		
		return sb.toString();
	}
	
	
	// Prevents instantiation
	private JSONSerializers() {}
}

/*
 * Stand-in for the maker's (Connect2id) class of this name, written from this
 * project's callers. See README.md, "stubs/".
 */
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.id.Identifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication Method Reference (AMR).
 */
public final class AMR extends Identifier {


	/**
	 * Creates a new AMR.
	 *
	 * @param value The value. Must not be {@code null} or blank.
	 */
	public AMR(final String value) {
		super(value);
	}


	/**
	 * Parses a list of AMRs.
	 *
	 * @param values The values, {@code null} if none.
	 *
	 * @return The AMRs, {@code null} if none.
	 */
	public static List<AMR> parseList(final List<String> values) {
		if (values == null) {
			return null;
		}
		List<AMR> amrList = new ArrayList<>(values.size());
		values.forEach(v -> amrList.add(new AMR(v)));
		return amrList;
	}
}

package com.nimbusds.sessionstore.impl;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject index map key: per-tenant subject + subject session number.
 */
@Immutable
public final class SubjectKey extends CompoundKeyWithTID {


	/**
	 * The key subject.
	 */
	private final Subject subject;


	/**
	 * The subject session number.
	 */
	private final int sessionNumber;


	/**
	 * Creates a new subject key.
	 *
	 * @param subject       The subject. Must not be {@code null}.
	 * @param sessionNumber The subject session number. Must be more 
	 *                      than zero.
	 * @param tenantID      The tenant ID, {@code null} if none.
	 */
	public SubjectKey(final Subject subject, final int sessionNumber, final @Nullable TID tenantID) {

		// These checks are asserts and only run when assertions are enabled.
		super(tenantID);
		assert subject != null;
		this.subject = subject;
		assert sessionNumber > 0;
		this.sessionNumber = sessionNumber;
	}


	/**
	 * Gets the subject session number.
	 *
	 * @return The subject session number, more than zero.
	 */
	public int getSessionNumber() {
		return sessionNumber;
	}


	/**
	 * Gets the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}


	/**
	 * Serialises the subject key to a JSON array.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(subject.getValue());
		jsonArray.add(sessionNumber);
		// The tenant is appended only when present, giving two or three elements, e.g. ["s1",2]
		// without a tenant and ["s1",2,"t1"] with one.
		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}
		return jsonArray;
	}


	/**
	 * Serialises the subject key to a JSON array string.
	 *
	 * @return The JSON array string.
	 */
	public String toJSONString() {
		if (getTenantID() != null) {
			// Same element order as toJSONArray: subject, session number, then the optional
			// tenant.
			return "[" + subject.toJSONString() + "," + sessionNumber + "," + getTenantID().toJSONString() +"]";
		} else {
			return "[" + subject.toJSONString() + "," + sessionNumber + "]";
		}
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (! (o instanceof SubjectKey)) return false;
		SubjectKey that = (SubjectKey) o;
		// The tenant takes part in equality and hashing, so one subject and session number under
		// two tenants gives two distinct keys.
		return getSessionNumber() == that.getSessionNumber() &&
			getSubject().equals(that.getSubject()) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {
		return Objects.hash(getSubject(), getSessionNumber(), getTenantID());
	}


	/**
	 * Parses a subject key serialised to a JSON array string.
	 *
	 * @param s The JSON array string.
	 *
	 * @return The subject key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectKey parse(final String s)
		throws ParseException {

		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);

			Subject subject = new Subject((String)jsonArray.get(0));
			// The integer is expected as a Long and narrowed with intValue. A missing element or a
			// wrong type throws and is turned into a ParseException below.
			int num = ((Long) jsonArray.get(1)).intValue();
			TID tenantID = null;
			// A third element, when present, is taken as the tenant ID. Any further elements are
			// ignored.
			if (jsonArray.size() >= 3) {
				tenantID = new TID((String)jsonArray.get(2));
			}
			return new SubjectKey(subject, num, tenantID);

		} catch (Exception e) {
			throw new ParseException("Illegal subject key: " + e.getMessage(), e);
		}
	}
}

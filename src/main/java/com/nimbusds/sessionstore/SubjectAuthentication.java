package com.nimbusds.sessionstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject authentication details (recorded during credentials verification).
 * Applies to a complete subject session, independent of the client-specific 
 * access tokens.
 */
@Immutable
public final class SubjectAuthentication {


	/**
	 * The authenticated subject.
	 */
	private final Subject subject;


	/**
	 * The time of successful subject authentication.
	 */
	private final Instant authTime;


	/**
	 * The authentication context class reference (ACR), {@code null} if
	 * not specified.
	 */
	private final @Nullable ACR acr;


	/**
	 * The authentication methods reference (AMR), {@code null} if not
	 * specified.
	 */
	private final @Nullable List<AMR> amrList;


	/**
	 * Creates a new subject authentication details object for a subject
	 * with the current timestamp as the authentication time. No ACR and
	 * AMR values are specified.
	 *
	 * @param subject The authenticated subject. Must not be {@code null}.
	 */
	public SubjectAuthentication(final Subject subject) {

		this(subject, null, null, null);
	}


	/**
	 * Creates a new subject authentication details object. No ACR and AMR
	 * values are specified. If the authentication time is not specified
	 * the current timestamp is used instead.
	 *
	 *
	 * @param subject  The authenticated subject. Must not be
	 *                 {@code null}.
	 * @param authTime The time when the authentication took place.
	 *                 {@code null} if unspecified (a timestamp of now
	 *                 will be used).
	 */
	public SubjectAuthentication(final Subject subject,
				     final @Nullable Instant authTime) {

		this(subject, authTime, null, null);
	}


	/**
	 * Creates a new subject authentication details object.
	 *
	 * @param subject  The authenticated subject. Must not be
	 *                 {@code null}.
	 * @param authTime The time when the authentication took place.
	 *                 {@code null} if unspecified (a timestamp of now
	 *                 will be used).
	 * @param acr      The authentication context class reference (ACR).
	 *                 {@code null} if not applicable.
	 * @param amrList  The authentication methods reference (AMR). {@code
	 *                 null} if not applicable.
	 */
	public SubjectAuthentication(final Subject subject,
				     final @Nullable Instant authTime,
				     final @Nullable ACR acr,
				     final @Nullable List<AMR> amrList) {

		// A null subject is rejected up front because equals, hashCode and toJSONObject all
		// dereference it.
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}
		this.subject = subject;

		// A missing time defaults to the moment of construction. This includes parsing JSON that
		// lacks auth_time, which is stamped with the parse time.
		if (authTime == null) {
			this.authTime = Instant.now();
		} else {
			this.authTime = authTime;
		}

		this.acr = acr;

		this.amrList = amrList;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {

		return subject;
	}


	/**
	 * Returns the authentication time timestamp.
	 *
	 * @return The authentication time.
	 */
	public Instant getTime() {

		return authTime;
	}


	/**
	 * Returns the authentication context class reference (ACR).
	 *
	 * @return The ACR, {@code null} if not specified.
	 */
	public @Nullable ACR getACR() {

		return acr;
	}


	/**
	 * Returns the authentication methods reference (AMR) values.
	 *
	 * @return The AMR values, {@code null} if unspecified.
	 */
	public @Nullable List<AMR> getAMRList() {

		return amrList;
	}


	/**
	 * Returns {@code true} if the authentication has expired according
	 * to the specified maximum authentication age.
	 *
	 * @param maxAuthAge The maximum authentication age in seconds, zero
	 *                   means that a new authentication is always
	 *                   required, negative means that it never expires.
	 *
	 * @return {@code true} if the authentication has expired,
	 *         {@code false} if not.
	 */
	public boolean hasExpired(final long maxAuthAge) {

		if (maxAuthAge < 0) {
			// Does not expire
			return false;
		}

		if (maxAuthAge == 0) {
			// Always expired
			return true;
		}

		// Expiry works in whole seconds and drops sub-second precision. For example, with
		// authentication at 1000.7s and maxAuthAge 60, the expiry instant is exactly 1060s.
		Instant authExpirationDate = Instant.ofEpochSecond(
				authTime.getEpochSecond() + maxAuthAge);

		// The comparison is strictly after, so at the exact expiry instant the authentication
		// still counts as valid.
		return Instant.now().isAfter(authExpirationDate);
	}


	@Override
	public boolean equals(final Object object) {

		// Null and objects of other types fall through to false.
		if (object instanceof SubjectAuthentication) {
			SubjectAuthentication other = (SubjectAuthentication) object;

			if (! subject.equals(other.getSubject()))
				return false;

			if (! authTime.equals(other.getTime()))
				return false;

			// The ACR comparison is null-safe: two nulls count as equal, and one null against a
			// value does not.
			if (acr == null && other.getACR() != null)
				return false;

			if (acr != null && ! acr.equals(other.getACR()))
				return false;

			if (amrList == null && other.getAMRList() != null)
				return false;

			// AMR lists compare element by element in order, so the same methods in a different
			// order are unequal.
			return amrList == null || amrList.equals(other.getAMRList());
		}

		return false;
	}


	@Override
	public int hashCode() {

		// The hash uses the same four fields as equals, keeping it consistent with equality.
		return Objects.hash(getSubject(), authTime, acr, amrList);
	}


	/**
	 * Serialises this subject authentication details to a JSON object.
	 *
	 * @return The subject authentication details as a JSON object.
	 */
	public JSONObject toJSONObject() {

		final JSONObject o = new JSONObject();

		o.put("sub", subject.getValue());

		// auth_time is written in whole seconds. An authTime with a fraction of a second therefore
		// parses back to a different Instant, and the copy is not equal to the original.
		o.put("auth_time", authTime.getEpochSecond());

		if (acr != null) {
			o.put("acr", acr.getValue());
		}

		// amr is written only when a list is present. An empty list gives an empty array, which
		// parses back to an empty list, not null.
		if (amrList != null) {
			JSONArray amrArray = new JSONArray();
			for (AMR amr: amrList) {
				amrArray.add(amr.getValue());
			}
			o.put("amr", amrArray);
		}

		return o;
	}


	@Override
	public String toString() {
		return JSON.toJSON(toJSONObject());
	}


	/**
	 * Parses a subject authentication details from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The subject authentication details.
	 *
	 * @throws ParseException If the JSON object couldn't be parsed to
	 *                        a subject authentication details.
	 */
	public static SubjectAuthentication parse(final JSONObject jsonObject)
			throws ParseException {

		// sub is required. A missing or non-string value makes JSONObjectUtils.getString throw
		// ParseException.
		Subject subject = new Subject(JSONObjectUtils.getString(jsonObject, "sub"));

		Instant authDate = null;
		// auth_time is optional. When it is absent, authDate stays null and the constructor uses
		// the current time.
		if (JSONObjectUtils.containsKey(jsonObject, "auth_time")) {
			authDate = Instant.ofEpochSecond(
					JSONObjectUtils.getLong(jsonObject, "auth_time")
			);
		}

		ACR acr = null;
		if (JSONObjectUtils.containsKey(jsonObject, "acr")) {
			acr = new ACR(JSONObjectUtils.getString(jsonObject, "acr"));
		}

		List<AMR> amrList = null;
		if (JSONObjectUtils.containsKey(jsonObject, "amr")) {
			amrList = new ArrayList<>();
			for (String amrValue: JSONObjectUtils.getStringArray(jsonObject, "amr")) {
				amrList.add(new AMR(amrValue));
			}
		}

		return new SubjectAuthentication(subject, authDate, acr, amrList);
	}


	/**
	 * Parses a subject authentication details from the specified JSON
	 * object string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The subject authentication details.
	 *
	 * @throws ParseException If the JSON object string couldn't be
	 *                        parsed to a subject authentication details.
	 */
	public static SubjectAuthentication parse(final String jsonObjectString)
			throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}

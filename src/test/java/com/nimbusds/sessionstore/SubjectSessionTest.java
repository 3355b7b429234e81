/*
 * Checks the session JSON format, the inputs parsing refuses, and the lifetime arithmetic of
 * SubjectSession, done in minutes against a given instant.
 */
package com.nimbusds.sessionstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The session JSON and the lifetime rules.
 */
public class SubjectSessionTest {


	/**
	 * Used as both the jkt and the fpt member, and read back as a Base64URL.
	 */
	static final String JKT = "NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs";


	@Test
	void jsonRoundTrip() throws ParseException {
		String json = "{\"sub\":\"alice\",\"auth_time\":1700000000,\"acr\":\"2\",\"amr\":[\"pwd\",\"otp\"],"
			+ "\"creation_time\":1700000000,\"ctx\":\"NIA\",\"jkt\":\"" + JKT + "\",\"fpt\":\"" + JKT + "\","
			+ "\"max_life\":60,\"auth_life\":30,\"max_idle\":15,\"claims\":{\"email\":\"a@example.com\"},"
			+ "\"rps\":[\"rp1\",\"rp2\"],\"data\":{\"n\":1}}";
		SubjectSession session = SubjectSession.parse(json);
		assertEquals(SessionContext.NIA, session.getContext());
		assertEquals(new Base64URL(JKT), session.getJWKThumbprint());
		assertEquals(2, session.getRelyingParties().size());

		// Serialising and reparsing must give an equal JSON object and equal authentication, so
		// the round trip loses or alters no member.
		SubjectSession copy = SubjectSession.parse(session.toJSONString());
		assertEquals(session.toJSONObject(), copy.toJSONObject());
		assertEquals(session.getSubjectAuthentication(), copy.getSubjectAuthentication());

		// Only the subject: the defaults
		SubjectSession minimal = SubjectSession.parse("{\"sub\":\"bob\"}");
		assertEquals(SessionContext.WEB, minimal.getContext());
		assertFalse(minimal.toJSONObject().containsKey("ctx"));
		assertEquals(0, minimal.getMaxLifetime());
	}


	@Test
	void invalidJSON() {
		// Refused in turn: no sub, an unknown ctx value, a jkt value the parser rejects, max_life
		// as a string rather than a number, and a top-level array instead of an object.
		assertThrows(ParseException.class, () -> SubjectSession.parse("{\"acr\":\"1\"}"));
		assertThrows(ParseException.class, () -> SubjectSession.parse("{\"sub\":\"a\",\"ctx\":\"other\"}"));
		assertThrows(ParseException.class, () -> SubjectSession.parse("{\"sub\":\"a\",\"jkt\":\"c2hvcnQ\"}"));
		assertThrows(ParseException.class, () -> SubjectSession.parse("{\"sub\":\"a\",\"max_life\":\"60\"}"));
		assertThrows(ParseException.class, () -> SubjectSession.parse("[]"));
	}


	@Test
	void lifetimes() {
		Instant now = Instant.now();
		Instant created = now.minus(50, ChronoUnit.MINUTES);
		SubjectSession session = new SubjectSession.Builder(new SubjectAuthentication(new com.nimbusds.oauth2.sdk.id.Subject("a"), created))
			.creationTime(created)
			.maxLifetime(60)
			.authLifetime(30)
			.build();
		// Created 50 minutes ago with a 60 minute maximum lifetime, 10 minutes remain; 11 minutes
		// on, 61 have passed and the maximum has expired, while the 30 minute authentication
		// lifetime is already past.
		assertEquals(10, session.computeRemainingLifetime(now));
		assertFalse(session.maxLifetimeHasExpired(now));
		assertTrue(session.maxLifetimeHasExpired(now.plus(11, ChronoUnit.MINUTES)));
		assertTrue(session.authLifetimeHasExpired(now));
		// At exactly 60 elapsed minutes the remainder is 0.
		assertEquals(0, session.computeRemainingLifetime(now.plus(10, ChronoUnit.MINUTES)));

		// An elapsed time under 30 seconds counts as none
		assertEquals(60, session.computeRemainingLifetime(created.plusSeconds(20)));
		// Indefinite and unset
		assertEquals(-1, session.withMaxLifetime(-1).computeRemainingLifetime(now));
		// A maximum lifetime of 0 does not expire even 1000 days on, and an authentication
		// lifetime of -1 does not expire either.
		assertFalse(session.withMaxLifetime(0).maxLifetimeHasExpired(now.plus(1000, ChronoUnit.DAYS)));
		assertFalse(session.withAuthLifetime(-1).authLifetimeHasExpired(now));
	}
}

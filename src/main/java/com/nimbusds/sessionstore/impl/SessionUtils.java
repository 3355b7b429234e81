package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

/**
 * Utilities for sessions.
 */
class SessionUtils {


	/**
	 * Finds the oldest session among the specified ones.
	 *
	 * @param sessions The sessions. Must not be {@code null}.
	 *
	 * @return The oldest session, {@code null} if none.
	 */
	static Map.Entry<Base64URL, SubjectSession> findOldest(final Map<Base64URL, SubjectSession> sessions) {

		// An empty map leaves this null, so callers get null back.
		Map.Entry<Base64URL, SubjectSession> oldest = null;

		for (Map.Entry<Base64URL, SubjectSession> en: sessions.entrySet()) {

			if (oldest == null) {
				oldest = en;
				continue;
			}

			// Strictly earlier only, so on equal creation times the first entry in iteration order
			// wins.
			if (en.getValue().getCreationTime().isBefore(oldest.getValue().getCreationTime())) {
				oldest = en;
			}
		}

		return oldest;
	}


	private SessionUtils() {

	}
}

package com.nimbusds.sessionstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.sessionstore.impl.Loggers;

import java.time.Instant;

/**
 * Resolves the last time an authenticated Infinispan cache entry was last
 * accessed.
 */
public class LastAccessTimeResolver {


	/**
	 * Resolves the last time an Infinispan cache entry for an
	 * authenticated subject session was accessed.
	 *
	 * @param infinispanEntry The Infinispan entry. Must not be
	 *                        {@code null}.
	 *
	 * @return The last access time, {@code Instant.now} if unresolved.
	 */
	public static Instant resolveLastAccessTime(final InfinispanEntry<?, ?> infinispanEntry) {

		// A last used value of zero or below counts as unresolved, the same as missing metadata.
		if (infinispanEntry.getMetadata() != null && infinispanEntry.getMetadata().lastUsed() > 0) {

			// For an authenticated session the Infinispan metadata
			// must be not null, with a last used timestamp
			return Instant.ofEpochMilli(infinispanEntry.getMetadata().lastUsed());
		}

		// The fallback makes the session look freshly accessed, so every occurrence is logged.
		Loggers.SESSION.warn("[SS0510] Infinispan SubjectSessionTransformer: Defaulting last used timestamp to now");

		// If metadata entry is null or last used timestamp missing then
		// assume now and warn
		return Instant.now();
	}


	/**
	 * Prevents instantiation.
	 */
	private LastAccessTimeResolver() {
		// Nothing to do
	}
}

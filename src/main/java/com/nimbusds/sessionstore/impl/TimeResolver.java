package com.nimbusds.sessionstore.impl;

import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.TenantConfiguration;

import net.jcip.annotations.ThreadSafe;

/**
 * Resolves the session store times.
 */
@ThreadSafe
final class TimeResolver {


	/**
	 * Resolves the max session lifetime.
	 *
	 * @param session       The subject session. Must not be {@code null}.
	 * @param defaultConfig The session store tenant configuration. Must 
	 *                      not be {@code null}.
	 *
	 * @return The max session lifetime, in minutes.
	 */
	static long resolveMaxLifetimeMinutes(final SubjectSession session, final TenantConfiguration defaultConfig) {
		long time = session.getMaxLifetime();
		// Zero means unset and falls back to the tenant default, e.g. 0 with a default of 600
		// gives 600. Any other value, including negatives, is returned unchanged.
		if (time == 0) {
			return defaultConfig.maxLifetime;
		}
		return time;
	}


	/**
	 * Resolves the authentication lifetime.
	 *
	 * @param session       The subject session. Must not be {@code null}.
	 * @param defaultConfig The session store tenant configuration. Must 
	 *                      not be {@code null}.
	 *
	 * @return The auth lifetime, in minutes.
	 */
	static long resolveAuthLifetimeMinutes(final SubjectSession session, final TenantConfiguration defaultConfig) {
		long time = session.getAuthLifetime();
		// Same rule as the max lifetime: zero takes the tenant default authLifetime.
		if (time == 0) {
			return defaultConfig.authLifetime;
		}
		return time;
	}


	/**
	 * Resolves the max idle time.
	 *
	 * @param session       The subject session. Must not be {@code null}.
	 * @param defaultConfig The session store tenant configuration. Must 
	 *                      not be {@code null}.
	 *
	 * @return The max idle time, in minutes.
	 */
	static long resolveMaxIdleTimeMinutes(final SubjectSession session, final TenantConfiguration defaultConfig) {
		long time = session.getMaxIdleTime();
		// Zero takes the tenant default. Since only zero is replaced, -1 (no idle limit) is
		// returned as is.
		if (time == 0) {
			return defaultConfig.maxIdleTime;
		}
		return time;
	}
}

package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Container for session store metrics.
 */
public class SessionMeters {
	
	
	/**
	 * The new session creations meter.
	 */
	public final Meter newSessions = new Meter();


	/**
	 * The session retrievals meter.
	 */
	public final Meter sessionRetrievals = new Meter();


	/**
	 * The session authentication lifetime update meter.
	 */
	public final Meter sessionAuthLifetimeUpdates = new Meter();


	/**
	 * The session authentication update meter.
	 */
	public final Meter sessionAuthUpdates = new Meter();


	/**
	 * The session data update meter.
	 */
	public final Meter sessionDataUpdates = new Meter();


	/**
	 * The closed session meter.
	 */
	public final Meter sessionClosures = new Meter();


	/**
	 * The session expirations meter.
	 */
	public final Meter sessionExpirations = new Meter();


	/**
	 * The session expirations without data meter.
	 */
	public final Meter sessionExpirationsWithoutData = new Meter();


	/**
	 * The subject index purge task timer.
	 */
	public final Timer subjectIndexPurgeTask = new Timer();


	/**
	 * Creates a new session store meters container. Initialises and
	 * registers the meters.
	 */
	public SessionMeters() {

		// Names are fixed, so every instance of this class registers its meters under the same
		// names.
		MonitorRegistries.register("sessionStore.newSessions", newSessions);
		MonitorRegistries.register("sessionStore.sessionRetrievals", sessionRetrievals);
		MonitorRegistries.register("sessionStore.sessionAuthUpdates", sessionAuthUpdates);
		MonitorRegistries.register("sessionStore.sessionAuthLifetimeUpdates", sessionAuthLifetimeUpdates);
		MonitorRegistries.register("sessionStore.sessionDataUpdates", sessionDataUpdates);
		MonitorRegistries.register("sessionStore.sessionClosures", sessionClosures);
		MonitorRegistries.register("sessionStore.sessionExpirations", sessionExpirations);
		MonitorRegistries.register("sessionStore.sessionExpirationsWithoutData", sessionExpirationsWithoutData);
		// The purge task is a timer, not a meter, so it records durations as well as counts.
		MonitorRegistries.register("sessionStore.subjectIndexPurgeTask", subjectIndexPurgeTask);
	}
}

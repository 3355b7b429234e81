package com.nimbusds.sessionstore.events;

/**
 * The listener interface for receiving {@link SessionExpiredEvent} events.
 */
public interface SessionExpiredEventListener {


	/**
	 * Called when a session was expired.
	 *
	 * @param event The session expired event. Not {@code null}.
	 */
	void notify(final SessionExpiredEvent event);
}

package com.nimbusds.sessionstore.events;

/**
 * The listener interface for receiving {@link SessionAddedEvent} events.
 */
public interface SessionAddedEventListener {


	/**
	 * Called when a new session was added to the session store.
	 *
	 * @param event The session added event. Not {@code null}.
	 */
	void notify(final SessionAddedEvent event);
}

package com.nimbusds.sessionstore.events;

/**
 * The listener interface for receiving {@link SessionEndedEvent} events.
 */
public interface SessionEndedEventListener {


	/**
	 * Called when a session was ended.
	 *
	 * @param event The session ended event. Not {@code null}.
	 */
	void notify(final SessionEndedEvent event);
}

package com.nimbusds.sessionstore.events;

/**
 * Tenant-specific session event listeners.
 */
public interface EventListeners {
	
	
	/**
	 * Adds a {@link SessionAddedEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void add(SessionAddedEventListener listener);
	
	
	/**
	 * Removes a {@link SessionAddedEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void remove(SessionAddedEventListener listener);
	
	
	/**
	 * Adds a {@link SessionEndedEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void add(SessionEndedEventListener listener);
	
	
	/**
	 * Removes a {@link SessionEndedEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void remove(SessionEndedEventListener listener);
	
	
	/**
	 * Adds a {@link SessionExpiredEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void add(SessionExpiredEventListener listener);
	
	
	/**
	 * Removes a {@link SessionExpiredEvent} listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void remove(SessionExpiredEventListener listener);
}

/*
 * Fans session added, ended and expired notifications out to registered listeners on a background
 * pool, so the thread that calls a dispatch method does not run listener code itself. Listeners
 * are held in one copy-on-write set per event type. Each dispatch method builds one event, shares
 * it among all listeners of that type, and queues one task per listener. Callers should invoke
 * shutdown when done, after which the pool refuses further dispatches.
 */
package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.sessionstore.events.SessionAddedEvent;
import com.nimbusds.sessionstore.events.SessionAddedEventListener;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionEndedEventListener;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEventListener;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Event dispatcher for session events. Thread-safe.
 */
@ThreadSafe
class EventDispatcher implements EventListeners {
	
	
	/**
	 * Copy-on-write sets let a dispatch iterate a snapshot while listeners are added or removed
	 * concurrently; adding an equal listener twice keeps a single entry.
	 */
	private final Set<SessionAddedEventListener> addListeners = new CopyOnWriteArraySet<>();
	
	
	private final Set<SessionEndedEventListener> endListeners = new CopyOnWriteArraySet<>();
	
	
	private final Set<SessionExpiredEventListener> expireListeners = new CopyOnWriteArraySet<>();
	
	
	/**
	 * Dedicated thread pool for notifications.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
		0,
		4,
		10,
		TimeUnit.MINUTES,
		new LinkedBlockingQueue<>() // default thread factory and rej. exec. handler
	);


	/**
	 * Registers a gauge of queued notifications that have not started yet; a task already running
	 * is not counted.
	 */
	public EventDispatcher() {
		// Report queued notifications size as a metric
		MonitorRegistries.register("sessionStore.queuedNotifications", (Gauge<Integer>) () -> pool.getQueue().size());
	}
	
	
	public void dispatchSessionAddedEvent(final SID sid, final SubjectSession session, final TenantContext tenantCtx) {
		
		// Returns before building the event when no listener of this type is registered.
		if (addListeners.isEmpty()) {
			return;
		}
		
		SessionAddedEvent event = new SessionAddedEvent(tenantCtx.getIssuer(),
				sid,
				session,
				tenantCtx.getTenantID()
		);
		
		// Each listener gets its own task, so a listener that throws does not stop the others from
		// being queued; because the queue is unbounded it never fills, the pool does not grow past
		// one worker, and tasks run one by one in queue order.
		addListeners.forEach(listener -> pool.execute(() -> listener.notify(event)));
	}
	
	
	public void dispatchSessionEndedEvent(final Base64URL sidKey, final SubjectSession session, final TenantContext tenantCtx) {
		
		if (endListeners.isEmpty()) {
			return;
		}
		
		SessionEndedEvent event = new SessionEndedEvent(tenantCtx.getIssuer(),
			sidKey,
			session,
			tenantCtx.getTenantID()
		);
		
		endListeners.forEach(listener -> pool.execute(() -> listener.notify(event)));
	}
	
	
	/**
	 * Takes the tenant ID directly rather than a tenant context, and the expired event carries no
	 * issuer.
	 */
	public void dispatchSessionExpiredEvent(final Base64URL sidKey, final SubjectSession session, final TID tenantID) {
		
		if (expireListeners.isEmpty()) {
			return;
		}
		
		SessionExpiredEvent event = new SessionExpiredEvent(
			sidKey, session, tenantID
		);
		
		expireListeners.forEach(listener -> pool.execute(() -> listener.notify(event)));
	}
	
	
	@Override
	public void add(final SessionAddedEventListener listener) {
		
		addListeners.add(listener);
		
		Loggers.SESSION.info("[SS0600] Added session added event listener: {}", listener.getClass());
	}
	
	
	@Override
	public void remove(final SessionAddedEventListener listener) {
		
		// Removing a listener that is not registered changes nothing but is still logged.
		addListeners.remove(listener);
		
		Loggers.SESSION.info("[SS0601] Removed session added event listener: {}", listener.getClass());
	}
	
	
	@Override
	public void add(final SessionEndedEventListener listener) {
		
		endListeners.add(listener);
		
		Loggers.SESSION.info("[SS0604] Added session ended event listener: {}", listener.getClass());
	}
	
	
	@Override
	public void remove(final SessionEndedEventListener listener) {
		
		endListeners.remove(listener);
		
		Loggers.SESSION.info("[SS0605] Removed session ended event listener: {}", listener.getClass());
	}
	
	
	@Override
	public void add(final SessionExpiredEventListener listener) {
		
		expireListeners.add(listener);
		
		Loggers.SESSION.info("[SS0602] Added session expired event listener: {}", listener.getClass());
	}
	
	
	@Override
	public void remove(final SessionExpiredEventListener listener) {
		
		expireListeners.remove(listener);
		
		Loggers.SESSION.info("[SS0603] Removed session expired event listener: {}", listener.getClass());
	}
	
	
	/**
	 * After shutdown, a dispatch with listeners present is refused by the pool's default handler,
	 * which throws RejectedExecutionException to the caller.
	 */
	public void shutdown() {
		pool.shutdown(); // Already queued notifications are still executed
	}
}

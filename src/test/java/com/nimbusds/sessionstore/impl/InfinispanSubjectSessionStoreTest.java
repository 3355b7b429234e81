/*
 * Drives InfinispanSubjectSessionStore through its Java API over a cache manager built fresh for
 * each test from the webapp's Infinispan configuration. Sessions are added under a default tenant,
 * or under tenants with their own quota and time settings. Some tests reach past the store into
 * the session cache to remove or shorten entries, then force or await purges and check what the
 * store reports. Event tests collect notifications in blocking queues polled with timeouts, so
 * delivery may happen on another thread.
 */
package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.events.SessionAddedEvent;
import com.nimbusds.sessionstore.events.SessionAddedEventListener;
import com.nimbusds.sessionstore.events.SessionEndedEvent;
import com.nimbusds.sessionstore.events.SessionExpiredEvent;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The store's Java API jobs, over Infinispan set up as WEB-INF/infinispan.xml.
 */
public class InfinispanSubjectSessionStoreTest {


	DefaultCacheManager cacheManager;


	InfinispanSubjectSessionStore store;


	/**
	 * Loads tenant settings with a fixed issuer and JWK set, prefixes each given name with
	 * sessionStore., and resolves the tenant for a null issuer; checked failures become
	 * AssertionError so the field initializer below needs no throws clause.
	 */
	static TenantContext tenant(final String... settings) {
		Properties props = new Properties();
		props.setProperty("op.issuer", "https://op.example.com");
		props.setProperty("op.jwkSet", "{\"keys\":[{\"kty\":\"oct\",\"k\":\"oZLovxAjL9rO3yz9jTyl_qJycyt9832_KzO92YGPNLs\"}]}");
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty("sessionStore." + settings[i], settings[i + 1]);
		}
		try {
			return TenantManager.load(props).resolveTenantContext((Issuer) null, null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}


	/**
	 * The default tenant that most tests use; the quota and time tests build their own.
	 */
	TenantContext tenant = tenant();


	@BeforeEach
	void setUp() throws Exception {
		cacheManager = new DefaultCacheManager("src/main/webapp/WEB-INF/infinispan.xml");
		store = new InfinispanSubjectSessionStore(cacheManager);
	}


	@AfterEach
	void tearDown() {
		// The store is shut down before the cache manager whose caches it uses.
		store.shutdown();
		cacheManager.stop();
	}


	SID add(final String subject) throws SessionQuotaException {
		return add(new SubjectSession(new Subject(subject)), tenant);
	}


	SID add(final SubjectSession session, final TenantContext tenantCtx) throws SessionQuotaException {
		return store.add(session, tenantCtx).getKey();
	}


	/**
	 * Removes a session from the session cache only, orphaning its
	 * subject key.
	 */
	void orphan(final SID sid) {
		// Removing directly from the session cache bypasses the store, so the subject index keeps
		// its entry for the SID key; the assertion proves the session was there.
		Cache<SessionKey, SubjectSession> sessions = cacheManager.getCache(SessionMap.NAME);
		assertNotNull(sessions.remove(new SessionKey(SIDGenerator.extractSIDKey(sid), null)));
	}


	@Test
	void relyingPartiesAndUpdates() throws Exception {
		SID sid = add("alice");
		Base64URL sidKey = SIDGenerator.extractSIDKey(sid);

		// addRelyingParty returns the updated session and accepts either a SID or its extracted
		// SID key.
		assertEquals(Set.of(new ClientID("rp1")), store.addRelyingParty(sid, new ClientID("rp1"), tenant).getRelyingParties());
		store.addRelyingParty(sidKey, new ClientID("rp2"), tenant);
		assertEquals(Set.of(new ClientID("rp2")), store.removeRelyingParty(sid, new ClientID("rp1"), tenant).getRelyingParties());

		JSONObject claims = new JSONObject(Map.of("email", "a@example.com"));
		JSONObject data = new JSONObject(Map.of("n", 1));
		SubjectAuthentication auth = new SubjectAuthentication(new Subject("alice"), Instant.now(), new ACR("2"), null);
		store.update(sid, auth, claims, data, new ClientID("rp3"), tenant);

		SubjectSession session = store.get(sid, tenant);
		assertEquals(new ACR("2"), session.getSubjectAuthentication().getACR());
		assertEquals(claims, session.getClaims());
		assertEquals(data, session.getData());
		assertEquals(Set.of(new ClientID("rp2"), new ClientID("rp3")), session.getRelyingParties());

		// An update whose authentication names a different subject returns null, and the earlier
		// claims stay in place.
		assertNull(store.update(sid, new SubjectAuthentication(new Subject("bob")), null, null, null, tenant));
		assertEquals(claims, store.get(sid, tenant).getClaims());

		assertTrue(store.hasSession(new Subject("alice"), tenant));
		assertFalse(store.hasSession(new Subject("nobody"), tenant));

		SID other = add("alice");
		Map<SID, SubjectSession> found = new HashMap<>();
		// The bulk get passes each session it finds to the consumer; both of alice's sessions come
		// back.
		store.get(Set.of(sid, other), found::put, tenant);
		assertEquals(Set.of(sid, other), found.keySet());

		assertEquals(sid, store.getEntry(sidKey, tenant).getKey());
	}


	@Test
	void events() throws Exception {
		BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		SessionAddedEventListener addedListener = events::add;
		store.getEventListeners().add(addedListener);
		store.getEventListeners().add((SessionEndedEvent e) -> events.add(e));

		SID sid = add("bob");
		// The 5 second wait allows for delivery from another thread; the issuer comes from the
		// tenant's op.issuer setting.
		SessionAddedEvent added = (SessionAddedEvent) events.poll(5, TimeUnit.SECONDS);
		assertEquals(new Issuer("https://op.example.com"), added.getIssuer());
		assertEquals(sid, added.getSessionID());

		store.end(sid, tenant);
		SessionEndedEvent ended = (SessionEndedEvent) events.poll(5, TimeUnit.SECONDS);
		assertEquals(SIDGenerator.extractSIDKey(sid), ended.getSIDKey());
		assertEquals("bob", ended.getSession().getSubject().getValue());

		// Once the added listener is removed, a new session must produce nothing within 500 ms;
		// the ended listener stays registered, but adding a session ends none.
		store.getEventListeners().remove(addedListener);
		add("bob");
		assertNull(events.poll(500, TimeUnit.MILLISECONDS));
	}


	@Test
	void listenersChangedWhileDispatching() throws Exception {
		// The store's listener collection is the EventDispatcher itself, so dispatching can be
		// driven directly.
		EventDispatcher dispatcher = (EventDispatcher) store.getEventListeners();
		BlockingQueue<SessionAddedEvent> events = new LinkedBlockingQueue<>();
		for (int i = 0; i < 20; i++) {
			dispatcher.add((SessionAddedEventListener) events::add);
		}
		SubjectSession session = new SubjectSession(new Subject("carol"));
		dispatcher.dispatchSessionAddedEvent(new SID("sid"), session, tenant);
		// One thread adds and removes a listener 200 times while this thread keeps dispatching to
		// the 20 registered listeners until that thread ends; the test passes if no dispatch call
		// throws while the listener set changes.
		Thread changer = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				SessionAddedEventListener listener = events::add;
				dispatcher.add(listener);
				dispatcher.remove(listener);
			}
		});
		changer.start();
		while (changer.isAlive()) {
			dispatcher.dispatchSessionAddedEvent(new SID("sid"), session, tenant);
		}
	}


	@Test
	void expiry() throws Exception {
		BlockingQueue<SessionExpiredEvent> expired = new LinkedBlockingQueue<>();
		store.getEventListeners().add(expired::add);

		// A tenant allowing one session per subject, so a second add for the same subject throws
		// SessionQuotaException.
		TenantContext oneSession = tenant("quotaPerSubject", "1", "onQuotaExhaustion", "DENY_LOGIN");
		SID sid = add(new SubjectSession(new Subject("carol")), oneSession);
		SessionKey key = new SessionKey(SIDGenerator.extractSIDKey(sid), null);

		// Let the entry run out
		Cache<SessionKey, SubjectSession> sessions = cacheManager.getCache(SessionMap.NAME);
		// Putting the session back with a 1 ms lifespan and sleeping 10 ms leaves an expired
		// entry; forcePurge with only the first flag set then removes it and fires the expired
		// event.
		sessions.put(key, sessions.get(key), 1, TimeUnit.MILLISECONDS);
		Thread.sleep(10);
		store.forcePurge(true, false, false);

		SessionExpiredEvent event = expired.poll(5, TimeUnit.SECONDS);
		assertEquals(key.getSIDKey(), event.getSIDKey());
		assertEquals(0, store.countSessions(new Subject("carol"), oneSession));
		// The purge also frees the subject's single quota slot, so this add succeeds.
		add(new SubjectSession(new Subject("carol")), oneSession);
		assertEquals(1, store.countSessions(new Subject("carol"), oneSession));
	}


	@Test
	void orphanedSubjectKeys() throws Exception {
		SID gone = add("dave");
		SID live = add("erin");
		orphan(gone);
		// The orphaned subject key still reports a session until the purge with only the third
		// flag set removes it; erin's intact index entry and session are left alone.
		assertTrue(store.hasSession(new Subject("dave"), tenant));

		store.forcePurge(false, false, true);
		assertFalse(store.hasSession(new Subject("dave"), tenant));
		assertTrue(store.hasSession(new Subject("erin"), tenant));
		assertNotNull(store.get(live, tenant));
	}


	@Test
	void orphanedSubjectKeysScheduledPurge() throws Exception {
		Properties props = new Properties();
		props.setProperty("sessionStore.internal.subjectIndexPurgeInterval", "1");
		// A second store on the same cache manager, with a subject index purge interval of 1,
		// purges on its own schedule; the check goes through the first store and retries every 100
		// ms for up to about 5 seconds.
		InfinispanSubjectSessionStore purgingStore = new InfinispanSubjectSessionStore(new InternalConfiguration(props), cacheManager);
		try {
			orphan(add("frank"));
			for (int i = 0; i < 50 && store.hasSession(new Subject("frank"), tenant); i++) {
				Thread.sleep(100);
			}
			assertFalse(store.hasSession(new Subject("frank"), tenant));
		} finally {
			purgingStore.shutdown();
		}
	}


	@Test
	void orphanedSlotsClearedWhenFull() throws Exception {
		TenantContext oneSession = tenant("quotaPerSubject", "1", "onQuotaExhaustion", "DENY_LOGIN");
		SID first = add(new SubjectSession(new Subject("gina")), oneSession);
		// The quota of 1 is reached, so a second add is refused.
		assertThrows(SessionQuotaException.class, () -> add(new SubjectSession(new Subject("gina")), oneSession));

		orphan(first);
		// Once the first session is orphaned the add succeeds, so the orphaned slot no longer
		// counts against the quota.
		SID second = add(new SubjectSession(new Subject("gina")), oneSession);
		assertNotNull(store.get(second, oneSession));
	}


	@Test
	void sessionContexts() throws Exception {
		TenantContext oneSession = tenant("quotaPerSubject", "1", "onQuotaExhaustion", "DENY_LOGIN");
		SID web = add(new SubjectSession(new Subject("hank")), oneSession);
		SubjectSession niaSession = new SubjectSession.Builder(new Subject("hank")).context(SessionContext.NIA).build();
		SID nia = add(niaSession, oneSession);
		// A WEB and an NIA session coexist under a quota of 1, so each context is counted
		// separately; a second WEB session is still refused.
		assertEquals(2, store.countSessions(new Subject("hank"), oneSession));
		assertThrows(SessionQuotaException.class, () -> add(new SubjectSession(new Subject("hank")), oneSession));

		// Lookups and ends that name the NIA context skip the WEB session: get and end return null
		// and it stays in the store, while the NIA session is found and ended.
		assertNull(store.get(web, SessionContext.NIA, false, oneSession));
		assertNotNull(store.get(nia, SessionContext.NIA, false, oneSession));
		assertNull(store.end(web, SessionContext.NIA, oneSession));
		assertNotNull(store.get(web, oneSession));
		assertNotNull(store.end(nia, SessionContext.NIA, oneSession));
		assertEquals(1, store.countSessions(new Subject("hank"), oneSession));
	}


	@Test
	void timeDefaultsAndExpiredOnArrival() throws Exception {
		TenantContext custom = tenant("maxLifetime", "120", "authLifetime", "60", "maxIdleTime", "30");
		SubjectSession session = store.get(add(new SubjectSession(new Subject("ivan")), custom), custom);
		// With no times of its own, the session takes the tenant's settings of 120, 60 and 30.
		assertEquals(120, session.getMaxLifetime());
		assertEquals(60, session.getAuthLifetime());
		assertEquals(30, session.getMaxIdleTime());

		SubjectSession old = new SubjectSession.Builder(new Subject("jack"))
			.creationTime(Instant.now().minus(2, ChronoUnit.HOURS))
			.maxLifetime(60)
			.build();
		// Created two hours ago with a 60 minute maximum lifetime, the session is already past its
		// limit when it is added.
		SID sid = add(old, custom);
		Thread.sleep(5); // its cache entry has a lifespan of 0
		// After the zero lifespan has run, the session is gone and counts for nothing.
		assertNull(store.get(sid, custom));
		assertEquals(0, store.countSessions(new Subject("jack"), custom));
	}


	@Test
	void meters() throws Exception {
		add("kate");
		// The store registers its newSessions meter in the shared metric registry under
		// sessionStore.newSessions, next to the other names checked below.
		assertSame(store.getMeters().newSessions, MonitorRegistries.getMetricRegistry().getMeters().get("sessionStore.newSessions"));
		assertEquals(1, store.getMeters().newSessions.getCount());
		assertTrue(MonitorRegistries.getMetricRegistry().getNames().containsAll(Set.of("sessionStore.numSessions", "sessionStore.queuedNotifications")));
	}
}

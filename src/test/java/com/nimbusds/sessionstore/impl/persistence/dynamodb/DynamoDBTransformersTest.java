/*
 * Checks that the DynamoDB transformers turn sessions and subject index entries into items and
 * back without loss, when they add a ttl attribute, and where a tenant ID goes in the items. Each
 * test first loads the tenant settings it needs into TenantManager; because the loaded tenants are
 * shared state, loading first keeps each test independent of the order the tests run in.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

import static com.nimbusds.sessionstore.examples.SQLPersistenceExample.metadata;
import static com.nimbusds.sessionstore.impl.persistence.sql.SQLTransformersTest.NOW;
import static com.nimbusds.sessionstore.impl.persistence.sql.SQLTransformersTest.fullSession;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The DynamoDB session and subject index item transformers.
 */
public class DynamoDBTransformersTest {


	static final Base64URL SID_KEY = new Base64URL("c2Vzc2lvbi0x");


	/**
	 * Always sets op.issuer, then adds the given name and value pairs unprefixed.
	 */
	static void loadTenants(final String... props) {
		Properties tenants = new Properties();
		tenants.setProperty("op.issuer", "https://op.example.com");
		for (int i = 0; i < props.length; i += 2) {
			tenants.setProperty(props[i], props[i + 1]);
		}
		TenantManager.load(tenants);
	}


	@Test
	void sessionRoundTripAndTTL() throws Exception {
		loadTenants();
		SubjectSessionTransformer transformer = new SubjectSessionTransformer();
		// A supplier returning true turns the ttl attribute on; below, it is initialised again
		// with false to check that the attribute goes away.
		transformer.init(() -> true);

		SubjectSession full = fullSession();
		SubjectSession minimal = SubjectSession.parse("{\"sub\":\"bob\",\"auth_time\":" + NOW.getEpochSecond() + ",\"creation_time\":" + NOW.getEpochSecond() + "}");

		for (SubjectSession session: new SubjectSession[]{full, minimal}) {
			// Each session is stored with metadata last used 30 seconds before NOW; the item must
			// give back the same key, JSON, creation time and last use time.
			Map<String, AttributeValue> item = transformer.toItem(new InfinispanEntry<>(new SessionKey(SID_KEY, null), session, metadata(session, NOW.minusSeconds(30))));
			InfinispanEntry<SessionKey, SubjectSession> entry = transformer.toInfinispanEntry(item);
			assertEquals(new SessionKey(SID_KEY, null), entry.getKey());
			assertEquals(session.toJSONObject(), entry.getValue().toJSONObject());
			assertEquals(session.getCreationTime().toEpochMilli(), entry.getMetadata().created());
			assertEquals(NOW.minusSeconds(30).toEpochMilli(), entry.getMetadata().lastUsed());
		}

		// TTL: the max lifetime expiration, none without a max lifetime
		Map<String, AttributeValue> item = transformer.toItem(new InfinispanEntry<>(new SessionKey(SID_KEY, null), full, null));
		// The ttl is a DynamoDB number attribute holding the maximum lifetime expiration in epoch
		// seconds; the minimal session has no max_life, so it gets no ttl.
		assertEquals(Long.toString(full.getMaxLifetimeExpiration().getEpochSecond()), item.get("ttl").n());
		assertNull(transformer.toItem(new InfinispanEntry<>(new SessionKey(SID_KEY, null), minimal, null)).get("ttl"));

		transformer.init(() -> false);
		assertNull(transformer.toItem(new InfinispanEntry<>(new SessionKey(SID_KEY, null), full, null)).get("ttl"));
	}


	@Test
	void subjectIndexRoundTripAndTTL() throws Exception {
		loadTenants();
		SubjectIndexTransformer transformer = new SubjectIndexTransformer();
		transformer.init(() -> true);

		SubjectKey key = new SubjectKey(new Subject("alice"), 100, null);
		SubjectSession session = SubjectSession.parse("{\"sub\":\"alice\",\"creation_time\":" + NOW.getEpochSecond() + ",\"max_life\":60,\"max_idle\":-1}");
		Map<String, AttributeValue> item = transformer.toItem(new InfinispanEntry<>(key, SID_KEY, metadata(session, NOW)));
		// Created and last used at NOW with a 60 minute lifespan, the entry gets a ttl of NOW plus
		// 3600 seconds; the max_idle of -1 does not shorten it.
		assertEquals(Long.toString(NOW.plus(60, ChronoUnit.MINUTES).getEpochSecond()), item.get("ttl").n());

		InfinispanEntry<SubjectKey, Base64URL> entry = transformer.toInfinispanEntry(item);
		assertEquals(key, entry.getKey());
		assertEquals(SID_KEY, entry.getValue());

		// Without metadata there is no ttl, and with TTL turned off there is none even when
		// metadata is present.
		assertNull(transformer.toItem(new InfinispanEntry<>(key, SID_KEY, null)).get("ttl"));
		transformer.init(() -> false);
		assertNull(transformer.toItem(new InfinispanEntry<>(key, SID_KEY, metadata(session, NOW))).get("ttl"));
	}


	@Test
	void multiTenant() throws Exception {
		loadTenants("tenants", "a", "a.op.issuer", "https://a.example.com");
		SubjectSessionTransformer sessions = new SubjectSessionTransformer();
		sessions.init(() -> false);
		SubjectIndexTransformer index = new SubjectIndexTransformer();
		index.init(() -> false);
		// With tenants configured, the range key attribute is tid.
		assertEquals("tid", sessions.getRangeKeyAttributeName());

		SessionKey sessionKey = new SessionKey(SID_KEY, new TID("a"));
		SubjectSession session = SubjectSession.parse("{\"sub\":\"alice\",\"creation_time\":" + NOW.getEpochSecond() + "}");
		Map<String, AttributeValue> item = sessions.toItem(new InfinispanEntry<>(sessionKey, session, metadata(session, NOW)));
		// The session item holds the tenant ID in tid and the SID key in id, and reading it back
		// restores the tenant-qualified key.
		assertEquals("a", item.get("tid").s());
		assertEquals(SID_KEY.toString(), item.get("id").s());
		assertEquals(sessionKey, sessions.toInfinispanEntry(item).getKey());

		SubjectKey subjectKey = new SubjectKey(new Subject("alice"), 1, new TID("a"));
		Map<String, AttributeValue> indexItem = index.toItem(new InfinispanEntry<>(subjectKey, SID_KEY, null));
		assertEquals("a", indexItem.get("tid").s());
		// The index item's k attribute is a JSON array of the subject and the number from the key,
		// while tid again holds the tenant.
		assertEquals("[\"alice\",1]", indexItem.get("k").s());
		assertEquals(subjectKey, index.toInfinispanEntry(indexItem).getKey());
	}
}

/*
 * Converts subject session cache entries to and from DynamoDB items in the "sub_sessions" table,
 * hash-keyed by the SID key, with a "tid" range key under multi-tenancy. toItem always writes the
 * subject, times and lifetimes, with times as epoch seconds. It adds the context, thumbprint,
 * fingerprint, ACR, AMR, claims, relying parties, data and TTL only when they are present,
 * non-default or non-empty. toInfinispanEntry reads these back and rebuilds the Infinispan
 * metadata from the stored times and lifetimes. init must run first, because its flags control the
 * key layout and whether the TTL is written.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.persistence.LastAccessTimeResolver;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.EnhancedType;
import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Subject session DynamoDB Infinispan item transformer.
 */
@ThreadSafe
public class SubjectSessionTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<SessionKey, SubjectSession> {


	/**
	 * DynamoDB item attributes.
	 */
	public static class Attributes {


		/**
		 * Session identifier key.
		 */
		public static final String ID = "id";


		/**
		 * Subject.
		 */
		public static final String SUB = "sub";


		/**
		 * Subject authentication time.
		 */
		public static final String AUTH_TIME = "aut";


		/**
		 * Authentication context class reference.
		 */
		public static final String ACR = "acr";


		/**
		 * Authentication methods reference.
		 */
		public static final String AMR = "amr";


		/**
		 * Session creation time.
		 */
		public static final String CREATION_TIME = "iat";


		/**
		 * Session last access time.
		 */
		public static final String ACCESS_TIME = "lat";


		/**
		 * Session context.
		 */
		public static final String CTX = "ctx";


		/**
		 * The JWK thumbprint.
		 */
		public static final String JKT = "jkt";


		/**
		 * The user-agent fingerprint.
		 */
		public static final String FPT = "fpt";


		/**
		 * Session max lifetime.
		 */
		public static final String MAX_LIFE = "max";


		/**
		 * Session authentication lifetime.
		 */
		public static final String AUTH_LIFE = "aul";


		/**
		 * Session max idle time.
		 */
		public static final String MAX_IDLE = "idl";


		/**
		 * Optional session claims.
		 */
		public static final String CLAIMS = "clm";


		/**
		 * Optional set of relying parties.
		 */
		public static final String RELYING_PARTIES = "rps";


		/**
		 * Optional session data.
		 */
		public static final String DATA = "dat";


		/**
		 * Optional session time to live (TTL).
		 */
		public static final String TTL = "ttl";
	}


	@Override
	public void init(final InitContext initContext) {

		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}


	@Override
	public String getTableName() {
		return "sub_sessions";
	}


	@Override
	public String getHashKeyAttributeName() {
		return Attributes.ID;
	}


	@Override
	public String getRangeKeyAttributeName() {
		// A null name means the table has a hash key only.
		return isMultiTenant ? "tid" : null;
	}


	@Override
	public String getTTLAttributeName() {
		return Attributes.TTL;
	}


	@Override
	public String resolveHashKey(final SessionKey key) {

		// Only checked when assertions are enabled.
		assert key != null;
		        
		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final SessionKey key) {

		if (isMultiTenant) {
			// Unlike the subject index, the hash value never holds the tenant. A session key with
			// no tenant ID throws a NullPointerException here in multi-tenant mode.
			return new PrimaryKeyValue(key.getSIDKey().toString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.getSIDKey().toString(), null);
		}
	}


	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<SessionKey, SubjectSession> infinispanEntry) {

		SessionKey key = infinispanEntry.getKey();
		SubjectSession s = infinispanEntry.getValue();

		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();

		PrimaryKeyValue pk = resolvePrimaryKey(key);

		b.putString(Attributes.ID, pk.hashKeyValue());

		if (pk.rangeKeyValue() != null) {
			b.putString("tid", pk.rangeKeyValue());
		}

		b.putString(Attributes.SUB, s.getSubject().getValue());
		// Times are stored as whole epoch seconds, so any sub-second part is lost on a round trip.
		b.putNumber(Attributes.AUTH_TIME, s.getSubjectAuthentication().getTime().getEpochSecond());
		b.putNumber(Attributes.CREATION_TIME, s.getCreationTime().getEpochSecond());
		// Taken from the Infinispan metadata's last-used time rather than the session. If that is
		// missing, the resolver logs a warning and uses the current time.
		b.putNumber(Attributes.ACCESS_TIME, LastAccessTimeResolver.resolveLastAccessTime(infinispanEntry).getEpochSecond());
		// Stored as plain numbers; toInfinispanEntry reads max and idl back as minutes when it
		// rebuilds the metadata.
		b.putNumber(Attributes.MAX_LIFE, s.getMaxLifetime());
		b.putNumber(Attributes.AUTH_LIFE, s.getAuthLifetime());
		b.putNumber(Attributes.MAX_IDLE, s.getMaxIdleTime());

		// The default context is left out, so toInfinispanEntry passes null to
		// SessionContext.parse when there is no ctx attribute.
		if (! SessionContext.DEFAULT.equals(s.getContext())) {
			b.putString(Attributes.CTX, s.getContext().value());
		}

		if (s.getJWKThumbprint() != null) {
			b.putString(Attributes.JKT, s.getJWKThumbprint().toString());
		}

		if (s.getUAFingerprint() != null) {
			b.putString(Attributes.FPT, s.getUAFingerprint().toString());
		}

		if (s.getSubjectAuthentication().getACR() != null) {
			b.putString(Attributes.ACR, s.getSubjectAuthentication().getACR().getValue());
		}

		// An empty AMR list is not written at all.
		if (CollectionUtils.isNotEmpty(s.getSubjectAuthentication().getAMRList())) {
			b.putList(Attributes.AMR, AMR.toStringList(s.getSubjectAuthentication().getAMRList()), EnhancedType.of(String.class));
		}

		if (MapUtils.isNotEmpty(s.getClaims())) {
			// Claims and data are written as JSON documents and read back through parseJSONObject.
			b.putJson(Attributes.CLAIMS, JSON.toJSON(s.getClaims()));
		}

		if (CollectionUtils.isNotEmpty(s.getRelyingParties())) {
			b.putList(Attributes.RELYING_PARTIES, ClientID.toStringList(s.getRelyingParties()), EnhancedType.of(String.class));
		}

		if (MapUtils.isNotEmpty(s.getData())) {
			b.putJson(Attributes.DATA, JSON.toJSON(s.getData()));
		}

		if (ttlEnabled) {
			// Use the max lifetime expiration from the session
			Instant ttl = s.getMaxLifetimeExpiration();
			if (ttl != null) {
				b.putNumber(Attributes.TTL, ttl.getEpochSecond());
			}
		}

		return b.build().toMap();
	}


	@Override
	public InfinispanEntry<SessionKey, SubjectSession> toInfinispanEntry(final Map<String, AttributeValue> item) {

		EnhancedDocument d = EnhancedDocument.fromAttributeValueMap(item);

		// The SID key is read from the raw map, and "tid" is only expected in multi-tenant mode.
		SessionKey key = new SessionKey(
			new Base64URL(item.get(Attributes.ID).s()),
			isMultiTenant ? new TID(item.get("tid").s()) : null
		);

		Subject sub = new Subject(d.getString(Attributes.SUB));
		Instant authTime = Instant.ofEpochSecond(d.getNumber(Attributes.AUTH_TIME).longValue());

		ACR acr = null;
		// Presence is checked on the raw item map before the string is read; the same pattern is
		// used for jkt and fpt.
		if (item.get(Attributes.ACR) != null) {
			acr = new ACR(d.getString(Attributes.ACR));
		}
		List<AMR> amrList = AMR.parseList(d.getList(Attributes.AMR, EnhancedType.of(String.class)));

		Instant creationTime = Instant.ofEpochSecond(d.getNumber(Attributes.CREATION_TIME).longValue());
		// Both times come back at whole-second precision because they were stored as epoch
		// seconds.
		Instant lastAccessTime = Instant.ofEpochSecond(d.getNumber(Attributes.ACCESS_TIME).longValue());

		SessionContext ctx = SessionContext.parse(d.getString(Attributes.CTX));

		Base64URL jkt = null;
		if (item.get(Attributes.JKT) != null) {
			jkt = new Base64URL(d.getString(Attributes.JKT));
		}

		Base64URL fpt = null;
		if (item.get(Attributes.FPT) != null) {
			fpt = new Base64URL(d.getString(Attributes.FPT));
		}

		long maxLife = d.getNumber(Attributes.MAX_LIFE).longValue();
		long authLife = d.getNumber(Attributes.AUTH_LIFE).longValue();
		long maxIdle = d.getNumber(Attributes.MAX_IDLE).longValue();

		// An absent claims or data attribute gives null, and malformed JSON gives a
		// PersistenceException.
		JSONObject claims = parseJSONObject(d.getJson(Attributes.CLAIMS));
		JSONObject data = parseJSONObject(d.getJson(Attributes.DATA));

		List<String> rpStringList = d.getList(Attributes.RELYING_PARTIES, EnhancedType.of(String.class));

		// A LinkedHashSet keeps the stored order and drops duplicate client IDs.
		Set<ClientID> rps = new LinkedHashSet<>();

		if (CollectionUtils.isNotEmpty(rpStringList)) {
			rpStringList.forEach(v -> rps.add(new ClientID(v)));
		}

		SubjectSession subjectSession = new SubjectSession(
			new SubjectAuthentication(sub, authTime, acr, amrList),
			creationTime,
			ctx,
			jkt,
			fpt,
			maxLife,
			authLife,
			maxIdle,
			claims,
			rps,
			data
		);

		// Rebuilds the cache metadata with lifespan and max idle in minutes, plus the created and
		// last-used times in milliseconds. For example, max 60, idl 15 and iat 1000 give a 60
		// minute lifespan, a 15 minute max idle and a creation time of 1000000 ms.
		InternalMetadata metadata = new InternalMetadataImpl(new EmbeddedMetadata.Builder()
			.lifespan(maxLife, TimeUnit.MINUTES).maxIdle(maxIdle, TimeUnit.MINUTES).build(),
			creationTime.toEpochMilli(), lastAccessTime.toEpochMilli()
		);

		return new InfinispanEntry<>(key, subjectSession, metadata);
	}


	/**
	 * Parses a JSON object, {@code null} if the string is
	 * {@code null}.
	 */
	private static JSONObject parseJSONObject(String json) {

		// A null input gives a null result, so optional attributes can be passed straight in.
		if (json == null) {
			return null;
		}

		try {
			return JSONObjectUtils.parse(json);
		} catch (ParseException e) {
			// Parse failures are rethrown as Infinispan persistence errors, which the caller of
			// toInfinispanEntry then sees.
			throw new PersistenceException(e);
		}
	}
}

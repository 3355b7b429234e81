/*
 * Converts subject index cache entries, each a subject key holding a SID key, to and from DynamoDB
 * items in the "sub_index" table. init copies the multi-tenancy and TTL settings into the
 * inherited flags, and those flags decide whether a "tid" range key is used and whether a ttl
 * attribute is written, so init must run before any other call. resolvePrimaryKey is the shared
 * step: resolveHashKey and toItem both go through it, and toInfinispanEntry reverses it by putting
 * the tenant from "tid" back into the key.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Subject index DynamoDB Infinispan item transformer.
 */
@ThreadSafe
public class SubjectIndexTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<SubjectKey,Base64URL> {


	/**
	 * DynamoDB item attributes.
	 */
	public static class Attributes {


		/**
		 * Subject and session number.
		 */
		public static final String SUB_N = "k";


		/**
		 * Session identifier key.
		 */
		public static final String SID = "sid";


		/**
		 * Optional session time to live (TTL).
		 */
		public static final String TTL = "ttl";
	}


	@Override
	public void init(final InitContext initContext) {

		// The flag sets both the range key name and the hash key content, so it has to match how
		// the stored items were written.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		ttlEnabled = initContext.isEnableTTL();
	}


	@Override
	public String getTableName() {
		return "sub_index";
	}


	@Override
	public String getHashKeyAttributeName() {
		return Attributes.SUB_N;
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
	public String resolveHashKey(final SubjectKey key) {
		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final SubjectKey key) {

		if (isMultiTenant) {
			TID tenantID = key.getTenantID();
			// The assertion only runs with -ea; without it, a key with no tenant fails with a
			// NullPointerException at getValue below.
			assert tenantID != null;
			// Avoid storing the tenant ID in the content of the column
			// to avoid duplicate storage in both the range key and it
			SubjectKey tenantRemoved = new SubjectKey(key.getSubject(), key.getSessionNumber(), null);
			// The hash key is the subject key JSON without the tenant, and the tenant goes only
			// into the range key.
			return new PrimaryKeyValue(tenantRemoved.toJSONString(), tenantID.getValue());
		} else {
			return new PrimaryKeyValue(key.toJSONString(), null);
		}
	}


	@Override
	public Map<String, AttributeValue> toItem(final InfinispanEntry<SubjectKey, Base64URL> infinispanEntry) {

		EnhancedDocument.Builder b = DynamoDBItemTransformer.createDocumentBuilder();

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		b.putString(Attributes.SUB_N, pk.hashKeyValue());

		// Set only in multi-tenant mode, because resolvePrimaryKey otherwise returns a null range
		// value.
		if (pk.rangeKeyValue() != null) {
			b.putString("tid", pk.rangeKeyValue());
		}

		b.putString(Attributes.SID, infinispanEntry.getValue().toString());

		if (ttlEnabled) {
			// Use the expiry time from the Infinispan metadata
			if (infinispanEntry.getMetadata() != null && infinispanEntry.getMetadata().expiryTime() > 0) {
				// Infinispan expiry is in epoch milliseconds and the ttl attribute is in epoch
				// seconds, floored: 90500 ms is stored as 90. Entries with no metadata, or with
				// expiry of 0 or less, get no ttl.
				b.putNumber(Attributes.TTL, Instant.ofEpochMilli(infinispanEntry.getMetadata().expiryTime()).getEpochSecond());
			}
		}

		return b.build().toMap();
	}


	@Override
	public InfinispanEntry<SubjectKey, Base64URL> toInfinispanEntry(final Map<String, AttributeValue> item) {

		try {
			// A missing attribute throws a NullPointerException here, which the catch below wraps
			// as a PersistenceException.
			SubjectKey subjectKey = SubjectKey.parse(item.get(Attributes.SUB_N).s());
			if (isMultiTenant) {
				TID tenantID = new TID(item.get("tid").s());
				// Puts back the tenant that resolvePrimaryKey removed from the hash key.
				subjectKey = new SubjectKey(subjectKey.getSubject(), subjectKey.getSessionNumber(), tenantID);
			}
			Base64URL sidKey = new Base64URL(item.get(Attributes.SID).s());

			// No metadata is rebuilt, so the stored ttl does not come back as an Infinispan
			// expiry.
			return new InfinispanEntry<>(subjectKey, sidKey, null);

		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}
}

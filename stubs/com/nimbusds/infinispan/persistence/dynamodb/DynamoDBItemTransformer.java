/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.Map;

import software.amazon.awssdk.enhanced.dynamodb.AttributeConverterProvider;
import software.amazon.awssdk.enhanced.dynamodb.document.EnhancedDocument;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Transforms Infinispan entries to DynamoDB items and back.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface DynamoDBItemTransformer<K, V> {


	/**
	 * The initialisation context.
	 */
	interface InitContext {


		/**
		 * Returns {@code true} if the items get a TTL attribute.
		 *
		 * @return {@code true} if TTL is enabled.
		 */
		boolean isEnableTTL();
	}


	/**
	 * Returns a new document builder with the default attribute
	 * converters.
	 *
	 * @return The document builder.
	 */
	static EnhancedDocument.Builder createDocumentBuilder() {
		return EnhancedDocument.builder().attributeConverterProviders(AttributeConverterProvider.defaultProvider());
	}


	/**
	 * Initialises the transformer.
	 *
	 * @param initContext The initialisation context.
	 */
	void init(final InitContext initContext);


	/**
	 * Returns the table name.
	 *
	 * @return The table name.
	 */
	String getTableName();


	/**
	 * Returns the hash key attribute name.
	 *
	 * @return The hash key attribute name.
	 */
	String getHashKeyAttributeName();


	/**
	 * Returns the range key attribute name.
	 *
	 * @return The range key attribute name, {@code null} if none.
	 */
	String getRangeKeyAttributeName();


	/**
	 * Returns the TTL attribute name.
	 *
	 * @return The TTL attribute name.
	 */
	String getTTLAttributeName();


	/**
	 * Resolves the hash key value of a key.
	 *
	 * @param key The key.
	 *
	 * @return The hash key value.
	 */
	String resolveHashKey(final K key);


	/**
	 * Resolves the primary key value of a key.
	 *
	 * @param key The key.
	 *
	 * @return The primary key value.
	 */
	PrimaryKeyValue resolvePrimaryKey(final K key);


	/**
	 * Transforms an Infinispan entry to a DynamoDB item.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The item.
	 */
	Map<String, AttributeValue> toItem(final InfinispanEntry<K, V> infinispanEntry);


	/**
	 * Transforms a DynamoDB item to an Infinispan entry.
	 *
	 * @param item The item.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final Map<String, AttributeValue> item);
}

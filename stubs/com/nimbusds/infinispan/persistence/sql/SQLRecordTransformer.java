/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.Collection;
import java.util.List;

import org.jooq.Condition;
import org.jooq.OrderField;
import org.jooq.SQLDialect;

/**
 * Transforms Infinispan entries to SQL records and back.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface SQLRecordTransformer<K, V> {


	/**
	 * The initialisation parameters.
	 */
	interface InitParameters {


		/**
		 * Returns the SQL dialect.
		 *
		 * @return The SQL dialect.
		 */
		SQLDialect sqlDialect();
	}


	/**
	 * Initialises the transformer.
	 *
	 * @param initParams The initialisation parameters.
	 */
	void init(final InitParameters initParams);


	/**
	 * Returns the create table statement.
	 *
	 * @return The statement.
	 */
	String getCreateTableStatement();


	/**
	 * Returns the table name.
	 *
	 * @return The table name.
	 */
	String getTableName();


	/**
	 * Returns the conditions that select the record of a key.
	 *
	 * @param key The key.
	 *
	 * @return The conditions.
	 */
	Collection<Condition> resolveSelectionConditions(final K key);


	/**
	 * Transforms an Infinispan entry to an SQL record.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The SQL record.
	 */
	SQLRecord toSQLRecord(final InfinispanEntry<K, V> infinispanEntry);


	/**
	 * Transforms a retrieved SQL record to an Infinispan entry.
	 *
	 * @param sqlRecord The SQL record.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K, V> toInfinispanEntry(final RetrievedSQLRecord sqlRecord);


	/**
	 * Returns the key columns for the expired entry reaper.
	 *
	 * @return The key columns, empty if the reaper doesn't use them.
	 */
	default Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		return List.of();
	}


	/**
	 * Returns the key values for the expired entry reaper.
	 *
	 * @param key The key.
	 *
	 * @return The key values, empty if the reaper doesn't use them.
	 */
	default List<Object> getKeyValuesForExpiredEntryReaper(final K key) {
		return List.of();
	}


	/**
	 * Returns the condition that selects the expired records.
	 *
	 * @param now The current time, in milliseconds since the epoch.
	 *
	 * @return The condition, {@code null} if the records don't expire.
	 */
	default Condition getExpiredCondition(final long now) {
		return null;
	}
}

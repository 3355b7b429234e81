/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;
import java.util.Map;

import org.jooq.Field;

/**
 * SQL record: its key columns and field values.
 */
public interface SQLRecord {


	/**
	 * Returns the key columns.
	 *
	 * @return The key columns.
	 */
	List<Field<?>> getKeyColumns();


	/**
	 * Returns the field values.
	 *
	 * @return The field values.
	 */
	Map<Field<?>, Object> getFields();
}

/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Immutable SQL record.
 */
public class ImmutableSQLRecord implements SQLRecord {


	/**
	 * The key columns.
	 */
	private final List<Field<?>> keyColumns;


	/**
	 * The field values.
	 */
	private final Map<Field<?>, Object> fields;


	/**
	 * Creates a new SQL record.
	 *
	 * @param keyColumns The key columns.
	 * @param fields     The field values.
	 */
	public ImmutableSQLRecord(final List<Field<?>> keyColumns, final Map<Field<?>, Object> fields) {
		this.keyColumns = List.copyOf(keyColumns);
		this.fields = Collections.unmodifiableMap(new HashMap<>(fields));
	}


	/**
	 * Creates a new SQL record with a single key column.
	 *
	 * @param keyColumn The key column name.
	 * @param fields    The field values.
	 */
	public ImmutableSQLRecord(final String keyColumn, final Map<Field<?>, Object> fields) {
		this(List.of(DSL.field(keyColumn)), fields);
	}


	@Override
	public List<Field<?>> getKeyColumns() {
		return keyColumns;
	}


	@Override
	public Map<Field<?>, Object> getFields() {
		return fields;
	}
}

/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql;

import org.jooq.Field;
import org.jooq.Record;

/**
 * A retrieved SQL record, its columns read by name, in any case (H2 reports
 * unquoted names in upper case).
 */
public class RetrievedSQLRecord {


	/**
	 * The jOOQ record.
	 */
	private final Record record;


	/**
	 * Creates a new retrieved SQL record.
	 *
	 * @param record The jOOQ record.
	 */
	public RetrievedSQLRecord(final Record record) {
		this.record = record;
	}


	/**
	 * Returns a column value.
	 *
	 * @param column The column name.
	 *
	 * @return The value, {@code null} if none.
	 */
	public Object get(final String column) {
		return record.get(field(column));
	}


	/**
	 * Returns a column value, converted by jOOQ.
	 *
	 * @param column The column name.
	 * @param type   The class to convert to.
	 * @param <T>    The type.
	 *
	 * @return The value, {@code null} if none.
	 */
	public <T> T get(final String column, final Class<T> type) {
		return record.get(field(column), type);
	}


	private Field<?> field(final String column) {
		for (Field<?> field: record.fields()) {
			if (field.getName().equalsIgnoreCase(column)) {
				return field;
			}
		}
		throw new IllegalArgumentException("No column " + column);
	}
}

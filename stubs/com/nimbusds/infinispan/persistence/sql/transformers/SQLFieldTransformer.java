/*
 * Stand-in for the maker's (Connect2id) Infinispan cache store class of this
 * name, written from this project's callers. See README.md, "stubs/".
 */
package com.nimbusds.infinispan.persistence.sql.transformers;

import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;

/**
 * SQL field transformer. Collections are stored as arrays in H2 and
 * PostgreSQL, as JSON arrays in MySQL.
 */
public class SQLFieldTransformer {


	/**
	 * The SQL dialect.
	 */
	private final SQLDialect sqlDialect;


	/**
	 * Creates a new SQL field transformer.
	 *
	 * @param sqlDialect The SQL dialect.
	 */
	public SQLFieldTransformer(final SQLDialect sqlDialect) {
		this.sqlDialect = sqlDialect;
	}


	/**
	 * Returns {@code true} if the dialect stores collections as arrays.
	 */
	private boolean usesArrays() {
		return SQLDialect.H2.equals(sqlDialect) || SQLDialect.POSTGRES.equals(sqlDialect.family());
	}


	/**
	 * Transforms a collection of identifiers to an SQL value.
	 *
	 * @param collection The collection, {@code null} if none.
	 *
	 * @return A string array, or a JSON array string for MySQL,
	 *         {@code null} if empty.
	 */
	public Object toSQLCollection(final Collection<? extends Identifier> collection) {
		if (collection == null || collection.isEmpty()) {
			return null;
		}
		if (usesArrays()) {
			return Identifier.toStringList(collection).toArray(new String[0]);
		}
		return JSONArray.toJSONString(Identifier.toStringList(collection));
	}


	/**
	 * Parses a string collection column.
	 *
	 * @param column    The column name.
	 * @param sqlRecord The retrieved SQL record.
	 *
	 * @return The strings, {@code null} if none.
	 */
	public String[] parseSQLStringCollection(final String column, final RetrievedSQLRecord sqlRecord) {
		Object value = sqlRecord.get(column);
		try {
			if (value == null) {
				return null;
			} else if (value instanceof Array array) {
				value = array.getArray();
			} else if (! usesArrays()) {
				return JSONArrayUtils.parse(value.toString()).stream().map(o -> (String) o).toArray(String[]::new);
			}
			Object[] items = (Object[]) value;
			String[] strings = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				strings[i] = items[i] != null ? items[i].toString() : null;
			}
			return strings;
		} catch (SQLException | ParseException | ClassCastException e) {
			throw new PersistenceException("Couldn't parse column " + column + ": " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the value of an identifier.
	 *
	 * @param identifier The identifier, {@code null} if none.
	 *
	 * @return The value, {@code null} if none.
	 */
	public static String toString(final Identifier identifier) {
		return identifier != null ? identifier.getValue() : null;
	}


	/**
	 * Transforms an instant to an SQL timestamp.
	 *
	 * @param instant The instant, {@code null} if none.
	 *
	 * @return The timestamp, {@code null} if none.
	 */
	public static Timestamp toTimestamp(final Instant instant) {
		return instant != null ? Timestamp.from(instant) : null;
	}


	/**
	 * Parses an SQL timestamp.
	 *
	 * @param timestamp The timestamp, {@code null} if none.
	 *
	 * @return The instant, {@code null} if none.
	 */
	public static Instant parseInstant(final Timestamp timestamp) {
		return timestamp != null ? timestamp.toInstant() : null;
	}


	/**
	 * Transforms a JSON object to a JSON string.
	 *
	 * @param o The JSON object, {@code null} if none.
	 *
	 * @return The JSON string, {@code null} if none.
	 */
	public static String toSQLString(final JSONObject o) {
		return o != null ? o.toJSONString() : null;
	}


	/**
	 * Parses a JSON object string.
	 *
	 * @param s The JSON object string, {@code null} if none.
	 *
	 * @return The JSON object, {@code null} if none.
	 */
	public static JSONObject parseJSONObject(final String s) {
		if (s == null) {
			return null;
		}
		try {
			return JSONObjectUtils.parse(s);
		} catch (ParseException e) {
			throw new PersistenceException("Invalid JSON object: " + e.getMessage(), e);
		}
	}
}

/*
 * Converts between cache entries, whose key is a subject, a session number and an optional tenant
 * ID and whose value is a session ID, and rows of the subject_index table. init must run first,
 * because it sets the SQL dialect and the multi-tenant flag that the table statement and both
 * conversion directions read. Writes go through toSQLRecord, which names the key columns and fills
 * every column, and reads go through toInfinispanEntry, which rebuilds the key and value from a
 * row. Lookups by key use the column conditions built in resolveSelectionConditions.
 */
package com.nimbusds.sessionstore.impl.persistence.sql;


import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;

import static org.jooq.impl.DSL.field;

/**
 * SQL persistence transformer / adapter for the mappings between subject /
 * session number and session IDs. The tenant ID is only persisted if the
 * store is configured for use in multi-tenant mode.
 */
@ThreadSafe
public class SubjectIndexTransformer extends AbstractTransformer
	implements SQLRecordTransformer<SubjectKey,Base64URL> {
	
	
	/**
	 * The database table name.
	 */
	public static final String TABLE_NAME = "subject_index";
	
	
	/**
	 * Table field names.
	 */
	public static class Fields {
		
		/**
		 * The subject.
		 */
		public static final String SUB = "sub";
		
		
		/**
		 * Session number indicator.
		 */
		public static final String N = "n";
		
		
		/**
		 * The session ID map value.
		 */
		public static final String ID = "id";
		
		
		/**
		 * The multi-tenant ID (optional).
		 */
		public static final String TID = "tid";
	}
	
	
	@Override
	public void init(final InitParameters initParams) {
	
		// The multi-tenant flag is captured once at init
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		
		// The dialect picks the branch of getCreateTableStatement; while it is still null, that
		// method falls through to the exception.
		sqlDialect = initParams.sqlDialect();
	}
	
	
	@Override
	public String getCreateTableStatement() {

		// In multi-tenant mode tid becomes both a column and part of the primary key, so the same
		// subject and session number can be stored once per tenant.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				Fields.SUB + " VARCHAR(500) NOT NULL" +
				", " + Fields.N + " INT NOT NULL" +
				", " + Fields.ID + " VARCHAR(80) NOT NULL" +
				(isMultiTenant ? ", " + Fields.TID + " VARCHAR(50) NOT NULL" : "") +
				", PRIMARY KEY (" + Fields.SUB + ", " + Fields.N + (isMultiTenant ? ", " + Fields.TID : "") + ")" +
				")";
		}

		else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// This is the same layout as H2, with the table character set fixed to utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				Fields.SUB + " VARCHAR(500) NOT NULL" +
				", " + Fields.N + " INT NOT NULL" +
				", " + Fields.ID + " VARCHAR(80) NOT NULL" +
				(isMultiTenant ? ", " + Fields.TID + " VARCHAR(50) NOT NULL" : "") +
				", PRIMARY KEY (" + Fields.SUB + ", " + Fields.N + (isMultiTenant ? ", " + Fields.TID : "") + ")" +
				")" +
				" CHARACTER SET = utf8";
		}

		else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			// Postgres uses unbounded TEXT columns and names the key constraint, giving
			// pk_subject_index.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
				" (" +
				Fields.SUB + " TEXT NOT NULL" +
				", " + Fields.N + " INT NOT NULL" +
				", " + Fields.ID + " TEXT NOT NULL" +
				(isMultiTenant ? ", " + Fields.TID + " TEXT NOT NULL" : "") +
				", CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + Fields.SUB + ", " + Fields.N + (isMultiTenant ? ", " + Fields.TID : "") + ")" +
				")";
		}

		else {

			// Any other dialect fails here, and so does a null dialect when init has not run.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final SubjectKey subjectKey) {

		// The capacity of three covers subject, session number and tenant. For example, a key of
		// subject alice and session number 2 with no tenant yields two conditions, sub = 'alice'
		// and n = 2.
		List<Condition> condList = new ArrayList<>(3);
		condList.add(field(Fields.SUB, String.class).equal(subjectKey.getSubject().getValue()));
		condList.add(field(Fields.N, Integer.class).equal(subjectKey.getSessionNumber()));
		
		// The tenant condition depends on the key carrying a tenant ID, not on the multi-tenant
		// flag.
		if (subjectKey.getTenantID() != null) {
			condList.add(field(Fields.TID, String.class).equal(subjectKey.getTenantID().getValue()));
		}
		
		return Collections.unmodifiableList(condList);
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<SubjectKey, Base64URL> ispnEntry) {
		
		// Fields used for SELECT by key
		List<Field<?>> keyCols = new ArrayList<>(2);
		keyCols.add(field(Fields.SUB));
		keyCols.add(field(Fields.N));
		
		// As with the selection conditions, tid is a key column only when this key has a tenant
		// ID.
		if (ispnEntry.getKey().getTenantID() != null) {
			keyCols.add(field(Fields.TID));
		}
		
		Map<Field<?>,Object> fields = new HashMap<>();
		
		fields.put(field(Fields.SUB), ispnEntry.getKey().getSubject().getValue());
		fields.put(field(Fields.N), ispnEntry.getKey().getSessionNumber());
		
		// Whether tid is written is decided by the flag set in init.
		if (isMultiTenant) {
			fields.put(field(Fields.TID), ispnEntry.getKey().getTenantID().getValue());
		}
		
		// The payload fields
		fields.put(field(Fields.ID), ispnEntry.getValue().toString());
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	@Override
	public InfinispanEntry<SubjectKey, Base64URL> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Subject subject = new Subject(sqlRecord.get(Fields.SUB, String.class));
		
		// The n column comes back as an Integer and is unboxed into the int session number.
		int n = sqlRecord.get(Fields.N, Integer.class);
		
		Base64URL sidKey = new Base64URL(sqlRecord.get(Fields.ID, String.class));
		
		TID tenantID = null;
		
		// The tid column is read only in multi-tenant mode; otherwise the rebuilt key has a null
		// tenant ID. The entry is then built with null as its third argument.
		if (isMultiTenant) {
			tenantID = new TID(sqlRecord.get(Fields.TID, String.class));
		}
		
		// Build the Infinispan entry
		return new InfinispanEntry<>(
			new SubjectKey(subject, n, tenantID),
			sidKey,
			null);
	}
}

/*
 * Converts subject sessions, keyed by session key, to rows of one SQL table and back, and supplies
 * the table DDL for H2, MySQL and PostgreSQL. init must run first: it sets the inherited
 * sqlDialect and isMultiTenant fields and the field transformer, which most other methods depend
 * on. toSQLRecord flattens a cache entry into column values, and toInfinispanEntry rebuilds the
 * session and its cache expiry metadata from a row. The reaper methods and getExpiredCondition
 * work as a set: they let an expired-entry reaper select timed-out rows and address each one by
 * the same key columns used for ordinary lookups.
 */
package com.nimbusds.sessionstore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.StringUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.persistence.LastAccessTimeResolver;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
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
import org.jooq.Condition;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Subject session SQL record transformer and table schema generator.
 */
@ThreadSafe
public class SubjectSessionTransformer extends AbstractTransformer 
	implements SQLRecordTransformer<SessionKey, SubjectSession>, SQLTableTransformer {
	
	
	/**
	 * The table name.
	 */
	public final static String TABLE_NAME = "subject_sessions";
	
	
	/**
	 * The table fields.
	 */
	public static class Fields {
	
		/**
		 * The session ID (base64url-encoded).
		 */
		public static final String ID = "id";
	
		
		/**
		 * The tenant ID.
		 */
		public static final String TID = "tid";
	
		
		/**
		 * The subject.
		 */
		public static final String SUB = "sub";
		
		
		/**
		 * The subject authentication time (UTC).
		 */
		public static final String AUTH_TIME = "auth_ts";
		
		
		/**
		 * The subject authentication context class reference.
		 */
		public static final String ACR = "acr";
		
		
		/**
		 * The subject authentication method references.
		 */
		public static final String AMR = "amr";
		
		
		/**
		 * The subject session creation time (UTC).
		 */
		public static final String CREATION_TIME = "creation_ts";
		
		
		/**
		 * The subject session last access time (UTC).
		 */
		public static final String ACCESS_TIME = "access_ts";
		
		
		/**
		 * The session context.
		 */
		public static final String CTX = "ctx";
	
		
		/**
		 * The JWK thumbprint.
		 */
		public static final String JKT = "jkt";
		
		
		/**
		 * The base64url-encoded User-Agent fingerprint.
		 */
		public static final String FPT = "fpt";
	
		
		/**
		 * The maximum subject session lifetime, in minutes (-1 if not
		 * specified).
		 */
		public static final String MAX_LIFE = "max_life";
		
		
		/**
		 * The maximum authentication lifetime (-1 if not specified).
		 */
		public static final String AUTH_LIFE = "auth_life";
		
		
		/**
		 * The maximum subject session idle time, in minutes (-1 if not
		 * specified).
		 */
		public static final String MAX_IDLE = "max_idle";
		
		
		/**
		 * The custom claims, as a JSON string.
		 */
		public static final String CLAIMS = "claims";
		
		
		/**
		 * The relying parties (clientID) having sessions for the
		 * subject.
		 */
		public static final String RELYING_PARTIES= "rps";
		
		
		/**
		 * Custom data, as a JSON string.
		 */
		public static final String DATA = "data";
	}


	/**
	 * Field transformer.
	 */
	private SQLFieldTransformer fieldTransformer;


	/**
	 * Must run before any other method that touches the dialect or fieldTransformer, because both
	 * stay null until then. The multi-tenant flag comes from the global TenantManager state, not
	 * from initParams, so it reflects whichever tenant manager was loaded at init time.
	 */
	@Override
	public void init(final InitParameters initParams) {

		this.isMultiTenant = TenantManager.isLoadedMultiTenant();

		this.sqlDialect = initParams.sqlDialect();
		this.fieldTransformer = new SQLFieldTransformer(sqlDialect);
	}


	@Override
	public String getCreateTableStatement() {
		// Column types differ per dialect and must match the branches in toSQLRecord and
		// toInfinispanEntry. H2 stores collections as ARRAY and jkt/fpt as base64url text: 32
		// bytes encode to 43 unpadded characters, hence CHAR(43). MySQL stores collections as JSON
		// and jkt/fpt as raw BINARY(32). In multi-tenant mode the primary key is (id, tid), so the
		// same session ID can exist once per tenant.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("

				+ Fields.ID + " VARCHAR(80) NOT NULL, "
				+ (isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "")
				+ Fields.SUB + " VARCHAR(250) NOT NULL, "
				+ Fields.AUTH_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.ACR + " VARCHAR(100), "
				+ Fields.AMR + " VARCHAR(10) ARRAY, "
				+ Fields.CREATION_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.ACCESS_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.CTX + " VARCHAR(10), "
				+ Fields.JKT + " CHAR(43), "
				+ Fields.FPT + " CHAR(43), "
				+ Fields.MAX_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.AUTH_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.MAX_IDLE + " BIGINT DEFAULT -1, "
				+ Fields.CLAIMS + " VARCHAR(4000), "
				+ Fields.RELYING_PARTIES + " VARCHAR(100) ARRAY, "
				+ Fields.DATA + " VARCHAR(4000), "
				+ "PRIMARY KEY (" + Fields.ID +
				(isMultiTenant ? ", " + Fields.TID: "") +
				"))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// Unlike H2 and PostgreSQL, the MySQL timestamp columns are not NOT NULL but default
			// to CURRENT_TIMESTAMP; the table uses the utf8 character set.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				
				+ Fields.ID + " VARCHAR(80) NOT NULL, "
				+ (isMultiTenant ? Fields.TID + " VARCHAR(50) NOT NULL, " : "")
				+ Fields.SUB + " VARCHAR(250) NOT NULL, "
				+ Fields.AUTH_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ Fields.ACR + " VARCHAR(100), "
				+ Fields.AMR + " JSON, "
				+ Fields.CREATION_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ Fields.ACCESS_TIME + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
				+ Fields.CTX + " VARCHAR(10), "
				+ Fields.JKT + " BINARY(32), "
				+ Fields.FPT + " BINARY(32), "
				+ Fields.MAX_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.AUTH_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.MAX_IDLE + " BIGINT DEFAULT -1, "
				+ Fields.CLAIMS + " JSON, "
				+ Fields.RELYING_PARTIES + " JSON, "
				+ Fields.DATA + " JSON, "
				+ "PRIMARY KEY (" + Fields.ID +
				(isMultiTenant ? ", " + Fields.TID: "") +
				")) CHARACTER SET = utf8";
		} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
			// PostgreSQL uses TEXT[] for collections, BYTEA for the raw jkt/fpt bytes, and JSON
			// for claims and data, which is why toSQLRecord wraps those two values in jOOQ JSON
			// for this dialect family.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				
				+ Fields.ID + " TEXT NOT NULL, "
				+ (isMultiTenant ? Fields.TID + " TEXT NOT NULL, " : "")
				+ Fields.SUB + " TEXT NOT NULL, "
				+ Fields.AUTH_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.ACR + " TEXT, "
				+ Fields.AMR + " TEXT[], "
				+ Fields.CREATION_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.ACCESS_TIME + " TIMESTAMP NOT NULL, "
				+ Fields.CTX + " TEXT, "
				+ Fields.JKT + " BYTEA, "
				+ Fields.FPT + " BYTEA, "
				+ Fields.MAX_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.AUTH_LIFE + " BIGINT DEFAULT -1, "
				+ Fields.MAX_IDLE + " BIGINT DEFAULT -1, "
				+ Fields.CLAIMS + " JSON, "
				+ Fields.RELYING_PARTIES + " TEXT[], "
				+ Fields.DATA + " JSON, "
				+ "CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + Fields.ID +
				(isMultiTenant ? ", " + Fields.TID: "") +
				"))";
		
		} else {
			// Any dialect other than these three fails table creation with a PersistenceException.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	/**
	 * Upgrades a table created by an older schema, given its current column names, by adding each
	 * of rps, ctx, jkt and fpt that is missing. The result is empty when all four are present; a
	 * missing column under an unsupported dialect throws instead.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		List<String> alterStatements = new LinkedList<>();

		// H2 and MySQL place the new column after claims, while PostgreSQL cannot position columns
		// and appends it at the end.
		if (! columnNames.contains(Fields.RELYING_PARTIES)) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " + Fields.RELYING_PARTIES + " VARCHAR(100) ARRAY AFTER " + Fields.CLAIMS);
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Fields.RELYING_PARTIES + " JSON AFTER " + Fields.CLAIMS);
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " + Fields.RELYING_PARTIES + " TEXT[]");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Column placement affects only the table layout; rows are always read by column name, so
		// the order does not change decoding.
		if (! columnNames.contains(Fields.CTX)) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " + Fields.CTX + " VARCHAR(10) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Fields.CTX + " VARCHAR(10) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " + Fields.CTX + " TEXT");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// The jkt type must match getCreateTableStatement for the same dialect, since toSQLRecord
		// writes text on H2 and bytes elsewhere.
		if (! columnNames.contains(Fields.JKT)) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " + Fields.JKT + " CHAR(43) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Fields.JKT + " BINARY(32) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " + Fields.JKT + " BYTEA");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		// Because ctx, jkt and fpt are each added AFTER access_ts in turn, an H2 or MySQL table
		// missing all three ends up ordered access_ts, fpt, jkt, ctx.
		if (! columnNames.contains(Fields.FPT)) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " + Fields.FPT + " CHAR(43) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Fields.FPT + " BINARY(32) AFTER " + Fields.ACCESS_TIME);
			} else if (SQLDialect.POSTGRES.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " + Fields.FPT + " BYTEA");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}
		
		return alterStatements;
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}


	/**
	 * Returns one condition selecting a single row. The ID is compared with the base64url string
	 * of the SID key, which is the same form toSQLRecord writes; the tenant ID is added only in
	 * multi-tenant mode.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final SessionKey key) {

		if (isMultiTenant) {
			return Collections.singleton(DSL.field(Fields.ID, String.class).equal(key.getSIDKey().toString())
				.and(DSL.field(Fields.TID, String.class).eq(key.getTenantID().getValue())));
		} else {
			return Collections.singleton(DSL.field(Fields.ID, String.class).equal(key.getSIDKey().toString()));
		}
	}


	/**
	 * The columns here and the values from getKeyValuesForExpiredEntryReaper must list the same
	 * keys in the same order, (id) or (id, tid).
	 */
	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {

		if (isMultiTenant) {
			return List.of(DSL.field(Fields.ID), DSL.field(Fields.TID));
		} else {
			return List.of(DSL.field(Fields.ID));
		}
	}


	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final SessionKey key) {

		if (isMultiTenant) {
			return List.of(key.getSIDKey().toString(), key.getTenantID().getValue());
		} else {
			return List.of(key.getSIDKey().toString());
		}
	}


	/**
	 * A row is expired when either limit is positive and has passed. Example: creation_ts 10:00
	 * with max_life 60 matches once now is 11:00 or later. With max_idle 15 and access_ts 10:50,
	 * the row matches from 11:05. The -1 default, or 0, disables that clause.
	 */
	@Override
	public Condition getExpiredCondition(final long now) {

		Condition hasMaxLife = DSL.field(Fields.MAX_LIFE, Long.class).greaterThan(DSL.inline(0L));
		// now is epoch milliseconds, while the stored limits are minutes added with
		// DatePart.MINUTE.
		Condition maxLifeExpired = DSL.timestampAdd(DSL.field(Fields.CREATION_TIME, Timestamp.class), DSL.field(Fields.MAX_LIFE, Long.class), DatePart.MINUTE).lessOrEqual(new Timestamp(now));

		Condition hasMaxIdle = DSL.field(Fields.MAX_IDLE, Long.class).greaterThan(DSL.inline(0L));
		Condition maxIdleExpired = DSL.timestampAdd(DSL.field(Fields.ACCESS_TIME, Timestamp.class), DSL.field(Fields.MAX_IDLE, Long.class), DatePart.MINUTE).lessOrEqual(new Timestamp(now));

		return DSL.or(
			DSL.and(hasMaxLife, maxLifeExpired),
			DSL.and(hasMaxIdle, maxIdleExpired)
		);
	}


	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<SessionKey, SubjectSession> infinispanEntry) {

		Map<Field<?>, Object> fields = new HashMap<>();
		
		Base64URL sidKey;
		TID tenantID = null;
		
		// Both branches read the same SID key; only the tenant ID depends on the mode, and it
		// stays null in single-tenant mode.
		if (isMultiTenant) {
			sidKey = infinispanEntry.getKey().getSIDKey();
			tenantID = infinispanEntry.getKey().getTenantID();
		} else {
			sidKey = infinispanEntry.getKey().getSIDKey();
		}
		
		fields.put(DSL.field(Fields.ID), sidKey.toString());
		
		if (isMultiTenant) {
			// Only reached in multi-tenant mode, where tenantID was set above.
			fields.put(DSL.field(Fields.TID), tenantID.getValue());
		}

		SubjectSession subjectSession = infinispanEntry.getValue();

		fields.put(DSL.field(Fields.SUB), subjectSession.getSubject().getValue());

		fields.put(
			DSL.field(Fields.AUTH_TIME),
			new Timestamp(subjectSession.getSubjectAuthentication().getTime().toEpochMilli())
		);

		fields.put(DSL.field(Fields.ACR), SQLFieldTransformer.toString(subjectSession.getSubjectAuthentication().getACR()));
		fields.put(DSL.field(Fields.AMR), fieldTransformer.toSQLCollection(subjectSession.getSubjectAuthentication().getAMRList()));

		fields.put(DSL.field(Fields.CREATION_TIME), SQLFieldTransformer.toTimestamp(subjectSession.getCreationTime()));
		// The access time comes from the cache entry through LastAccessTimeResolver, not from the
		// session object, so it tracks cache accesses.
		fields.put(DSL.field(Fields.ACCESS_TIME), SQLFieldTransformer.toTimestamp(LastAccessTimeResolver.resolveLastAccessTime(infinispanEntry)));

		// Token bindings
		if (! SessionContext.DEFAULT.equals(subjectSession.getContext())) {
			fields.put(DSL.field(Fields.CTX), subjectSession.getContext().value());
		} else {
			// An explicit null is written so that updating a session back to the default context
			// clears any context stored earlier.
			fields.put(DSL.field(Fields.CTX), null); // remove any existing binding
		}
		
		// jkt and fpt must use the same encoding as their column type: base64url text on H2,
		// decoded raw bytes for the BINARY(32) and BYTEA columns elsewhere.
		if (subjectSession.getJWKThumbprint() != null) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				fields.put(DSL.field(Fields.JKT), subjectSession.getJWKThumbprint().toString());
			} else {
				fields.put(DSL.field(Fields.JKT), subjectSession.getJWKThumbprint().decode());
			}
		}
		
		if (subjectSession.getUAFingerprint() != null) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				fields.put(DSL.field(Fields.FPT), subjectSession.getUAFingerprint().toString());
			} else {
				fields.put(DSL.field(Fields.FPT), subjectSession.getUAFingerprint().decode());
			}
		}
		
		// These are stored as given; toInfinispanEntry unboxes them into primitives, so the
		// columns must never hold null.
		fields.put(DSL.field(Fields.MAX_LIFE), subjectSession.getMaxLifetime());
		fields.put(DSL.field(Fields.AUTH_LIFE), subjectSession.getAuthLifetime());
		fields.put(DSL.field(Fields.MAX_IDLE), subjectSession.getMaxIdleTime());
		
		// On the PostgreSQL family the JSON string is wrapped as jOOQ JSON so it binds to the JSON
		// column type; jsonOrNull keeps a null string as SQL null.
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field(Fields.CLAIMS), JSON.jsonOrNull(SQLFieldTransformer.toSQLString(subjectSession.getClaims())));
		} else {
			fields.put(DSL.field(Fields.CLAIMS), SQLFieldTransformer.toSQLString(subjectSession.getClaims()));
		}

		fields.put(DSL.field(Fields.RELYING_PARTIES), fieldTransformer.toSQLCollection(subjectSession.getRelyingParties()));
		
		if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field(Fields.DATA), JSON.jsonOrNull(SQLFieldTransformer.toSQLString(subjectSession.getData())));
		} else {
			fields.put(DSL.field(Fields.DATA), SQLFieldTransformer.toSQLString(subjectSession.getData()));
		}

		// The declared key columns match resolveSelectionConditions, so an upsert addresses the
		// same row a lookup finds.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(List.of(DSL.field(Fields.ID), DSL.field(Fields.TID)), fields);
		} else {
			return new ImmutableSQLRecord(Fields.ID, fields);
		}
	}


	@Override
	public InfinispanEntry<SessionKey, SubjectSession> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		// Rebuilds the key in the form toSQLRecord wrote it; in single-tenant mode the tenant ID
		// is null.
		SessionKey key = new SessionKey(
			new Base64URL(sqlRecord.get(Fields.ID, String.class)),
			isMultiTenant ? new TID(sqlRecord.get(Fields.TID, String.class)) : null
		);

		Subject sub = new Subject(sqlRecord.get(Fields.SUB, String.class));

		Instant authTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.AUTH_TIME, Timestamp.class));

		ACR acr = null;
		// A null acr column yields a null ACR rather than an ACR with an empty value.
		if (sqlRecord.get(Fields.ACR) != null) {
			acr = new ACR(sqlRecord.get(Fields.ACR, String.class));
		}

		List<AMR> amrList = null;
		// The AMR list stays null when the column is null; otherwise null elements are skipped, so
		// an empty array gives an empty list.
		String[] amrArray = fieldTransformer.parseSQLStringCollection(Fields.AMR, sqlRecord);
		if (amrArray != null) {
			amrList = new LinkedList<>();
			for (String val: amrArray) {
					if (val != null) {
						amrList.add(new AMR(val));
					}
			}
		}

		Instant creationTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.CREATION_TIME, Timestamp.class));
		Instant lastAccessTime = SQLFieldTransformer.parseInstant(sqlRecord.get(Fields.ACCESS_TIME, Timestamp.class));
		
		// Token bindings
		SessionContext ctx = SessionContext.parse(sqlRecord.get(Fields.CTX, String.class));
		
		Base64URL jkt = null;
		
		// Reverses the jkt encoding from toSQLRecord: on H2 a blank string maps to null, elsewhere
		// the raw bytes are re-encoded as base64url.
		if (sqlRecord.get(Fields.JKT) != null) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				String jktString = sqlRecord.get(Fields.JKT, String.class);
				jkt = StringUtils.isNotBlank(jktString) ? new Base64URL(jktString) : null;
			} else {
				byte[] jktBytes = sqlRecord.get(Fields.JKT, byte[].class);
				jkt = jktBytes != null ? Base64URL.encode(jktBytes) : null;
			}
		}
		
		Base64URL fpt = null;
		
		// Same decoding as jkt, for the fingerprint column.
		if (sqlRecord.get(Fields.FPT) != null) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				String fptString = sqlRecord.get(Fields.FPT, String.class);
				fpt = StringUtils.isNotBlank(fptString) ? new Base64URL(fptString) : null;
			} else {
				byte[] fptBytes = sqlRecord.get(Fields.FPT, byte[].class);
				fpt = fptBytes != null ? Base64URL.encode(fptBytes) : null;
			}
		}
		
		// Unboxing throws a NullPointerException if any of these columns is null; the schema's -1
		// defaults keep them set.
		long maxLife = sqlRecord.get(Fields.MAX_LIFE, Long.class);
		long authLife = sqlRecord.get(Fields.AUTH_LIFE, Long.class);
		long maxIdle = sqlRecord.get(Fields.MAX_IDLE, Long.class);

		JSONObject claims = SQLFieldTransformer.parseJSONObject(sqlRecord.get(Fields.CLAIMS, String.class));

		JSONObject data = SQLFieldTransformer.parseJSONObject(sqlRecord.get(Fields.DATA, String.class));
		
		// Unlike the AMR list, the relying parties set is never null. It keeps the stored order,
		// skips null elements and collapses duplicates.
		Set<ClientID> relyingParties = new LinkedHashSet<>();
		
		String[] rpArray = fieldTransformer.parseSQLStringCollection(Fields.RELYING_PARTIES, sqlRecord);
		
		if (rpArray != null) {
			for (String val: rpArray) {
				if (val != null) {
					relyingParties.add(new ClientID(val));
				}
			}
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
			relyingParties,
			data);

		// The cache metadata is rebuilt from the stored minutes and timestamps, so expiry resumes
		// from the original creation and last-access times rather than restarting at load. A
		// negative lifespan or max idle, such as the -1 default, means no limit in Infinispan.
		InternalMetadata metadata = new InternalMetadataImpl(
			new EmbeddedMetadata.Builder().lifespan(maxLife, TimeUnit.MINUTES).maxIdle(maxIdle, TimeUnit.MINUTES).build(),
			creationTime.toEpochMilli(),
			lastAccessTime.toEpochMilli());

		return new InfinispanEntry<>(key, subjectSession, metadata);
	}
}

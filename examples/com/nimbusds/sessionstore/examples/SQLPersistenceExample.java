package com.nimbusds.sessionstore.examples;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.sessionstore.impl.persistence.sql.SubjectIndexTransformer;
import com.nimbusds.sessionstore.impl.persistence.sql.SubjectSessionTransformer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.Table;
import org.jooq.impl.DSL;

/**
 * Example: does with the SQL subject session and subject index transformers
 * what the SQL cache store does. Creates the tables, writes a session and
 * its subject index entry for each subject, reads the last ones back and
 * deletes the expired sessions.
 *
 * <p>Arguments: {@code <jdbc-url> <user> <password> <H2|POSTGRES|MYSQL>
 * [subject ...]}, a password of {@code -} for none.
 */
public class SQLPersistenceExample {


	/**
	 * Runs the example.
	 *
	 * @param args {@code <jdbc-url> <user> <password> <H2|POSTGRES|MYSQL>
	 *             [subject ...]}.
	 *
	 * @throws Exception On a database or parse error.
	 */
	public static void main(final String[] args)
		throws Exception {

		// The argument must be the exact enum constant name, e.g. POSTGRES. Any other spelling
		// throws IllegalArgumentException.
		SQLDialect dialect = SQLDialect.valueOf(args[3]);
		// With no subjects given, a single session for "alice" is written.
		List<String> subjects = args.length > 4 ? Arrays.asList(args).subList(4, args.length) : List.of("alice");

		// A password argument of - is passed as the empty string.
		try (Connection con = DriverManager.getConnection(args[0], args[1], "-".equals(args[2]) ? "" : args[2])) {

			DSLContext dsl = DSL.using(con, dialect);
			SubjectSessionTransformer sessions = init(new SubjectSessionTransformer(), dsl);
			SubjectIndexTransformer index = init(new SubjectIndexTransformer(), dsl);

			// The subject list is never empty, so both keys are set by the loop. The reads below
			// fetch only the last subject's entries.
			SessionKey sessionKey = null;
			SubjectKey subjectKey = null;

			for (String subject: subjects) {
				sessionKey = new SessionKey(SIDGenerator.generateSIDKey(), null);
				SubjectSession session = new SubjectSession.Builder(new Subject(subject))
					.maxLifetime(60)
					.authLifetime(60)
					.maxIdleTime(15)
					.build();
				write(dsl, sessions, new InfinispanEntry<>(sessionKey, session, metadata(session, Instant.now())));

				subjectKey = new SubjectKey(new Subject(subject), 1, null);
				write(dsl, index, new InfinispanEntry<>(subjectKey, sessionKey.getSIDKey(), null));
			}

			// read returns null when no row matches. Here the row was just written.
			InfinispanEntry<SessionKey, SubjectSession> sessionEntry = read(dsl, sessions, sessionKey);
			System.out.println("Session " + sessionEntry.getKey().getSIDKey() + ": " + sessionEntry.getValue().toJSONString()
				+ " last used " + Instant.ofEpochMilli(sessionEntry.getMetadata().lastUsed()));

			InfinispanEntry<SubjectKey, Base64URL> indexEntry = read(dsl, index, subjectKey);
			System.out.println("Subject index " + indexEntry.getKey().toJSONString() + ": " + indexEntry.getValue());

			// Only the session table is swept. Subject index rows are left in place.
			int deleted = dsl.deleteFrom(table(sessions)).where(sessions.getExpiredCondition(System.currentTimeMillis())).execute();
			System.out.println("Deleted expired sessions: " + deleted);
		}
	}


	/**
	 * Returns the Infinispan metadata of a stored session.
	 *
	 * @param session  The session.
	 * @param lastUsed The last use time.
	 *
	 * @return The metadata.
	 */
	public static InternalMetadata metadata(final SubjectSession session, final Instant lastUsed) {

		// Both limits are taken in minutes, e.g. a max life of 60 gives a 60 minute lifespan. The
		// created time is the session's creation time.
		return new InternalMetadataImpl(
			new EmbeddedMetadata.Builder()
				.lifespan(session.getMaxLifetime(), TimeUnit.MINUTES)
				.maxIdle(session.getMaxIdleTime(), TimeUnit.MINUTES)
				.build(),
			session.getCreationTime().toEpochMilli(),
			lastUsed.toEpochMilli());
	}


	/**
	 * Initialises a transformer and creates its table.
	 *
	 * @param transformer The transformer.
	 * @param dsl         The jOOQ context.
	 *
	 * @return The transformer.
	 */
	public static <T extends SQLRecordTransformer<?, ?>> T init(final T transformer, final DSLContext dsl) {

		// The transformer gets the context's dialect before its create statement is requested.
		transformer.init(dsl::dialect);
		dsl.execute(transformer.getCreateTableStatement());
		return transformer;
	}


	/**
	 * Returns the table of a transformer.
	 *
	 * @param transformer The transformer.
	 *
	 * @return The table.
	 */
	static Table<Record> table(final SQLRecordTransformer<?, ?> transformer) {

		// The name is given as a plain string, not as a quoted jOOQ name.
		return DSL.table(transformer.getTableName());
	}


	/**
	 * Writes an entry: updates its row, inserts one if none.
	 *
	 * @param dsl         The jOOQ context.
	 * @param transformer The transformer.
	 * @param entry       The entry.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> void write(final DSLContext dsl, final SQLRecordTransformer<K, V> transformer, final InfinispanEntry<K, V> entry) {

		SQLRecord sqlRecord = transformer.toSQLRecord(entry);
		Map<Field<?>, Object> fields = sqlRecord.getFields();
		// There is one equality per key column, joined with AND, so a composite key matches only
		// its own row.
		Condition keyCondition = DSL.and(sqlRecord.getKeyColumns().stream()
			.map(column -> ((Field<Object>) column).eq(fields.get(column)))
			.toList());

		// The update comes first and the insert runs only when no row matched. The two are
		// separate statements, not one atomic upsert.
		if (dsl.update(table(transformer)).set(fields).where(keyCondition).execute() == 0) {
			dsl.insertInto(table(transformer)).set(fields).execute();
		}
	}


	/**
	 * Reads an entry.
	 *
	 * @param dsl         The jOOQ context.
	 * @param transformer The transformer.
	 * @param key         The key.
	 *
	 * @return The entry, {@code null} if none.
	 */
	public static <K, V> InfinispanEntry<K, V> read(final DSLContext dsl, final SQLRecordTransformer<K, V> transformer, final K key) {

		// jOOQ's fetchOne throws if more than one row matches the key conditions.
		Record record = dsl.selectFrom(table(transformer)).where(transformer.resolveSelectionConditions(key)).fetchOne();
		return record != null ? transformer.toInfinispanEntry(new RetrievedSQLRecord(record)) : null;
	}
}

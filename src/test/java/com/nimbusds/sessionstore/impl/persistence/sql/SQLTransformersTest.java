package com.nimbusds.sessionstore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static com.nimbusds.sessionstore.examples.SQLPersistenceExample.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The SQL session and subject index transformers, on H2, PostgreSQL and
 * MySQL (MariaDB), written and read as the example does.
 */
public class SQLTransformersTest {


	enum Database {

		H2(SQLDialect.H2, "jdbc:h2:mem:sessions;DB_CLOSE_DELAY=-1", "sa"),
		POSTGRES(SQLDialect.POSTGRES, "jdbc:postgresql://127.0.0.1:5432/test", "postgres"),
		MYSQL(SQLDialect.MYSQL, "jdbc:mariadb://127.0.0.1:3306/test", "root");

		final SQLDialect dialect;
		final String url;
		final String user;

		Database(final SQLDialect dialect, final String url, final String user) {
			this.dialect = dialect;
			this.url = System.getProperty("test." + name().toLowerCase() + ".url", url);
			this.user = System.getProperty("test." + name().toLowerCase() + ".user", user);
		}
	}


	public static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);


	Connection connection;


	SubjectSessionTransformer sessions;


	SubjectIndexTransformer index;


	/**
	 * Connects, loads the tenants and creates new tables.
	 */
	DSLContext open(final Database db, final boolean multiTenant) throws Exception {
		Properties tenants = new Properties();
		tenants.setProperty("op.issuer", "https://op.example.com");
		if (multiTenant) {
			tenants.setProperty("tenants", "a,b");
			tenants.setProperty("a.op.issuer", "https://a.example.com");
			tenants.setProperty("b.op.issuer", "https://b.example.com");
		}
		TenantManager.load(tenants);

		connection = DriverManager.getConnection(db.url, db.user, System.getProperty("test." + db.name().toLowerCase() + ".password", ""));
		DSLContext dsl = DSL.using(connection, db.dialect);
		dsl.execute("DROP TABLE IF EXISTS " + SubjectSessionTransformer.TABLE_NAME);
		dsl.execute("DROP TABLE IF EXISTS " + SubjectIndexTransformer.TABLE_NAME);
		sessions = init(new SubjectSessionTransformer(), dsl);
		index = init(new SubjectIndexTransformer(), dsl);
		return dsl;
	}


	@AfterEach
	void close() throws Exception {
		connection.close();
	}


	public static SubjectSession fullSession() throws ParseException {
		return SubjectSession.parse("{\"sub\":\"alice\",\"auth_time\":" + NOW.minusSeconds(60).getEpochSecond()
			+ ",\"acr\":\"2\",\"amr\":[\"pwd\",\"otp\"],\"creation_time\":" + NOW.minusSeconds(120).getEpochSecond()
			+ ",\"ctx\":\"NIA\",\"jkt\":\"NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs\",\"fpt\":\"c2ltcGxlLXVhLWZpbmdlcnByaW50LW9mLTMyLWJ5dGU\","
			+ "\"max_life\":600,\"auth_life\":300,\"max_idle\":60,\"claims\":{\"email\":\"a@example.com\"},"
			+ "\"rps\":[\"rp1\",\"rp2\"],\"data\":{\"n\":1}}");
	}


	static SubjectSession session(final String subject, final Instant created, final long maxLife, final long maxIdle) throws ParseException {
		return SubjectSession.parse("{\"sub\":\"" + subject + "\",\"auth_time\":" + created.getEpochSecond()
			+ ",\"creation_time\":" + created.getEpochSecond() + ",\"max_life\":" + maxLife + ",\"max_idle\":" + maxIdle + "}");
	}


	void assertRoundTrip(final DSLContext dsl, final SessionKey key, final SubjectSession session, final Instant lastUsed) {
		write(dsl, sessions, new InfinispanEntry<>(key, session, metadata(session, lastUsed)));
		InfinispanEntry<SessionKey, SubjectSession> read = read(dsl, sessions, key);
		assertEquals(key, read.getKey());
		assertEquals(session.toJSONObject(), read.getValue().toJSONObject());
		assertEquals(session.getCreationTime().toEpochMilli(), read.getMetadata().created());
		assertEquals(lastUsed.toEpochMilli(), read.getMetadata().lastUsed());
		assertEquals(session.getMaxLifetime(), read.getMetadata().lifespan() / 60_000);
	}


	@ParameterizedTest
	@EnumSource(Database.class)
	void roundTrip(final Database db) throws Exception {
		DSLContext dsl = open(db, false);
		assertRoundTrip(dsl, new SessionKey(new Base64URL("c2Vzc2lvbi0x"), null), fullSession(), NOW.minusSeconds(30));
		assertRoundTrip(dsl, new SessionKey(new Base64URL("c2Vzc2lvbi0y"), null), session("bob", NOW, 60, 15), NOW);

		SubjectKey subjectKey = new SubjectKey(new Subject("alice"), 100, null);
		write(dsl, index, new InfinispanEntry<>(subjectKey, new Base64URL("c2Vzc2lvbi0x"), null));
		write(dsl, index, new InfinispanEntry<>(subjectKey, new Base64URL("c2Vzc2lvbi0y"), null));
		InfinispanEntry<SubjectKey, Base64URL> read = read(dsl, index, subjectKey);
		assertEquals(subjectKey, read.getKey());
		assertEquals(new Base64URL("c2Vzc2lvbi0y"), read.getValue());
		assertNull(read(dsl, index, new SubjectKey(new Subject("alice"), 1, null)));
	}


	@ParameterizedTest
	@EnumSource(Database.class)
	void transformTable(final Database db) throws Exception {
		DSLContext dsl = open(db, false);
		for (String column: List.of("rps", "ctx", "jkt", "fpt")) {
			dsl.execute("ALTER TABLE " + SubjectSessionTransformer.TABLE_NAME + " DROP COLUMN " + column);
		}

		List<String> statements = sessions.getTransformTableStatements(columns(dsl));
		assertEquals(4, statements.size());
		statements.forEach(dsl::execute);

		assertEquals(List.of(), sessions.getTransformTableStatements(columns(dsl)));
		assertRoundTrip(dsl, new SessionKey(new Base64URL("c2Vzc2lvbi0x"), null), fullSession(), NOW);
	}


	static List<String> columns(final DSLContext dsl) {
		return Stream.of(dsl.selectFrom(SubjectSessionTransformer.TABLE_NAME).limit(0).fetch().fields())
			.map(field -> field.getName().toLowerCase())
			.toList();
	}


	@ParameterizedTest
	@EnumSource(Database.class)
	void expiredCondition(final Database db) throws Exception {
		DSLContext dsl = open(db, false);
		Instant twoHoursAgo = NOW.minus(2, ChronoUnit.HOURS);
		write(dsl, sessions, new InfinispanEntry<>(new SessionKey(new Base64URL("bWF4LWxpZmU"), null), session("a", twoHoursAgo, 60, -1), metadata(session("a", twoHoursAgo, 60, -1), NOW)));
		write(dsl, sessions, new InfinispanEntry<>(new SessionKey(new Base64URL("bWF4LWlkbGU"), null), session("b", twoHoursAgo, 600, 15), metadata(session("b", twoHoursAgo, 600, 15), NOW.minus(20, ChronoUnit.MINUTES))));
		write(dsl, sessions, new InfinispanEntry<>(new SessionKey(new Base64URL("bGl2ZQ"), null), session("c", twoHoursAgo, 600, 30), metadata(session("c", twoHoursAgo, 600, 30), NOW)));
		write(dsl, sessions, new InfinispanEntry<>(new SessionKey(new Base64URL("aW5kZWZpbml0ZQ"), null), session("d", twoHoursAgo, -1, -1), metadata(session("d", twoHoursAgo, -1, -1), twoHoursAgo)));

		Set<String> expired = dsl.select(DSL.field(SubjectSessionTransformer.Fields.ID, String.class))
			.from(SubjectSessionTransformer.TABLE_NAME)
			.where(sessions.getExpiredCondition(System.currentTimeMillis()))
			.fetchSet(DSL.field(SubjectSessionTransformer.Fields.ID, String.class));
		assertEquals(Set.of("bWF4LWxpZmU", "bWF4LWlkbGU"), expired);
	}


	@ParameterizedTest
	@EnumSource(Database.class)
	void multiTenant(final Database db) throws Exception {
		DSLContext dsl = open(db, true);
		Base64URL sidKey = new Base64URL("c2Vzc2lvbi0x");
		for (String tid: List.of("a", "b")) {
			SubjectSession session = session("user-" + tid, NOW, 60, 15);
			write(dsl, sessions, new InfinispanEntry<>(new SessionKey(sidKey, new TID(tid)), session, metadata(session, NOW)));
			write(dsl, index, new InfinispanEntry<>(new SubjectKey(new Subject("user"), 1, new TID(tid)), new Base64URL("aWQt" + tid), null));
		}

		assertEquals("user-b", read(dsl, sessions, new SessionKey(sidKey, new TID("b"))).getValue().getSubject().getValue());
		assertEquals(new TID("a"), read(dsl, sessions, new SessionKey(sidKey, new TID("a"))).getKey().getTenantID());
		InfinispanEntry<SubjectKey, Base64URL> indexEntry = read(dsl, index, new SubjectKey(new Subject("user"), 1, new TID("a")));
		assertEquals(new TID("a"), indexEntry.getKey().getTenantID());
		assertEquals(new Base64URL("aWQta"), indexEntry.getValue());

		assertEquals(Set.of("a", "b"), dsl.select(DSL.field("tid", String.class)).from(SubjectSessionTransformer.TABLE_NAME).fetchSet(DSL.field("tid", String.class)));
	}
}

package com.nimbusds.sessionstore.examples;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.sessionstore.impl.persistence.dynamodb.SubjectIndexTransformer;
import com.nimbusds.sessionstore.impl.persistence.dynamodb.SubjectSessionTransformer;

import java.time.Instant;
import java.util.Map;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;

/**
 * Example: does with the DynamoDB subject session and subject index
 * transformers what the DynamoDB cache store does, without DynamoDB. Turns
 * a session and its subject index entry into items, prints them with their
 * primary keys, and turns them back.
 *
 * <p>Arguments: {@code <subject> [session JSON members ...]}, e.g.
 * {@code alice '"acr":"2"' '"rps":["rp1"]'}
 */
public class DynamoDBPersistenceExample {


	/**
	 * Runs the example.
	 *
	 * @param args {@code <subject> [session JSON members ...]}.
	 *
	 * @throws Exception On a parse error.
	 */
	public static void main(final String[] args)
		throws Exception {

		// The subject goes into the JSON as is, so it must not hold a quote or backslash. The max
		// life of 60 and max idle of 15 become the metadata's lifespan and max idle in minutes.
		StringBuilder json = new StringBuilder("{\"sub\":\"" + args[0] + "\",\"max_life\":60,\"max_idle\":15");
		for (int i = 1; i < args.length; i++) {
			// Each further argument must be one complete member, "name":value. Members are joined
			// with commas and the object is closed below.
			json.append(',').append(args[i]);
		}
		SubjectSession session = SubjectSession.parse(json.append('}').toString());
		SessionKey sessionKey = new SessionKey(SIDGenerator.generateSIDKey(), null);
		// The 1 becomes the second element of the index item key, e.g. ["subject",1].
		SubjectKey subjectKey = new SubjectKey(new Subject(args[0]), 1, null);

		SubjectSessionTransformer sessions = new SubjectSessionTransformer();
		// With the supplier returning true, toItem writes a ttl attribute. With false, no ttl is
		// written.
		sessions.init(() -> true);
		Map<String, AttributeValue> item = sessions.toItem(new InfinispanEntry<>(sessionKey, session, SQLPersistenceExample.metadata(session, Instant.now())));
		System.out.println("Table " + sessions.getTableName() + " key " + sessions.resolvePrimaryKey(sessionKey) + " item " + item);
		System.out.println("Session back: " + sessions.toInfinispanEntry(item).getValue().toJSONString());

		SubjectIndexTransformer index = new SubjectIndexTransformer();
		index.init(() -> true);
		// The index entry takes the session's metadata, so its ttl follows the session's max
		// lifetime.
		Map<String, AttributeValue> indexItem = index.toItem(new InfinispanEntry<>(subjectKey, sessionKey.getSIDKey(), SQLPersistenceExample.metadata(session, Instant.now())));
		System.out.println("Table " + index.getTableName() + " key " + index.resolvePrimaryKey(subjectKey) + " item " + indexItem);
		InfinispanEntry<SubjectKey, Base64URL> indexEntry = index.toInfinispanEntry(indexItem);
		System.out.println("Subject index back: " + indexEntry.getKey().toJSONString() + " " + indexEntry.getValue());
	}
}

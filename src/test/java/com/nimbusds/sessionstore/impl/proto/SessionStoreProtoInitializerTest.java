package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;

import java.util.List;
import java.util.ServiceLoader;

import org.infinispan.protostream.ProtobufUtil;
import org.infinispan.protostream.SerializationContext;
import org.infinispan.protostream.SerializationContextInitializer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The protostream schema and marshallers, registered as Infinispan finds
 * them.
 */
public class SessionStoreProtoInitializerTest {


	@Test
	void roundTrip() throws Exception {
		SerializationContextInitializer initializer = ServiceLoader.load(SerializationContextInitializer.class).stream()
			.map(ServiceLoader.Provider::get)
			.filter(i -> i instanceof SessionStoreProtoInitializerImpl)
			.findFirst().orElseThrow();
		SerializationContext ctx = ProtobufUtil.newSerializationContext();
		initializer.registerSchema(ctx);
		initializer.registerMarshallers(ctx);

		Base64URL sidKey = new Base64URL("c2lkLWtleQ");
		for (Object o: List.of(
			sidKey,
			new SessionKey(sidKey, null),
			new SessionKey(sidKey, new TID("t1")),
			new SubjectKey(new Subject("alice"), 2, null),
			new SubjectKey(new Subject("alice"), 100, new TID("t1")))) {
			assertEquals(o, ProtobufUtil.fromWrappedByteArray(ctx, ProtobufUtil.toWrappedByteArray(ctx, o)));
		}

		SubjectSession session = SubjectSession.parse("{\"sub\":\"alice\",\"auth_time\":1700000000,\"creation_time\":1700000000,"
			+ "\"jkt\":\"NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs\",\"fpt\":\"NzbLsXh8uDCcd-6MNwXF4W_7noWXFZAfHkxZsRGC9Xs\","
			+ "\"claims\":{\"email\":\"a@example.com\"},\"data\":{\"n\":1},\"rps\":[\"rp1\"]}");
		SubjectSession copy = (SubjectSession) ProtobufUtil.fromWrappedByteArray(ctx, ProtobufUtil.toWrappedByteArray(ctx, session));
		assertEquals(session.toJSONObject(), copy.toJSONObject());
	}
}

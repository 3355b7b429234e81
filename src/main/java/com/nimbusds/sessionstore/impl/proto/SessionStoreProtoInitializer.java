/*
 * Declares the schema built from the four adapters, stored as /protostream/session-store.proto
 * under package com.nimbusds.protostream.session_store, which is the prefix of every marshaller's
 * type name.
 */
package com.nimbusds.sessionstore.impl.proto;

import org.infinispan.protostream.GeneratedSchema;
import org.infinispan.protostream.annotations.AutoProtoSchemaBuilder;

@AutoProtoSchemaBuilder(
	includeClasses = {
		SessionKeyProtoAdapter.class,
		SubjectKeyProtoAdapter.class,
		Base64URLProtoAdapter.class,
		SubjectSessionProtoAdapter.class
	},
	schemaFileName = "session-store.proto",
	schemaFilePath = "/protostream",
	schemaPackageName = "com.nimbusds.protostream.session_store"
)
public interface SessionStoreProtoInitializer extends GeneratedSchema {
}

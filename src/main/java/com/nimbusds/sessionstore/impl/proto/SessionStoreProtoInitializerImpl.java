/*
 * Supplies the session-store schema and its four marshallers to a SerializationContext. The schema
 * text comes from the classpath resource /protostream/session-store.proto and is registered under
 * the name session-store.proto. Each marshaller binds one Java class to a message type named in
 * that schema.
 */
package com.nimbusds.sessionstore.impl.proto;

import java.io.Reader;

import org.infinispan.protostream.FileDescriptorSource;
import org.infinispan.protostream.ResourceUtils;
import org.infinispan.protostream.SerializationContext;

public class SessionStoreProtoInitializerImpl implements SessionStoreProtoInitializer {

	@Override
	public String getProtoFileName() {
		return "session-store.proto";
	}

	@Override
	public String getProtoFile() {
		// This path repeats schemaFilePath and schemaFileName from the interface, and
		// getProtoFileReader repeats it again, so the three must change together.
		return ResourceUtils.getResourceAsString(getClass(), "/protostream/session-store.proto");
	}

	@Override
	public Reader getProtoFileReader() {
		return ResourceUtils.getResourceAsReader(getClass(), "/protostream/session-store.proto");
	}

	@Override
	public void registerSchema(SerializationContext context) {
		// Registers the file under getProtoFileName, which puts its messages under the
		// session_store package names that the marshallers return from getTypeName.
		context.registerProtoFiles(FileDescriptorSource.fromString(getProtoFileName(), getProtoFile()));
	}

	@Override
	public void registerMarshallers(SerializationContext context) {
		// Register marshaller for com.nimbusds.sessionstore.impl.SubjectKey
		context.registerMarshaller(new SubjectKeyProtoAdapter$___Marshaller_769c6e6ba219ed05125604466cf3d5022550ad220d59681ccbd0a9090b46753e());
		// Register marshaller for com.nimbusds.sessionstore.SubjectSession
		context.registerMarshaller(new SubjectSessionProtoAdapter$___Marshaller_2a0dc34a54f3453153564b98a734f4c7587025d039956c4a479559453028fe0c());
		// Register marshaller for com.nimbusds.jose.util.Base64URL
		context.registerMarshaller(new Base64URLProtoAdapter$___Marshaller_c0df7c9e72afe315b584c090d9dd123cc4d62a5ad497452f1e0e63543ca11e93());
		// Register marshaller for com.nimbusds.sessionstore.impl.SessionKey
		context.registerMarshaller(new SessionKeyProtoAdapter$___Marshaller_df3393c3a65fc9d410e035c32e4e10512602b3f63ddbe502991b32fe6cb6420f());
	}
}

/*
 * Maps a Base64URL to its encoded string for field 1 and rebuilds it from that string, so the
 * value round-trips unchanged through the marshaller.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(Base64URL.class)
public class Base64URLProtoAdapter {

	@ProtoFactory
	public Base64URL create(final String value) {
		return new Base64URL(value);
	}

	@ProtoField(number = 1)
	public String getValue(final Base64URL base64URL) {
		return base64URL.toString();
	}
}

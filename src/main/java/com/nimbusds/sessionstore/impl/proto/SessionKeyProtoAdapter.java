/*
 * Gives the marshaller the JSON form of a SessionKey for field 1 and parses it back.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.impl.SessionKey;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(SessionKey.class)
public class SessionKeyProtoAdapter {

	@ProtoFactory
	public SessionKey create(final String value) {
		try {
			return SessionKey.parse(value);
		} catch (ParseException e) {
			// create declares no checked exceptions, so a ParseException is wrapped unchecked and
			// propagates out of the marshaller's read.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final SessionKey sessionKey) {
		return sessionKey.toJSONString();
	}
}

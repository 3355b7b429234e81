/*
 * Supplies a SubjectSession's JSON text as field 1 and rebuilds the session by parsing it, so
 * sessions round-trip through JSON.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.SubjectSession;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(SubjectSession.class)
public class SubjectSessionProtoAdapter {

	@ProtoFactory
	public SubjectSession create(final String value) {
		try {
			return SubjectSession.parse(value);
		} catch (ParseException e) {
			// create cannot throw the checked ParseException, so it is rethrown unchecked with the
			// original as cause.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final SubjectSession session) {
		return session.toJSONString();
	}
}

/*
 * Converts a SubjectKey to its JSON text for field 1 and parses it back, so toJSONString output
 * must stay accepted by parse.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.impl.SubjectKey;

import org.infinispan.protostream.annotations.ProtoAdapter;
import org.infinispan.protostream.annotations.ProtoFactory;
import org.infinispan.protostream.annotations.ProtoField;

@ProtoAdapter(SubjectKey.class)
public class SubjectKeyProtoAdapter {

	@ProtoFactory
	public SubjectKey create(final String value) {
		try {
			return SubjectKey.parse(value);
		} catch (ParseException e) {
			// Wrapped because create declares no checked exception, and the marshaller's read then
			// fails with this RuntimeException.
			throw new RuntimeException(e);
		}
	}

	@ProtoField(number = 1)
	public String getValue(final SubjectKey subjectKey) {
		return subjectKey.toJSONString();
	}
}

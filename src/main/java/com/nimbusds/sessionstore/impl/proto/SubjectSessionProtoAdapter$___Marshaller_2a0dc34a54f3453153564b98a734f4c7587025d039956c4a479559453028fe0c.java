/*
 * Serializes a SubjectSession as a protobuf message whose only field, string field 1, holds the
 * session's JSON text. The adapter field supplies that text on write and parses it on read. Read
 * stops at tag 0 (end of input) or an end-group tag, skips fields other than 1, and keeps the last
 * field 1 it sees.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class SubjectSessionProtoAdapter$___Marshaller_2a0dc34a54f3453153564b98a734f4c7587025d039956c4a479559453028fe0c extends GeneratedMarshallerBase implements ProtobufTagMarshaller<SubjectSession> {

  private final SubjectSessionProtoAdapter adapter = new SubjectSessionProtoAdapter();

  @Override
  public Class<SubjectSession> getJavaClass() {
    return SubjectSession.class;
  }

  @Override
  public String getTypeName() {
    return "com.nimbusds.protostream.session_store.SubjectSession";
  }

  @Override
  public SubjectSession read(ReadContext ctx) throws IOException {
    TagReader in = ctx.getReader();
    int tag;
    String value = null;
    boolean done = false;
    while (!done) {
      switch (tag = in.readTag()) {
        case 0:
          done = true;
          break;
        case 10: {
          // Tag 10 is field 1 with wire type 2 (length-delimited): 1 * 8 + 2.
          value = in.readString();
          break;
        }
        default: {
          if (!in.skipField(tag)) {
            done = true;  // an end group tag
         }
          break;
        }
      }
    }
    // A message without field 1 leaves value null, and a bad JSON string throws the adapter's
    // RuntimeException.
    SubjectSession result = adapter.create(value);
    return result;
  }

  @Override
  public void write(WriteContext ctx, SubjectSession obj) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue((SubjectSession) obj);
    if (value != null) {
      out.writeString(1, value);
    }
  }

}

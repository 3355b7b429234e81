/*
 * Turns a SessionKey into a protobuf message whose single string field, number 1, carries the
 * key's JSON text, and back. Write asks the adapter field for that text. Read loops over tags
 * until end of input or an end-group tag, keeps field 1 and skips other fields. It then passes the
 * result to the adapter's parse-based factory.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.impl.SessionKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class SessionKeyProtoAdapter$___Marshaller_df3393c3a65fc9d410e035c32e4e10512602b3f63ddbe502991b32fe6cb6420f extends GeneratedMarshallerBase implements ProtobufTagMarshaller<SessionKey> {

  private final SessionKeyProtoAdapter adapter = new SessionKeyProtoAdapter();

  @Override
  public Class<SessionKey> getJavaClass() {
    return SessionKey.class;
  }

  @Override
  public String getTypeName() {
    return "com.nimbusds.protostream.session_store.SessionKey";
  }

  @Override
  public SessionKey read(ReadContext ctx) throws IOException {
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
    // A parse failure surfaces here as a RuntimeException from the adapter, and a missing field 1
    // passes null.
    SessionKey result = adapter.create(value);
    return result;
  }

  @Override
  public void write(WriteContext ctx, SessionKey obj) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue((SessionKey) obj);
    if (value != null) {
      out.writeString(1, value);
    }
  }

}

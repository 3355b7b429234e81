/*
 * Turns a SubjectKey into a protobuf message that holds its JSON text in string field 1, and back.
 * Write sends the adapter's text only when it is non-null. Read scans tags until tag 0 or an
 * end-group tag and skips unknown fields, so messages with extra fields still decode. It then
 * rebuilds the key through the adapter's parser.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.sessionstore.impl.SubjectKey;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class SubjectKeyProtoAdapter$___Marshaller_769c6e6ba219ed05125604466cf3d5022550ad220d59681ccbd0a9090b46753e extends GeneratedMarshallerBase implements ProtobufTagMarshaller<SubjectKey> {

  private final SubjectKeyProtoAdapter adapter = new SubjectKeyProtoAdapter();

  @Override
  public Class<SubjectKey> getJavaClass() {
    return SubjectKey.class;
  }

  @Override
  public String getTypeName() {
    return "com.nimbusds.protostream.session_store.SubjectKey";
  }

  @Override
  public SubjectKey read(ReadContext ctx) throws IOException {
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
          // Tag 10 is field 1 shifted left 3 plus wire type 2, and the last occurrence wins.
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
    // Receives null when field 1 was absent.
    SubjectKey result = adapter.create(value);
    return result;
  }

  @Override
  public void write(WriteContext ctx, SubjectKey obj) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue((SubjectKey) obj);
    if (value != null) {
      out.writeString(1, value);
    }
  }

}

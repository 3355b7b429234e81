/*
 * Turns a Base64URL into a protobuf message with one string field, number 1, and back. Both
 * directions go through the adapter field: write takes the adapter's string, and read passes the
 * decoded string to the adapter's factory.
 */
package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;

import java.io.IOException;

import org.infinispan.protostream.GeneratedMarshallerBase;
import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;

public final class Base64URLProtoAdapter$___Marshaller_c0df7c9e72afe315b584c090d9dd123cc4d62a5ad497452f1e0e63543ca11e93 extends GeneratedMarshallerBase implements ProtobufTagMarshaller<Base64URL> {

  private final Base64URLProtoAdapter adapter = new Base64URLProtoAdapter();

  @Override
  public Class<Base64URL> getJavaClass() {
    return Base64URL.class;
  }

  @Override
  public String getTypeName() {
    return "com.nimbusds.protostream.session_store.Base64URL";
  }

  @Override
  public Base64URL read(ReadContext ctx) throws IOException {
    TagReader in = ctx.getReader();
    int tag;
    String value = null;
    boolean done = false;
    while (!done) {
      switch (tag = in.readTag()) {
        case 0:
          done = true;
          break;
        // 10 is the tag for field 1 with the length-delimited wire type: (1 << 3) | 2. A repeated
        // field 1 overwrites the earlier value, so the last one wins.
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
    // If field 1 never arrived, value is still null here and create receives null.
    Base64URL result = adapter.create(value);
    return result;
  }

  @Override
  public void write(WriteContext ctx, Base64URL obj) throws IOException {
    TagWriter out = ctx.getWriter();
    String value = adapter.getValue((Base64URL) obj);
    // A null string writes no field at all, which read then sees as null.
    if (value != null) {
      out.writeString(1, value);
    }
  }

}

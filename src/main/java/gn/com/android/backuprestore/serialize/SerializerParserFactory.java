/*
 * Maps a SerializerType code to a Jackson-based serializer or parser; AVRO and any unknown code
 * yield null, so callers must pass SerializerType.JACKSON to get a usable object.
 */
package gn.com.android.backuprestore.serialize;

import gn.com.android.backuprestore.serialize.jackson.ParserByJackson;
import gn.com.android.backuprestore.serialize.jackson.SerializerByJackson;

public class SerializerParserFactory {
    public static EntitySerializer newSerializer(int serializerParserFactor) {
        EntitySerializer serializer = null;
        switch (serializerParserFactor)
        {
            case SerializerType.JACKSON:
                serializer = new SerializerByJackson();
                break;
            // AVRO is recognised but builds nothing, leaving null.
            case SerializerType.AVRO:
                break;
        }
        return serializer;

    }

    public static EntityParser newParser(int serializerParserFactor) {
        EntityParser parser = null;
        switch (serializerParserFactor)
        {
            case SerializerType.JACKSON:
                parser = new ParserByJackson();
                break;
            case SerializerType.AVRO:
                break;
        }
        return parser;
    }
}

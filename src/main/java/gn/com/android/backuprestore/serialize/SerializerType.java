/*
 * Integer codes selecting the serialization format for SerializerParserFactory.
 */
package gn.com.android.backuprestore.serialize;

/**
 * 
 * @Description:序列化方式
 *
 */
public class SerializerType {

    public static final int JACKSON = 1; // JackSon序列化方式
    public static final int AVRO = 2; // avro序列化方式,目前不用
}

/*
 * Six distinct integer codes, 1 to 6, that name the steps of reading, serializing, deserializing
 * and writing module data.
 */
package gn.com.android.backuprestore.serialize.util;

public class OperationMode {

    public static final int READ_FROM_SYSTEM = 1;

    public static final int CREATE_ENTITY_LIST = 2;

    public static final int SERIALIZE_ENTITY = 3;

    public static final int WRITE_TO_SYSTEM = 4;

    public static final int DESERIALIZE_ENTITY = 5;
    
    public static final int UPDATE_DATE = 6;
}

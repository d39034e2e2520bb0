/*
 * Holds the raw byte fields of a backup file header, together with the constants that fix each
 * field's width. The header begins with seven fixed-width fields totalling 52 bytes. These are
 * followed by a 4-byte count per module, a 4-byte fragment count per module, and a 16-byte
 * start/end pair per fragment. GBKHeaderWriter fills these package-private arrays and writes them
 * out, while GBKHeaderReader reads a stream into them. The constructor stamps the serializer type,
 * version and time, and size() totals the whole layout.
 */
package gn.com.android.backuprestore.serialize.header;

import gn.com.android.backuprestore.serialize.SerializerType;
import gn.com.android.backuprestore.serialize.util.ByteUtil;
import gn.com.android.backuprestore.serialize.util.CommonUtil;

public class GBKHeaderParams {
    public static final int FILE_TYPE_LENGTH = 8;//文件类型标识 长度
    public static final int MD5_LENGTH = 16;//文件MD5校验码 长度
    public static final int SERIALIZER_TYPE_LENGTH = 4;//序列化方式 长度
    public static final int CUSTOM_HEADER_LENGTH = 4;//存储此字段后的其他字段的总长度，单位为byte数 长度
    public static final int VERSION_LENGTH = 4;//记录此文件的备份版本信息 长度
    public static final int TIME_STAMP_LENGTH = 8;//记录此文件的时间戳版本信息 长度
    public static final int MODULES_LENGTH = 8;//此处记录modules long位图 长度
    public static final int POSITION_LENGTH_PER_MODULE = 8 + 8;//起始位置占8个字节/1个long，结束位置占8个字节/1个long 长度
    public static final int COUNT_LENGTH_PER_MODULE = 4;//备份数量 长度
    public static final int FRAGMENTS_COUNT_LENGTH_PER_MODULE = 4;//备份模块片段数量 长度

    /**
     * The MD5 follows the 8-byte file type, so it occupies file indices 8 through 23 inclusive.
     */
    public static final int MD5_START_INDEX = FILE_TYPE_LENGTH; //md5起始位置在文件字节流中的序号
    public static final int MD5_END_INDEX = FILE_TYPE_LENGTH + MD5_LENGTH - 1;//md5中止位置在文件字节流中的序号

    /**
     * Magic bytes; GBKHeaderReader.checkFileType compares a file's first eight bytes against the
     * same values.
     */
    final byte[] fileType = new byte[]{'g', 'n', 'b', 'a', 'c', 'k', 'u', 'p'}; //注意，此处为二进制读写的硬编码，无法避免,非汉字的编码格式应该与GBK兼容
    /**
     * Left zero-filled here; nothing in this class computes it.
     */
    final byte[] md5 = new byte[MD5_LENGTH];
    final byte[] serializerType = new byte[SERIALIZER_TYPE_LENGTH];
    final byte[] customHeaderLength = new byte[CUSTOM_HEADER_LENGTH];
    final byte[] version = new byte[VERSION_LENGTH];
    final byte[] timeStamp = new byte[TIME_STAMP_LENGTH];
    final byte[] modules = new byte[MODULES_LENGTH];

    /**
     * Variable-length sections, null until a reader or writer sizes them from the module bitmap
     * and the fragment total.
     */
    byte[] counts;
    byte[] fragmentsCount;
    byte[] positions;

    /**
     * Zero doubles as "not yet computed"; see getModuleCount.
     */
    private int moduleCount = 0;//模块集合包含的模块数量
    private int moduleFragmentCounts = 0;//所有模块集合包含的模块片段数之和

    /**
     * Defaults every new header to Jackson serialization, format version V3 and the current time
     * in milliseconds, each converted to bytes by ByteUtil.
     */
    public GBKHeaderParams() {
        System.arraycopy(ByteUtil.intToByte(SerializerType.JACKSON), 0, serializerType, 0, serializerType.length);
        System.arraycopy(ByteUtil.intToByte(CommonUtil.VERSION_V3), 0, version, 0, version.length);
        System.arraycopy(ByteUtil.longToByte(System.currentTimeMillis()), 0, timeStamp, 0, timeStamp.length);
    }

    /**
     * 头部的总长度
     */
    public int size() {
        // Example: 3 modules with 5 fragments in all give 52 + 3*4 + 3*4 + 5*16 = 156 bytes. The
        // fragment total comes only from setModuleFragmentCounts, so it must be set before size()
        // accounts for the positions section.
        return fileType.length + md5.length + serializerType.length + customHeaderLength.length
                + version.length + timeStamp.length + modules.length + getModuleCount() *
                COUNT_LENGTH_PER_MODULE + getModuleCount() * FRAGMENTS_COUNT_LENGTH_PER_MODULE +
                getModuleFragmentCounts() * POSITION_LENGTH_PER_MODULE;
    }

    public int getModuleCount() {
        // Caches the number of modules in the bitmap on first use. A zero result is not cached and
        // is recomputed on the next call. Once a nonzero count is cached, later changes to modules
        // are not seen, so modules must be filled before that first call.
        if (moduleCount == 0) {
            long allTask;
            allTask = ByteUtil.byteToLong(modules);
            moduleCount = CommonUtil.getModuleCount(allTask);
        }
        return moduleCount;
    }

    public int getModuleFragmentCounts() {
        return moduleFragmentCounts;
    }

    public void setModuleFragmentCounts(int moduleFragmentCounts) {
        this.moduleFragmentCounts = moduleFragmentCounts;
    }
}

/*
 * Parses a backup file header from a stream and indexes it by module code. read consumes the fixed
 * fields and uses the version to set the static FileParseInfo.supportsFragments flag. It then
 * reads the per-module count and fragment-count sections and the start/end position pairs.
 * parseParams splits those bytes into per-module maps, after which resetModules drops four module
 * codes from every map. checkFile is a separate static check that reads a file's fixed fields and
 * verifies its magic bytes; shortfalls and bad values surface as the nested exception types.
 */
package gn.com.android.backuprestore.serialize.header;

import gn.com.android.backuprestore.serialize.strategy.FileParseInfo;
import gn.com.android.backuprestore.serialize.util.ByteUtil;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.ModuleName;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class GBKHeaderReader {

    /**
     * Null until read has run; afterwards it holds the module codes from the header bitmap, minus
     * those removed by resetModules.
     */
    private TreeSet<Long> modules;
    /**
     * Keyed by module code. Each list holds one offset per fragment in file order, with the same
     * index in startPosMap and endPosMap referring to the same fragment.
     */
    private HashMap<Long, List<Long>> startPosMap = new HashMap<>();
    private HashMap<Long, List<Long>> endPosMap = new HashMap<>();
    private HashMap<Long, Integer> counts = new HashMap<>();
    private HashMap<Long, Integer> fragmentCounts = new HashMap<>();
    /**
     * Reports V3 until read replaces it with the version stored in the file.
     */
    private int version = CommonUtil.VERSION_V3;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;

    }

    public TreeSet<Long> getModules() {
        return modules;
    }

    public List<Long> getStartPos(long module) {
        return startPosMap.get(module);
    }

    /**
     * Creates the module's list on first use, then appends; lists are never cleared here, so
     * entries keep accumulating across calls.
     */
    public void addStartPos(Long module, Long startPos) {
        if (startPosMap.get(module) == null) {
            startPosMap.put(module, new ArrayList<Long>());
        }
        startPosMap.get(module).add(startPos);
    }

    public List<Long> getEndPos(long module) {
        return endPosMap.get(module);
    }

    public void addEndPos(Long module, Long endPos) {
        if (endPosMap.get(module) == null) {
            endPosMap.put(module, new ArrayList<Long>());
        }
        endPosMap.get(module).add(endPos);
    }

    public int getCount(long module) {
        // Unboxes the map value, so asking for a module absent from counts throws
        // NullPointerException instead of returning 0.
        return counts.get(module);
    }

    public Integer getFragmentCounts(long module) {
        return fragmentCounts.get(module);
    }

    public Integer getPositionCount(long module) {
        // With fragments, the number of position pairs is the module's fragment count; without
        // them, each module has exactly one pair. The result depends on the static flag that read
        // sets from the version.
        return FileParseInfo.supportsFragments ? fragmentCounts.get(module) : Integer.valueOf(1);
    }

    /**
     * 解析备份文件头部的所有字段
     */
    public void read(InputStream is) throws Exception {
        GBKHeaderParams params = new GBKHeaderParams();
        int ret;
        // Each field gets a single read. Any return shorter than the field width, including -1 at
        // end of stream, makes checkReadLength throw GBKFileReadException.
        ret = is.read(params.fileType);
        checkReadLength(ret, GBKHeaderParams.FILE_TYPE_LENGTH);

        ret = is.read(params.md5);
        checkReadLength(ret, GBKHeaderParams.MD5_LENGTH);

        ret = is.read(params.serializerType);
        checkReadLength(ret, GBKHeaderParams.SERIALIZER_TYPE_LENGTH);

        ret = is.read(params.customHeaderLength);
        checkReadLength(ret, GBKHeaderParams.CUSTOM_HEADER_LENGTH);

        ret = is.read(params.version);
        // Version is applied before anything after it is parsed, because initPropertyByVersion
        // sets FileParseInfo.supportsFragments. That flag decides below whether a fragment-count
        // section exists and how many position pairs follow.
        setVersion(ByteUtil.bytesToInt(params.version));
        FileParseInfo.initPropertyByVersion(getVersion());
        checkReadLength(ret, GBKHeaderParams.VERSION_LENGTH);
        LogUtil.i(Tags.File_Access, "解析备份文件，此文件的版本为："+getVersion());
        ret = is.read(params.timeStamp);
        checkReadLength(ret, GBKHeaderParams.TIME_STAMP_LENGTH);

        ret = is.read(params.modules);
        checkReadLength(ret, GBKHeaderParams.MODULES_LENGTH);

        long modules = ByteUtil.byteToLong(params.modules);
        // Number of modules present in the bitmap; the counts section holds one 4-byte value for
        // each of them.
        int moduleCount = CommonUtil.getModuleCount(modules);

        params.counts = new byte[moduleCount * GBKHeaderParams.COUNT_LENGTH_PER_MODULE];
        ret = is.read(params.counts);
        checkReadLength(ret, moduleCount * GBKHeaderParams.COUNT_LENGTH_PER_MODULE);

        int totalFragmentCount = 0;
        if (FileParseInfo.supportsFragments) {
            params.fragmentsCount = new byte[moduleCount * GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE];
            ret = is.read(params.fragmentsCount);
            checkReadLength(ret, moduleCount * GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE);
            int i = 0;
            // Walks modules in the set's order, so the nth module takes the nth 4-byte fragment
            // count.
            for (long module : CommonUtil.longToModuleSet(ByteUtil.byteToLong(params.modules))) {
                byte[] fragmentCount = new byte[GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE];
                System.arraycopy(params.fragmentsCount, i * GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE,
                        fragmentCount, 0, GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE);
                int moduleFragmentCount = ByteUtil.bytesToInt(fragmentCount);
                // Rejects negative counts and any running total above Integer.MAX_VALUE / 16 =
                // 134217727, so positionCount * 16 below cannot overflow int. The long cast keeps
                // the addition itself from wrapping.
                if (moduleFragmentCount < 0 || (long) totalFragmentCount + moduleFragmentCount
                        > Integer.MAX_VALUE / GBKHeaderParams.POSITION_LENGTH_PER_MODULE) {
                    throw new GBKFileReadException("Fragment count is invalid!");
                }
                totalFragmentCount += moduleFragmentCount;
                LogUtil.i(Tags.File_Access, "模块"+module+"包含的片段数为："+moduleFragmentCount);
                i++;
            }
            LogUtil.i(Tags.File_Access, "此文件的包含的片段数为："+totalFragmentCount);
        }

        // Without fragment support each module has one start/end pair. Example: with fragments, 3
        // modules holding 2, 1 and 4 fragments give 7 pairs, which is 112 bytes.
        int positionCount = FileParseInfo.supportsFragments ? totalFragmentCount : moduleCount;
        // Unlike the fixed fields, this section is read via readBytes, which keeps reading until
        // the length is met or the stream ends.
        params.positions = readBytes(is, positionCount * GBKHeaderParams.POSITION_LENGTH_PER_MODULE);

        parseParams(params);
    }

    private static byte[] readBytes(InputStream is, int length) throws Exception {
        // Starts at no more than 8192 bytes and grows with the data, so a large declared length is
        // not allocated up front. The final size check throws if the stream ended early.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = is.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        checkReadLength(out.size(), length);
        return out.toByteArray();
    }

    public static void checkFile(File file) throws Exception {
        // Checks only the fixed-width fields up to the module bitmap, plus the magic bytes;
        // counts, positions and the MD5 value are not examined.
        InputStream is = new FileInputStream(file);
        IOException exception = null;
        try {
            int ret;
            GBKHeaderParams params = new GBKHeaderParams();
            ret = is.read(params.fileType);
            checkReadLength(ret, GBKHeaderParams.FILE_TYPE_LENGTH);
            checkFileType(params.fileType);

            ret = is.read(params.md5);
            checkReadLength(ret, GBKHeaderParams.MD5_LENGTH);

            ret = is.read(params.serializerType);
            checkReadLength(ret, GBKHeaderParams.SERIALIZER_TYPE_LENGTH);

            ret = is.read(params.customHeaderLength);
            checkReadLength(ret, GBKHeaderParams.CUSTOM_HEADER_LENGTH);

            ret = is.read(params.version);
            checkReadLength(ret, GBKHeaderParams.VERSION_LENGTH);

            ret = is.read(params.timeStamp);
            checkReadLength(ret, GBKHeaderParams.TIME_STAMP_LENGTH);

            ret = is.read(params.modules);
            checkReadLength(ret, GBKHeaderParams.MODULES_LENGTH);
        } catch (IOException e) {
            exception = e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    private static void checkReadLength(int read, int require) throws Exception {
        // A -1 end-of-stream result is also below any positive requirement, so it is reported the
        // same way as a short read.
        if (read < require) {
            throw new GBKFileReadException("Read bytes size is little than required!");
        }
    }

    private static void checkFileType(byte[] type) throws GBKFileInvalidateException {
        byte[] normalType = new byte[]{'g', 'n', 'b', 'a', 'c', 'k', 'u', 'p'};
        if (type == null) {
            throw new GBKFileInvalidateException("Can not read type in gbk file.");
        }
        if (type.length != normalType.length) {
            throw new GBKFileInvalidateException("GBK file type byte array length is wrong.");
        }
        for (int i = 0; i < normalType.length; ++i) {
            if (normalType[i] != type[i]) {
                throw new GBKFileInvalidateException("GBK file type is wrong.");
            }
        }
    }

    private void parseParams(GBKHeaderParams params) {
        // TreeSet iteration is ascending, and index steps through the counts and fragment-count
        // sections in that same order.
        modules = CommonUtil.longToModuleSet(ByteUtil.byteToLong(params.modules));
        long module;
        int index = 0;
        int positionIndex = 0;
        // Reused for every pair; each value is converted to long before the next copy overwrites
        // it.
        byte[] start = new byte[GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2];
        byte[] end = new byte[GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2];
        byte[] count = new byte[GBKHeaderParams.COUNT_LENGTH_PER_MODULE];
        byte[] fragmentCount = new byte[GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE];
        for (Iterator<Long> iterator = modules.iterator(); iterator.hasNext(); index++) {
            module = iterator.next();
            LogUtil.i(Tags.File_Access, "开始解析备份文件，模块" + module + "相关部分");
            System.arraycopy(params.counts, index * GBKHeaderParams.COUNT_LENGTH_PER_MODULE, count, 0, GBKHeaderParams.COUNT_LENGTH_PER_MODULE);
            counts.put(module, ByteUtil.bytesToInt(count));
            LogUtil.i(Tags.File_Access, "模块" + module + "的备份数量为：" + ByteUtil.bytesToInt(count));
            if (FileParseInfo.supportsFragments) {
                System.arraycopy(params.fragmentsCount, index * GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE, fragmentCount, 0, GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE);
                fragmentCounts.put(module, ByteUtil.bytesToInt(fragmentCount));
                LogUtil.i(Tags.File_Access, "模块" + module + "的片段数量为：" + ByteUtil.bytesToInt(fragmentCount));
            }
            // Unboxed to int; with fragments, this is the count stored just above for the same
            // module.
            int posCount = getPositionCount(module);
            // positionIndex is the running pair index across all modules. With modules holding 2
            // and 1 fragments, the first takes pairs 0 and 1 (bytes 0 to 31) and the second takes
            // pair 2 (bytes 32 to 47). Within a pair, the first 8 bytes are the start and the next
            // 8 are the end.
            for (int i = positionIndex; i < positionIndex + posCount; ++i) {
                System.arraycopy(params.positions, i * GBKHeaderParams.POSITION_LENGTH_PER_MODULE, start, 0, GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2);
                System.arraycopy(params.positions, i * GBKHeaderParams.POSITION_LENGTH_PER_MODULE + GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2, end, 0, GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2);
                addStartPos(module, ByteUtil.byteToLong(start));
                addEndPos(module, ByteUtil.byteToLong(end));
                LogUtil.i(Tags.File_Access, "模块" + module + "的某片段start位置为："+ByteUtil.byteToLong(start)+"，end位置为："+ByteUtil.byteToLong(end));
            }
            positionIndex += posCount;
        }
        // Removal comes only after all positions are consumed, so the remaining modules' pair
        // offsets still line up with the file.
        resetModules();
    }

    private void resetModules() {
        // Any of these four module codes found in the header is dropped from the set and from all
        // four maps. Afterwards the position getters return null for them and getCount throws.
        long[] oldModules = new long[]{ModuleName.MODULE_APK, ModuleName.MODULE_SETTINGS, ModuleName.MODULE_LAUNCHER, ModuleName.MODULE_ALARM};
        for (long module: oldModules) {
            if (modules.contains(module)) {
                modules.remove(module);
                startPosMap.remove(module);
                endPosMap.remove(module);
                counts.remove(module);
                fragmentCounts.remove(module);
            }
        }
    }

    /**
     * Thrown for short reads and for fragment counts that are negative or too large.
     */
    public static class GBKFileReadException extends Exception {
        public GBKFileReadException(String detailMessage) {
            super(detailMessage);
        }

        public GBKFileReadException() {
        }
    }

    /**
     * Thrown by checkFileType when the magic bytes are missing, of the wrong length, or different.
     */
    public static class GBKFileInvalidateException extends Exception {
        public GBKFileInvalidateException(String detailMessage) {
            super(detailMessage);
        }
    }
}

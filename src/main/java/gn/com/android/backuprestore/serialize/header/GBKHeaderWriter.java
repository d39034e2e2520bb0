/*
 * Builds a backup file header in a GBKHeaderParams and writes it to a stream through chained
 * calls. setCounts, setFragmentCounts and setDataLength fill the count, fragment-count and
 * position sections. write then emits every field in the same order GBKHeaderReader reads them.
 * The module bitmap is fixed from the key set of whichever setter runs first. setFragmentCounts
 * must precede setDataLength, since the positions section and the data offsets depend on the
 * fragment total, and all three must run before write.
 */
package gn.com.android.backuprestore.serialize.header;

import gn.com.android.backuprestore.serialize.util.ByteUtil;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class GBKHeaderWriter {

    private GBKHeaderParams params = new GBKHeaderParams();
    /**
     * Zero means not yet set; the first setter fills it and later setters keep it. Their maps
     * therefore need an entry for every module bit, or unboxing a missing value throws
     * NullPointerException.
     */
    private long modules = 0L;

    public GBKHeaderWriter setCounts(Map<Long, Integer> countMap) {
        if (modules == 0L) {
            modules = CommonUtil.modulesSetToLong(countMap.keySet());
            System.arraycopy(ByteUtil.longToByte(modules), 0, params.modules, 0, GBKHeaderParams.MODULES_LENGTH);
        }
        params.counts = new byte[GBKHeaderParams.COUNT_LENGTH_PER_MODULE * CommonUtil.getModuleCount(modules)];
        LogUtil.i(Tags.File_Access, "共为 params.counts 分配空间大小"+params.counts.length+"个字节");
        int position = 0;
        long temp = 1L;
        // i counts modules found, not bits tested, while temp walks the bits from the lowest up.
        // Example: modules = 0b1010 puts module 2's count in bytes 0 to 3 and module 8's in bytes
        // 4 to 7. The loop ends after bit 8 because i reaches 2.
        for (int i = 0; i < CommonUtil.getModuleCount(modules); temp <<= 1) {
            if ((modules & temp) != 0) {
                int count = countMap.get(modules & temp);
                System.arraycopy(ByteUtil.intToByte(count), 0, params.counts, position, GBKHeaderParams.COUNT_LENGTH_PER_MODULE);
                LogUtil.i(Tags.File_Access, "模块"+ (modules & temp) + "的待备份数量为"+count+",将其存储在数组params.counts 从"+position+"开始的接下来4位置内");
                position += GBKHeaderParams.COUNT_LENGTH_PER_MODULE;
                i++;
            }
        }
        return this;
    }

    public GBKHeaderWriter setFragmentCounts(Map<Long, Integer> fragmentsCountMap) {
        if (modules == 0L) {
            modules = CommonUtil.modulesSetToLong(fragmentsCountMap.keySet());
            System.arraycopy(ByteUtil.longToByte(modules), 0, params.modules, 0, GBKHeaderParams.MODULES_LENGTH);
        }
        params.fragmentsCount = new byte[GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE * CommonUtil.getModuleCount(modules)];
        LogUtil.i(Tags.File_Access, "共为 params.fragmentsCount 分配空间大小"+params.fragmentsCount.length+"个字节");
        int position = 0;
        long temp = 1L;
        int sum = 0;
        for (int i = 0; i < CommonUtil.getModuleCount(modules); temp <<= 1) {
            if ((modules & temp) != 0) {
                int count = fragmentsCountMap.get(modules & temp);
                System.arraycopy(ByteUtil.intToByte(count), 0, params.fragmentsCount, position, GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE);
                LogUtil.i(Tags.File_Access, "模块"+(modules & temp) + "的片段数量为"+count+",将其存储在数组params.fragmentsCount 从"+position+"开始的接下来4位置内");
                position += GBKHeaderParams.FRAGMENTS_COUNT_LENGTH_PER_MODULE;
                i++;
                // The sum becomes params' fragment total, which sizes the positions section and
                // feeds params.size().
                sum += count;
            }
        }
        params.setModuleFragmentCounts(sum);
        LogUtil.i(Tags.File_Access, "模块集合"+modules + "共包含片段"+sum+"个");
        return this;
    }

    public GBKHeaderWriter setDataLength(Map<Long, List<Integer>> lengthMap) {
        if (modules == 0L) {
            modules = CommonUtil.modulesSetToLong(lengthMap.keySet());
            System.arraycopy(ByteUtil.longToByte(modules), 0, params.modules, 0, GBKHeaderParams.MODULES_LENGTH);
        }
        // Sized from the fragment total set by setFragmentCounts. The lists in lengthMap together
        // must hold exactly that many lengths, since more would overrun this array.
        params.positions = new byte[GBKHeaderParams.POSITION_LENGTH_PER_MODULE * params.getModuleFragmentCounts()];
        LogUtil.i(Tags.File_Access, "共为 params.positions 分配空间大小"+params.positions.length+"个字节，共包含"+params.getModuleFragmentCounts()+"个片段");
        // Data begins right after the header, whose size already includes this positions section.
        long startPos = params.size();
        long endPos;
        int position = 0;
        long temp = 1L;
        for (int i = 0; i < CommonUtil.getModuleCount(modules); temp <<= 1) {
            if ((modules & temp) != 0) {
                List<Integer> lengthList = lengthMap.get(modules & temp);
                LogUtil.i(Tags.File_Access, "模块"+(modules & temp) + "共包含片段"+lengthList.size()+"个");
                for (Integer lenth : lengthList) {
                    // End is inclusive. Example: with a 156-byte header and lengths 100 then 50,
                    // the fragments span 156 to 255 and 256 to 305.
                    endPos = startPos + lenth - 1;
                    System.arraycopy(ByteUtil.longToByte(startPos), 0, params.positions, position * GBKHeaderParams.POSITION_LENGTH_PER_MODULE,
                            GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2);
                    System.arraycopy(ByteUtil.longToByte(endPos), 0, params.positions, position * GBKHeaderParams.POSITION_LENGTH_PER_MODULE +
                                    GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2,
                            GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2);
                    LogUtil.i(Tags.File_Access, "某片段将其start位置"+startPos+"存储在数组params.positions 从" + position * GBKHeaderParams.POSITION_LENGTH_PER_MODULE + "开始的接下来8位置内,其end位置"+endPos+"存储在数组params.positions 从" + (position * GBKHeaderParams.POSITION_LENGTH_PER_MODULE + GBKHeaderParams.POSITION_LENGTH_PER_MODULE / 2) + "开始的接下来8位置内");
                    position++;
                    startPos = endPos + 1;
                }
                i++;
            }
        }
        return this;
    }

    /**
     * Every section array must already be set, since a null one makes OutputStream.write throw
     * NullPointerException. md5 is written as params holds it; nothing in this class fills it.
     */
    public void write(OutputStream os) throws IOException {
        // Computed here, at write time, so it reflects the final section sizes.
        setCustomHeaderLength();
        os.write(params.fileType);
        os.write(params.md5);
        os.write(params.serializerType);
        os.write(params.customHeaderLength);
        os.write(params.version);
        os.write(params.timeStamp);
        os.write(params.modules);
        os.write(params.counts);
        os.write(params.fragmentsCount);
        os.write(params.positions);
    }

    public GBKHeaderWriter setSerializerType(int type) {
        System.arraycopy(ByteUtil.intToByte(type), 0, params.serializerType, 0, GBKHeaderParams.SERIALIZER_TYPE_LENGTH);
        return this;
    }

    public GBKHeaderWriter setVersion() {
        // Overwrites the V3 set by the GBKHeaderParams constructor with VERSION_V1.
        System.arraycopy(ByteUtil.intToByte(CommonUtil.VERSION_V1), 0, params.version, 0, GBKHeaderParams.VERSION_LENGTH);
        return this;
    }

    /**
     * 设置customHeaderLength，即其后各字段的长度之和
     */
    private void setCustomHeaderLength() {
        // Sum of the fields written after this one; with 3 modules and 5 fragments, 4 + 8 + 8 + 12
        // + 12 + 80 = 124.
        int customHeaderLength = params.version.length + params.timeStamp.length + params.modules.length + params.counts.length + params.fragmentsCount.length + params.positions.length;
        // Only the first four bytes of ByteUtil.longToByte's result are copied into the 4-byte
        // field.
        System.arraycopy(ByteUtil.longToByte(customHeaderLength), 0, params.customHeaderLength, 0, GBKHeaderParams.CUSTOM_HEADER_LENGTH);
        LogUtil.i(Tags.File_Access,
                "计算customHeaderLength的长度为"+customHeaderLength + " 其中 params.version.length:"+params.version.length + " params.timeStamp.length:" + params.timeStamp.length
                        +" params.modules.length:"+params.modules.length+" params.counts.length:"+params.counts.length+
                        " params.fragmentsCount.length:"+params.fragmentsCount.length+" params.positions.length:"+params.positions.length);
    }
}

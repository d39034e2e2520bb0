/*
 * Default strategy that writes every entity into a single JSON array. The array is then
 * compressed, Base64-encoded and DES-encrypted, and the call returns a one-element list.
 * ParserByJackson undoes these layers in reverse for V2 and V3 data.
 */
package gn.com.android.backuprestore.serialize.strategy;

import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.util.Base64;
import gn.com.android.backuprestore.serialize.util.Base64Android;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.DES;
import gn.com.android.backuprestore.serialize.util.OperationMode;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Common implements Serialize {

    @Override
    public List<byte[]> serialize(List<Entity> list, Feedback feedback) throws IOException, JsonGenerationException, JsonMappingException {
        StringBuffer sbBuffer = new StringBuffer();
        ObjectMapper mapper = CommonUtil.getMapperInstance(false);
        sbBuffer.append("[");
        long module = list.get(0).getModuleCode();
        int size = list.size();
        // beat spaces progress reports about a tenth apart. For 25 entities, beat is 2 and reports
        // go out at i = 0, 2, …, 24. With 10 or fewer entities, beat stays 1 and every entity is
        // reported.
        int beat = 1;
        if (size > 10) {
            beat = size / 10; //每完成十分之一，返回一次进度 
        }
        for (int i = 0; i < size; i++) {
            sbBuffer.append(mapper.writeValueAsString(list.get(i)));
            // The array is assembled by hand, one serialized entity at a time, with commas only
            // between elements so the text stays a valid JSON array.
            if (i != list.size() - 1) {
                sbBuffer.append(",");
            }
            // The second condition ensures the last entity is reported even when its index is not
            // a multiple of beat.
            if (i % beat == 0 || i >= size - 1) {
                feedback.updatePosition(module, OperationMode.SERIALIZE_ENTITY, i + 1, size);
            }
        }
        // This completion report is always sent, even though it repeats the last in-loop report.
        feedback.updatePosition(module, OperationMode.SERIALIZE_ENTITY, size, size);
        sbBuffer.append("]");
        byte[] fileData = sbBuffer.toString().getBytes();
        LogUtil.i(Tags.File_Access, "1-从字符串生成字节数组后大小 " + fileData.length);
        fileData = CommonUtil.compressToByte(fileData);
        LogUtil.i(Tags.File_Access, "2-经Gzip处理后，字节数组大小 " + fileData.length);
        // A null result at any layer makes the whole call return null instead of a list.
        if (fileData == null)
            return null;
        fileData = Base64Android.encode(fileData, 0);
        LogUtil.i(Tags.File_Access, "3-经Base64处理后，字节数组大小 " + fileData.length);
        if (fileData == null)
            return null;
        fileData = DES.encrypt(new String(fileData), Base64.encode("DES_KEY_PLACEHOLDER"));
        LogUtil.i(Tags.File_Access, "4-经Des处理后，字节数组大小 " + fileData.length);
        if (fileData == null)
            return null;
        List<byte[]> bytesList = new ArrayList<byte[]>();
        bytesList.add(fileData);
        return bytesList;
    }

}

/*
 * Contact strategy that splits contacts with portraits into groups of at most
 * FileParseInfo.PortraitFragmentCount. All other contacts go into one group placed last. Each
 * group is encoded the same way Common does it, and the call returns one byte array per group.
 * Progress counts across all groups against the total number of contacts.
 */
package gn.com.android.backuprestore.serialize.strategy;

import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.contact.Contact;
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

public class Contacts implements Serialize {

    @Override
    public List<byte[]> serialize(List<Entity> list, Feedback feedback) throws IOException, JsonGenerationException, JsonMappingException {
        int maxSize = list.size();
        long module = list.get(0).getModuleCode();
        // Portrait groups are added in the order they open, and the group of contacts without
        // portraits is appended after them.
        List<List<? extends Entity>> bigPortraitList = new ArrayList<List<? extends Entity>>();
        List<Entity> commmonList = new ArrayList<Entity>();
        List<Entity> currentPortraitList = null;
        for (int i = 0; i < list.size(); i++) {
            Contact entity = (Contact) list.get(i);
            if (entity.containsPortrait()) {
                if (currentPortraitList == null) {
                    currentPortraitList = new ArrayList<Entity>();
                    bigPortraitList.add(currentPortraitList);
                }
                currentPortraitList.add(entity);
                // A full group is released so the next portrait contact opens a new one. With a
                // count of 3, seven portrait contacts give groups of 3, 3 and 1.
                if (currentPortraitList.size() >= FileParseInfo.PortraitFragmentCount) {
                    currentPortraitList = null;
                }
            } else {
                commmonList.add(entity);
            }
        }
        // The group without portraits is added only when non-empty, so an all-portrait list yields
        // only portrait groups.
        if (commmonList.size() > 0) {
            bigPortraitList.add(commmonList);
        }

        List<byte[]> bytesList = new ArrayList<byte[]>();
        int current = 0;
        for (List<? extends Entity> list1 : bigPortraitList) {
            int size = list1.size();
            StringBuffer sbBuffer = new StringBuffer();
            ObjectMapper mapper = CommonUtil.getMapperInstance(false);
            sbBuffer.append("[");
            int beat = 1;
            if (size > 10) {
                beat = size / 10; //每完成十分之一，返回一次进度 
            }
            for (int i = 0; i < size; i++) {
                // current accumulates over all groups, so reports rise toward maxSize instead of
                // restarting for each group.
                current++;
                sbBuffer.append(mapper.writeValueAsString(list1.get(i)));
                if (i != list1.size() - 1) {
                    sbBuffer.append(",");
                }
                // beat is computed per group, so a small group reports every entity even inside a
                // large list.
                if (i % beat == 0 || i >= size - 1) {
                    feedback.updatePosition(module, OperationMode.SERIALIZE_ENTITY, current, maxSize);
                }
                list1.get(i).dump();
            }
            sbBuffer.append("]");
            byte[] fileData = sbBuffer.toString().getBytes();
            LogUtil.i(Tags.File_Access, "1-从字符串生成字节数组后大小 " + fileData.length);
            fileData = CommonUtil.compressToByte(fileData);
            LogUtil.i(Tags.File_Access, "2-经Gzip处理后，字节数组大小 " + fileData.length);
            if (fileData == null)
                return null;
            fileData = Base64Android.encode(fileData, 0);
            if (fileData == null)
                return null;
            LogUtil.i(Tags.File_Access, "3-经Base64处理后，字节数组大小 " + fileData.length);
            fileData = DES.encrypt(new String(fileData), Base64.encode("DES_KEY_PLACEHOLDER"));
            LogUtil.i(Tags.File_Access, "4-经Des处理后，字节数组大小 " + fileData.length);
            // A group whose encryption returns null is left out of the result, while a null at the
            // earlier layers makes the whole call return null.
            if (fileData != null) {
                bytesList.add(fileData);
            }
        }
        feedback.updatePosition(module, OperationMode.SERIALIZE_ENTITY, maxSize, maxSize);
        return bytesList;
    }

}

/*
 * Global static switches describing the backup file format: whether contact portraits are stored
 * in fragments, and how many portraits fit in one fragment.
 */
package gn.com.android.backuprestore.serialize.strategy;

import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

public class FileParseInfo {
    //当版本号为3的时候，通讯录头像支持分段存储
    public static boolean supportsFragments = false;
    //最多那多少头像合并为一段进行存储
    public static int PortraitFragmentCount = 3;
    
    /**
     * Only V3 enables fragments, and every other version clears the flag, so each call fully
     * overwrites the previous setting.
     */
    public static void initPropertyByVersion(int VERSION){
        if (VERSION == CommonUtil.VERSION_V3) {
            supportsFragments = true;
        }else{
            supportsFragments = false;
        }
        LogUtil.i(Tags.File_Access, "文件版本"+VERSION+"支持特性设置完毕：supportsFragments="+supportsFragments);
    }
}

/*
 * Assembles a backup file from serialized entity lists. serialize is called once per module and
 * records, under the module code, the entry count, the byte fragments the serializer returns and
 * their count; commit then runs prepareData, which encodes the header from those maps into
 * byteOutput and feeds the header tail and every fragment to MD5Util, and saveFile writes them in
 * that same order before patching the digest into the header. The TreeSet keeps modules in
 * ascending code order for both header and data. StopFlag checks between stages abort with
 * StopException.
 */
package gn.com.android.backuprestore.serialize;

import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.header.GBKHeaderParams;
import gn.com.android.backuprestore.serialize.header.GBKHeaderWriter;
import gn.com.android.backuprestore.serialize.util.ByteUtil;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.serialize.util.MD5Util;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * @Description:序列化管理类
 */
public class SerializerManager {
    public Feedback mFeedback;
    private String savePath = "";
    private EntitySerializer mEntitySerializer = null;
    /* 各个模块条目数 */
    private HashMap<Long, Integer> moduleCountMap = new HashMap<Long, Integer>(5);
    /* 序列化实体类得到的各模块byte数组 */
    private HashMap<Long, List<byte[]>> moduleBytesMap = new HashMap<Long, List<byte[]>>(5);
    /* 备份的模块 */
    private Set<Long> modules = new TreeSet<Long>();
    /* 文件头 */
    private GBKHeaderWriter headerWriter = new GBKHeaderWriter();
    private ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    /**
     * Placeholder until prepareData replaces it with the computed digest; saveFile writes whatever
     * it holds, so prepareData must run first, as commit ensures.
     */
    private byte[] md5 = new byte[GBKHeaderParams.MD5_LENGTH];
    /* 各个模块数据分片个数 */
    private HashMap<Long, Integer> moduleFragmentsCountMap = new HashMap<Long, Integer>(5);

    /**
     * 构造方法
     *
     * @param path            保存路径
     * @param serializerType  序列化方式
     * @param feedback        进度监听实现
     */
    public SerializerManager(String path, int serializerType, Feedback feedback) {
        this.savePath = path;
        // As on the parser side, only SerializerType.JACKSON gives a non-null serializer, which
        // addSerializerFeedback needs on the next line.
        mEntitySerializer = SerializerParserFactory.newSerializer(serializerType);
        this.addSerializerFeedback(feedback);
    }


    /**
     * 给本类添加增听者
     *
     * @param feedback 进度监听
     */
    public void addSerializerFeedback(Feedback feedback) {
        this.mFeedback = feedback;
        mEntitySerializer.addOnSerializerListener(feedback);
    }

    /**
     * 准备数据
     */
    public List<byte[]> prepareData() throws StopFlag.StopException {
        List<byte[]> allBytes = new ArrayList<byte[]>();
        LogUtil.i(Tags.File_Access, "生成备份文件准备阶段开始");
        StopFlag.checkStop();
        /* 计算出每个片段的长度 */
        List<Integer> lengthList;
        HashMap<Long, List<Integer>> lengthMap = new HashMap<Long, List<Integer>>(5);
        List<byte[]> list;
        // Every module in modules also has an entry in moduleBytesMap, because serialize adds both
        // and removeModules drops both.
        for (long module : this.modules) {
            lengthList = new ArrayList<Integer>();
            list = this.moduleBytesMap.get(module);
            // Lengths follow fragment order, so a module with fragments of 120 and 80 bytes maps
            // to [120, 80].
            for (byte[] bytes : list) {
                lengthList.add(bytes.length);
            }
            lengthMap.put(module, lengthList);
        }
        StopFlag.checkStop();
        LogUtil.i(Tags.File_Access, "构造分段与分段长度信息Map结束,map="
                + lengthMap);
        try {
            // An IOException here is only printed; the method then carries on with whatever
            // byteOutput holds.
            this.headerWriter.setCounts(moduleCountMap).setFragmentCounts(moduleFragmentsCountMap)
                    .setDataLength(lengthMap).write(byteOutput);
        } catch (IOException e) {
            e.printStackTrace();
        }

        StopFlag.checkStop();
		/* 写入文件头 */
        byte[] headBytes = byteOutput.toByteArray();
        // The first 24 header bytes stay out of the digest; per the note in saveFile the digest
        // fills 16 bytes from offset 8, ending at 24, so the hash never covers its own slot.
        byte[] subBytes = ByteUtil.getSubByteArray(headBytes, 24, headBytes.length);
        allBytes.add(headBytes);
        MD5Util.prepareMd5(subBytes);
		/* 写入模块Bytes数据内容 */
        List<byte[]> bytesList;
        // MD5Util is fed in exactly the order the bytes are later written, so the digest matches
        // the file content after offset 24.
        for (long module : this.modules) {
            LogUtil.i(Tags.File_Access, "模块" + module + "开始写数据部分");
            bytesList = this.moduleBytesMap.get(module);
            for (byte[] bytes : bytesList) {
                MD5Util.prepareMd5(bytes);
                allBytes.add(bytes);
                LogUtil.i(Tags.File_Access, "将大小为"
                        + bytes.length + "片段数据写入文件");
            }
        }

        StopFlag.checkStop();
		/* Md5计算 */
        md5 = MD5Util.getMd5();
        CommonUtil.printBytes("md5", md5);
        LogUtil.i(Tags.File_Access, "写完数据后计算Md5值为"
                + md5);
        return allBytes;
    }

    /**
     * 移除备份的相关数据
     *
     * @param module 模块
     */
    public void removeModules(long module) {
        modules.remove(module);
        moduleCountMap.remove(module);
        moduleBytesMap.remove(module);
    }


    /**
     * 读取所有序列化的实体类列表，生成一个备份文件
     */
    public boolean commit() throws StopFlag.StopException, IOException {
        StopFlag.checkStop();
        // prepareData has to come before saveFile, since it builds the header bytes and sets the
        // md5 that saveFile writes.
        List<byte[]> allList = this.prepareData();
        StopFlag.checkStop();
        this.saveFile(allList);
        StopFlag.checkStop();
        try {
            byteOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * 序列化实体类列表，并将各个片段放到列表中
     *
     * @param entityList 实体类列表
     */
    public boolean serialize(EntityList entityList) throws Exception {
        StopFlag.checkStop(); // 如果停止标志位true抛StopException
        // Serializing the same module code twice overwrites its map entries, and the TreeSet keeps
        // the code once.
        moduleCountMap.put(entityList.getModuleCode(), entityList.getList()
                .size());
        modules.add(entityList.getModuleCode());

        List<byte[]> listEachMoudle = mEntitySerializer.serialize(entityList.getList());
        this.moduleBytesMap.put(entityList.getModuleCode(), listEachMoudle);
        this.moduleFragmentsCountMap
                .put(entityList.getModuleCode(), listEachMoudle.size());

        StopFlag.checkStop(); // 如果停止标志位true抛StopException
        return true;
    }

    /**
     * 将信息写入文件
     *
     * @param allBytes 所有要写如的byte数组
     * @return 操作成功返回true
     */
    private boolean saveFile(List<byte[]> allBytes) throws IOException {
        boolean result = false;
        String folderPath = savePath;
        // The trailing separator puts the file inside the folder and keeps split's last element
        // the folder name, because split drops trailing empty strings.
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        String[] pathArr = folderPath.split(File.separator);
        // The file is named after the folder: savePath /sdcard/backup/home gives
        // /sdcard/backup/home/home.gbk.
        String newFilePath = folderPath + pathArr[pathArr.length - 1] + ".gbk";
        if (allBytes != null) {
            File newFile = new File(newFilePath);
            // A failed mkdirs is not reported here; createNewFile below then throws instead.
            if (!newFile.getParentFile().exists()) {
                if (!newFile.getParentFile().mkdirs()) {
                }
            }
            if (!newFile.exists()) {
                if (!newFile.createNewFile()) {
                    throw new IOException("Create File failed!");
                }
            }
            if (newFile.exists()) {
                // FileOutputStream truncates an existing file, so a rerun replaces the old backup
                // rather than appending to it.
                FileOutputStream fos = new FileOutputStream(newFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    for (byte[] each : allBytes) {
                        bos.write(each);
                    }
                    bos.flush();
                } finally {
                    bos.close();
                }
                // The header was encoded before the digest existed, so the MD5 is patched in place
                // once the data is on disk.
                RandomAccessFile randomFile =
                        new RandomAccessFile(newFile, "rw");
                try {
				/* md5从偏移8处开始存放，共16个字节 */
                    randomFile.seek(GBKHeaderParams.MD5_START_INDEX);
                    randomFile.write(md5);
                } finally {
                    randomFile.close();
                }
                LogUtil.i(Tags.File_Access, "将Md5值写入位置8");
                result = true;
            }
        }
        return result;
    }
}

/*
 * Restores entity lists from a backup file whose header records, per module, the start and end
 * byte offsets of each serialized fragment. The constructor takes a parser from
 * SerializerParserFactory and gives it the progress listener; parseHeader fills the
 * GBKHeaderReader, and readModuleData reopens the file, reads one module's fragments in order and
 * merges what the parser returns into one EntityList. StopFlag is checked between stages so a
 * pending stop aborts with StopException; the IgnoreStop variants suspend a stop that was already
 * pending and set it again afterwards.
 */
package gn.com.android.backuprestore.serialize;

import android.util.Log;

import gn.com.android.backuprestore.serialize.entity.Entity;
import gn.com.android.backuprestore.serialize.entity.EntityList;
import gn.com.android.backuprestore.serialize.entity.EntityListFactory;
import gn.com.android.backuprestore.serialize.header.GBKHeaderReader;
import gn.com.android.backuprestore.serialize.util.CommonUtil;
import gn.com.android.backuprestore.util.LogUtil;
import gn.com.android.backuprestore.util.Tags;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

/**
 * @Description:反序列化管理类
 */
public class ParserManager {
    private String path = "";
    /**
     * 解析玩法之后要通知观察者
     */
    private EntityParser entityParser;
    /**
     * 文件头数据读取类
     */
    private GBKHeaderReader headerReader;
    /**
     * 解析进度监听
     */
    private Feedback feedback;

    /**
     * 构造方法
     *
     * @param path                   备份文件路径
     * @param serializerParserFactor 序列化方式
     * @param feedback               解析进度监听实现
     */
    public ParserManager(String path, int serializerParserFactor, Feedback feedback) {
        this.setPath(path);
        // serializerParserFactor has to be SerializerType.JACKSON: for any other value the factory
        // returns null, and addParserFeedback two lines down calls a method on that parser.
        this.entityParser = SerializerParserFactory.newParser(serializerParserFactor);
        this.headerReader = new GBKHeaderReader();
        this.addParserFeedback(feedback);
    }

    /**
     * 给管理器设置备份文件路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 给管理器添加监听者
     *
     * @param feedback 需要添加的监听者
     */
    public void addParserFeedback(Feedback feedback) {
        this.feedback = feedback;
        this.entityParser.addOnParserListener(this.feedback);
    }

    /**
     * 返回头数据读取类对象
     */
    public GBKHeaderReader getHeader() {
        return this.headerReader;
    }

    /**
     * 解析文件头数据
     */
    public void parseHeader() throws Exception {
        // A pending stop is consumed by the first checkStop that sees it, which throws
        // StopException here before the file is opened.
        StopFlag.checkStop();
        File file = new File(this.path);
        InputStream is = new FileInputStream(file);
        try {
            this.headerReader.read(is);
        } finally {
            is.close();
        }
        // The version goes into a static field, so it reflects whichever backup file had its
        // header parsed most recently.
        CommonUtil.VERSION = headerReader.getVersion();
        Log.d("tyr123", "CommonUtil.VERSION" + CommonUtil.VERSION);
        StopFlag.checkStop();
    }

    /**
     * 解析文件头数据 忽略事先是否停止
     */
    public void parseHeaderIgnoreStop() throws Exception {
        // The reason is saved before clear, because clear also resets it to the default message.
        boolean stopFlag = StopFlag.isStop();
        String reason = StopFlag.getReason();
        if (stopFlag) {
            StopFlag.clear();
        }

        try {
            parseHeader();
        } finally {
            // Restored in finally, so a stop that was pending before the call survives even when
            // parsing throws.
            if (stopFlag) {
                StopFlag.stop(reason);
            }
        }
    }

    /**
     * 读取文件数据
     *
     * @param module 要读取模块
     * @return Entity实体列表
     */
    public EntityList readModuleData(long module) throws Exception {
        if (this.headerReader == null) {
            this.parseHeader();
        }
        StopFlag.checkStop();
        EntityList allList = EntityListFactory.newEntityList(module);
        File file = new File(this.path);
        InputStream is = new FileInputStream(file);
        EntityList eachList;
        try {
            for (int i = 0; i < this.headerReader.getPositionCount(module).intValue(); i++) {
                // Only the first fragment seeks: fragments are read back to back, so each must
                // start right after the previous one ends. With fragment 0 at 100..149, the stream
                // skips 100 bytes, reads 50, and fragment 1 has to start at 150.
                if (i == 0) {
                    long skip = is.skip(this.headerReader.getStartPos(module).get(0));
                    if (skip < this.headerReader.getStartPos(module).get(0)) {
                        throw new Exception("The byte size skipped is not equals with required!");
                    }
                }
                // End offsets are inclusive, hence the + 1L; an end exactly one below its start
                // gives an empty fragment of 0 bytes.
                long fragmentLength =
                        this.headerReader.getEndPos(module).get(i) - this.headerReader.getStartPos(module).get(i) + 1L;
                // Rejects lengths that are negative (end more than one below start), larger than
                // the whole file, or too big for a Java array, before allocating.
                if (fragmentLength < 0L || fragmentLength > file.length() || fragmentLength > Integer.MAX_VALUE) {
                    throw new Exception("The fragment size in header is out of range!");
                }
                int size = (int) fragmentLength;
                byte[] bytes = new byte[size];
                // A single read call has to deliver the full fragment; any shorter count raises an
                // exception rather than reading again.
                int read = is.read(bytes, 0, size);
                if (read < size) {
                    throw new Exception("The byte size read is not equals with required!");
                }
                // Checked before and after parsing, the costly step, so a stop takes effect
                // between fragments.
                StopFlag.checkStop();
                eachList = this.entityParser.parse(bytes, module);
                allList.addList(eachList);
                LogUtil.i(Tags.File_Access, "解析出Entity子列表项大小为："
                        + eachList.getList().size());
                StopFlag.checkStop();
            }
        } finally {
            is.close();
        }
        LogUtil.i(Tags.File_Access, "解析完毕，全部Entity列表项大小为："
                + allList.getList().size());
        return allList;
    }

    /**
     * 读取文件数据 忽略事先是否停止
     *
     * @param module 要读取模块
     * @return Entity实体列表
     */
    public EntityList readModuleDataIgnoreStop(long module) throws Exception {
        boolean stopFlag = StopFlag.isStop();
        String reason = StopFlag.getReason();
        if (stopFlag) {
            StopFlag.clear();
        }

        EntityList result;
        try {
            result = readModuleData(module);
        } finally {
            if (stopFlag) {
                StopFlag.stop(reason);
            }
        }
        return result;
    }

    /**
     * 读取制定模块文件中的数据
     *
     * @param module 要读取模块
     * @param filter 要过滤条件
     * @return Entity对象列表
     */
    public EntityList readModuleData(long module, EntityFilter filter) throws Exception {
        // The whole module is read and parsed first; the filter then trims the result, and a null
        // filter keeps every entry.
        EntityList list = readModuleData(module);
        if (list != null) {
            Iterator<Entity> it = list.getList().iterator();
            while (it.hasNext()) {
                Entity entry = it.next();
                if (filter != null && !filter.accept(entry)) {
                    // Removing through the iterator is what allows deleting entries during the
                    // walk.
                    it.remove();
                }
            }
        }
        return list;
    }

    /**
     * 读取文件数据 忽略事先是否停止
     *
     * @param module 要读取模块
     * @param filter 要过滤条件
     * @return Entity实体列表
     */
    public EntityList readModuleDataIgnoreStop(long module, EntityFilter filter) throws Exception {
        boolean stopFlag = StopFlag.isStop();
        String reason = StopFlag.getReason();
        if (stopFlag) {
            StopFlag.clear();
        }

        EntityList result;
        try {
            result = readModuleData(module, filter);
        } finally {
            if (stopFlag) {
                StopFlag.stop(reason);
            }
        }
        return result;
    }

    /**
     * 数据过滤接口
     */
    public interface EntityFilter {
        /**
         * 对Entity进行过滤
         *
         * @param entry 待过滤的Entity对象
         * @return true表示通过过滤，false表示没有通过过滤
         */
        boolean accept(Entity entry);
    }
}

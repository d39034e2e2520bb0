package gn.com.android.backuprestore.serialize;

import gn.com.android.backuprestore.serialize.entity.EntityList;

/**
 * 
 * @Description:解析byte数组
 *
 */
public interface EntityParser {
    /**
     * 解析二进制数组，并返回对于的实体类列表
     *
     * @param bytes   二进制数组
     * @param xxModule 实体类类型
     * @return Entity实体列表
     */
    EntityList parse(byte[] bytes, long xxModule) throws Exception;

    /**
     * 返回解析类型
     */
    int getType();

    /**
     * 监听进度
     * 
     * @param l 要添加的监听者
     */
    void addOnParserListener(Feedback l);
}

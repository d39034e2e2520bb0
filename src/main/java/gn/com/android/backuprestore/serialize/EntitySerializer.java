package gn.com.android.backuprestore.serialize;

import gn.com.android.backuprestore.serialize.entity.Entity;

import java.util.List;

/**
 * 
 * @Description:序列化
 *
 */
public interface EntitySerializer {
    /**
     * 序列化实体类列表成为byte数组
     *
     * @param entityList  实体类列表
     * @return 数组中每个元素对应的就是一个实体类的byte比特数组
     */
    List<byte[]> serialize(List<Entity> entityList) throws Exception;

    /**
     * 返回序列化的类型
     */
    int getType();

    /**
     * 添加监听者
     *
     * @param l 要添加的监听者
     */
    void addOnSerializerListener(Feedback l);
}

package gn.com.android.backuprestore.serialize;

/**
 * 
 * @Description:进度抽象类
 *
 */
public interface Feedback {
    /**
     * 更新进度接口方法
     *
     * @param module  模块
     * @param type    操作类型（序列化or反序列化）
     * @param current 当前进度
     * @param total   总量
     */
    void updatePosition(long module, int type, long current, long total);
}

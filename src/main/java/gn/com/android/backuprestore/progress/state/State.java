package gn.com.android.backuprestore.progress.state;

/**
 * @Description: 进度状态切换接口
 */
public interface State {
    /**
     * 开始
     */
    void start();

    /**
     * 停止
     */
    void stop();

    /**
     * 完成
     */
    void finish();

    /**
     * 重置
     */
    void reset();
}

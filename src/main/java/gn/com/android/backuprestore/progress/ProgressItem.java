package gn.com.android.backuprestore.progress;

import java.util.HashMap;

/**
 * 抽象进度项，也就是功能项，如短信。
 *
 */
public interface ProgressItem {

    /**
     * 开始进度。
     */
    public void start();

    /**
     * 更新进度阶段。
     *
     * @param type 阶段类型ID
     * @param progress 当前进度
     * @param total 总进度
     */
    public void updateStepProgress(int type, long progress, long total);

    /**
     * 完成进度。
     */
    public void finish();

    /**
     * 进度是否完成。
     *
     * @return true: 是, false: 否
     */
    public boolean isOver();

    /**
     * 获取进度项类型。
     *
     * @return 进度项类型，如短信
     */
    public long getType();

    /**
     * 获取进度百分比。
     *
     * @return 进度百分比数值，如33
     */
    public int getProgress();

    /**
     * 获取平均时间，即各阶段时间基准值之和。
     *
     * @return 平均时间
     */
    public long getAvgTime();

    /**
     * 获取各阶段通过测试得到的时间基准值。
     *
     * @return 阶段类型ID与测试时间基准值的Map
     */
    public HashMap<Integer, Long> getAllAvgTimeForTest();

}

package gn.com.android.backuprestore.progress;

/**
 * 进度步骤接口。
 *  进度项可以包含多个内部步骤或子过程，如果有这样子的结构，要将每个内部步骤或子过程定义为
 * 一个进度步骤(StepInfo)。根据每个进度步骤的类型ID计算它所耗费的进度百分比和时长，用以作为
 * 反馈更新到 ProgressCenter。
 */
public interface StepInfo {

    /**
     * 开始进度。
     */
    public void start();

    /**
     * 更新进度。
     *
     * @param progress 当前进度
     * @param total 总进度
     */
    public void update(long progress, long total);

    /**
     * 完成进度。
     */
    public void finish();

    /**
     * 获取当前进度的百分比。
     *
     * @return　进度百分比数值，如33%值为33
     */
    public int getProgress();

    /**
     * 获取该进度的时间基准值。
     *
     * @return 时间基准值
     */
    public long getAvgTime();

    /**
     * 获取通过测试得到的时间基准值。
     *
     * @return 时间基准值
     */
    public long getAvgTimeForTest();

    /**
     * 获取进度项类型ID。
     *
     * @return 进度项类型ID
     */
    public int getType();

}

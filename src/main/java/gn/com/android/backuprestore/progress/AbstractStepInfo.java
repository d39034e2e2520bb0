/*
 * Measures one step of a module. It records when the step starts, turns each position/total report
 * into a percentage that never goes backwards, and on finish pins the percentage to 100. Alongside
 * this it computes a measured time per unit, elapsed milliseconds times 1000 divided by the size,
 * for tuning. The baseline returned by getAvgTime is only the value a subclass sets through
 * setAvgTime.
 */
package gn.com.android.backuprestore.progress;

import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

/**
 * 如果一个进度项由多个部分组成，那么每个部分就可以定义为一个进度项，由每个抽象进度项计算
 * 平均速度和进度。
 */
public abstract class AbstractStepInfo implements StepInfo {

    private static final String TAG = "AbstractStepInfo";

    /**进度项开始时间。*/
    private long startTime;

    /**进度项完成时间。*/
    private long endTime;

    /**完成的进度项总耗时。*/
    private long allTime;

    /**进度项总大小或总个数。*/
    private long size;

    /**已完成的进度项大小。*/
    private long finishSize;

    /**该进度项的当前完成进度。*/
    private int progress;

    /**该进度项的上一次完成进度。*/
    private int lastProgress;

    /**该进度项的完成时间基准值。*/
    private long avgTime;

    /**专门用于测试时间基准值的数据。*/
    private long avgTimeForTest;

    @Override
    public void update(long pos, long total) {
        size = total;
        finishSize = pos;
        endTime = System.currentTimeMillis();
        LogUtils.log(TAG, Utils.getFunctionName() + " endTime = " + endTime);
        // Elapsed time is measured since start. For example, 2000 ms after start at position 400
        // gives avgTimeForTest = 2000 * 1000 / 400 = 5000. The calculation is skipped at position
        // 0 to avoid dividing by zero.
        allTime = endTime - startTime;
        if (finishSize != 0) {
            avgTimeForTest = (allTime * 1000) / finishSize;
        }

        if (total != 0) {
            // The percentage truncates toward zero, so 2 of 3 gives 66. A zero total leaves the
            // previous percentage in place.
            progress = (int) (((double) pos / (double) total) * 100);
        }
        // Keeps the percentage monotonic: after 3 of 4 (75), a later 2 of 4 still reports 75.
        // start does not reset lastProgress, so this floor carries over a restart.
        if (progress < lastProgress) {
            progress = lastProgress;
        }

        lastProgress = progress;
        LogUtils.log(TAG, "step type = " + getType() + ", progress = " + progress + ", pos =" + pos +
                "size =" + total);
        LogUtils.log(TAG, Utils.getFunctionName() + " avgTime = " + avgTimeForTest);
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        LogUtils.log(TAG, Utils.getFunctionName() + " startTime = " + startTime);
        progress = 0;
    }

    @Override
    public void finish() {
        endTime = System.currentTimeMillis();
        LogUtils.log(TAG, Utils.getFunctionName() + " endTime = " + endTime);
        allTime = endTime - startTime;
        // Uses the size from the last update, so a step finished without any update keeps its
        // earlier measured value.
        if (size != 0) {
            avgTimeForTest = (allTime * 1000) / size;
        }

        progress = 100;
        LogUtils.log(TAG, Utils.getFunctionName() + " avgTime = " + avgTimeForTest);
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public long getAvgTime() {
        return avgTime;
    }

    /**
     * 设置平均耗时。
     *
     * @param avgTime 平均耗时
     */
    protected void setAvgTime(long avgTime) {
        this.avgTime = avgTime;
    }

    @Override
    public long getAvgTimeForTest() {
        return avgTimeForTest;
    }

}

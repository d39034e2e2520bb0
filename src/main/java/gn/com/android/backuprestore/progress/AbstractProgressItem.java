/*
 * Keeps the overall progress of one backup or restore module as a time-weighted average of its
 * steps. Subclasses register each step through addStepInfo, which keys it by step type and adds
 * its baseline time to the sum used as the divisor. updateStepProgress takes a raw position and
 * total for one step. When the reported type differs from the last one, it starts that step and
 * finishes the previous one, then recomputes the module percentage and the over flag. finish
 * forces every incomplete step to 100, so the module ends at 100.
 */
package gn.com.android.backuprestore.progress;

import gn.com.android.backuprestore.util.LogUtils;
import gn.com.android.backuprestore.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 进度管理－功能模块抽象类。
 */
public abstract class AbstractProgressItem implements ProgressItem {

    private static final String TAG = "AbstractProgressItem";

    /**类型ID与进度项的映射表。*/
    private HashMap<Integer, StepInfo> stepMap = new HashMap<Integer, StepInfo>();

    /**当前调用过的进度项。*/
    private StepInfo lastStep = null;

    /**整体进度。*/
    private int progress;

    /**进度项的平均时间总和。*/
    private long AvgTimeSum;

    /**标识整体进度是否完成。*/
    private boolean isOver = false;

    @Override
    public void start() {
    }

    @Override
    public void finish() {
        LogUtils.log(TAG, Utils.getFunctionName());
        Collection<StepInfo> collection = stepMap.values();
        Iterator<StepInfo> iterator = collection.iterator();
        while (iterator.hasNext()) {
            StepInfo stepInfo = iterator.next();
            // Steps already at 100 are skipped so that their recorded end time and measured timing
            // are not overwritten by a second finish.
            if (stepInfo.getProgress() != 100) {
                stepInfo.finish();
            }
        }
        calculateProgress();
    }

    /**
     * 是否完成。
     *
     * @return true：是，false：否
     */
    @Override
    public boolean isOver() {
        return isOver;
    }

    /**
     * 更新指定类型ID的进度项信息，同时更新整体进度。
     *
     * @param type 进度项类型ID
     * @param progress 该项当前进度
     * @param total 该项总进度
     */
    @Override
    public void updateStepProgress(int type, long progress, long total) {
        LogUtils.log(TAG, Utils.getFunctionName() + ", type = " + type + ", current = " + progress +
                ", size = " + total);
        StepInfo stepInfo = stepMap.get(type);
        if (stepInfo != null) {
            // A step is started the first time its type is reported or when the type switches, and
            // the previous step is then finished. Only one step runs at a time, and reporting an
            // earlier type again restarts that step from 0.
            if (lastStep == null || type != lastStep.getType()) {
                stepInfo.start();
                if (lastStep != null) {
                    lastStep.finish();
                }
            }
            // Finishing first stamps the end time and sets 100. update then recomputes the
            // percentage from position and total, so a zero total keeps the 100 set by finish.
            if (progress == total) {
                stepInfo.finish();
            }
            stepInfo.update(progress, total);
            calculateProgress();
            lastStep = stepInfo;
        }
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public long getAvgTime() {
        return AvgTimeSum;
    }

    /**
     * 添加进度项信息。
     *
     * @param stepInfo 进度项信息
     */
    protected void addStepInfo(StepInfo stepInfo) {
        if (stepInfo != null) {
            stepMap.put(stepInfo.getType(), stepInfo);
            // This sum is the divisor of the weighted average. It must be nonzero before any
            // update, because calculateProgress divides by it with long division, which throws on
            // zero.
            AvgTimeSum += stepInfo.getAvgTime();
        }
    }

    /**
     * 计算整体进度。
     */
    private void calculateProgress() {
        Collection<StepInfo> collection = stepMap.values();
        Iterator<StepInfo> iterator = collection.iterator();
        // The value is recomputed from scratch each time. Every step's percentage is weighted by
        // its baseline time, and the module counts as over only when all steps report exactly 100.
        progress = 0;
        isOver = true;
        while (iterator.hasNext()) {
            StepInfo stepInfo = iterator.next();
            progress += stepInfo.getProgress() * stepInfo.getAvgTime();
            if (stepInfo.getProgress() != 100) {
                isOver = false;
            }
        }
        // Example: steps with baselines 300 and 100 at 50% and 100% give (15000 + 10000) / 400 =
        // 62.
        progress = (int) (progress / AvgTimeSum);
        if (isOver) {
            progress = 100;
        }
        String Msg = Utils.getFunctionName() + " module = " + getType() + ", progress = " +
                progress + ", avgTimeSum = " + AvgTimeSum;

        iterator = collection.iterator();
        int index = 1;
        while (iterator.hasNext()) {
            StepInfo stepInfo = iterator.next();
            Msg = Msg + ", step " + (index++) + " = " + stepInfo.getProgress();
        }
        LogUtils.log(TAG, Msg);
    }

    @Override
    public HashMap<Integer, Long> getAllAvgTimeForTest() {
        // Maps each step type to its last measured time per unit; this feeds the timing log that
        // ProgressCenter prints on finish.
        HashMap<Integer, Long> sizeMap = new HashMap<Integer, Long>(3);

        Collection<StepInfo> collection = stepMap.values();
        Iterator<StepInfo> iterator = collection.iterator();
        while (iterator.hasNext()) {
            StepInfo stepInfo = iterator.next();
            sizeMap.put(stepInfo.getType(), stepInfo.getAvgTimeForTest());
        }

        return sizeMap;
    }

}

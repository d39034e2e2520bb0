/*
 * Progress step of type OperationMode.READ_FROM_SYSTEM, whose constructor stores the caller's
 * weight through the inherited setAvgTime.
 */
package gn.com.android.backuprestore.progress.step;

import gn.com.android.backuprestore.progress.AbstractStepInfo;
import gn.com.android.backuprestore.serialize.util.OperationMode;

/**
 * @Description: 从系统中读取数据步骤
 */
public class ReadFromSystemStep extends AbstractStepInfo {
    /**
     * @param avgTime 该步骤权重
     */
    public ReadFromSystemStep(long avgTime) {
        setAvgTime(avgTime);
    }

    @Override
    public int getType() {
        return OperationMode.READ_FROM_SYSTEM;
    }
}

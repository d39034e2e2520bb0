/*
 * Progress step of type OperationMode.UPDATE_DATE; the constructor passes the given weight to the
 * inherited setAvgTime.
 */
package gn.com.android.backuprestore.progress.step;

import gn.com.android.backuprestore.progress.AbstractStepInfo;
import gn.com.android.backuprestore.serialize.util.OperationMode;

/**
 * @Description: 更新数据到系统步骤
 */
public class UpdateDataStep extends AbstractStepInfo {
    /**
     * @param avgTime 该步骤权重
     */
    public UpdateDataStep(long avgTime) {
        setAvgTime(avgTime);
    }

    @Override
    public int getType() {
        return OperationMode.UPDATE_DATE;
    }
}

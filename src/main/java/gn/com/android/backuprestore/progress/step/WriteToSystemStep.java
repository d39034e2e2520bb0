/*
 * Progress step of type OperationMode.WRITE_TO_SYSTEM; the constructor passes the given weight to
 * the inherited setAvgTime.
 */
package gn.com.android.backuprestore.progress.step;

import gn.com.android.backuprestore.progress.AbstractStepInfo;
import gn.com.android.backuprestore.serialize.util.OperationMode;

/**
 * @Description: 写入到系统步骤
 */
public class WriteToSystemStep extends AbstractStepInfo {
    /**
     * @param avgTime 该步骤权重
     */
    public WriteToSystemStep(long avgTime) {
        setAvgTime(avgTime);
    }

    @Override
    public int getType() {
        return OperationMode.WRITE_TO_SYSTEM;
    }
}

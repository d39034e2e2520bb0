/*
 * Progress step of type OperationMode.DESERIALIZE_ENTITY; the constructor passes the given weight
 * to the inherited setAvgTime.
 */
package gn.com.android.backuprestore.progress.step;

import gn.com.android.backuprestore.progress.AbstractStepInfo;
import gn.com.android.backuprestore.serialize.util.OperationMode;

/**
 * @Description: 反序列化步骤
 */
public class DeSerializeStep extends AbstractStepInfo {
    /**
     * @param avgTime 该步骤权重
     */
    public DeSerializeStep(long avgTime) {
        setAvgTime(avgTime);
    }

    @Override
    public int getType() {
        return OperationMode.DESERIALIZE_ENTITY;
    }
}

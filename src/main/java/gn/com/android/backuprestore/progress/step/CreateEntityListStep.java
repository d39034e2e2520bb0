/*
 * Progress step of type OperationMode.CREATE_ENTITY_LIST, whose constructor stores the caller's
 * weight through the inherited setAvgTime.
 */
package gn.com.android.backuprestore.progress.step;

import gn.com.android.backuprestore.progress.AbstractStepInfo;
import gn.com.android.backuprestore.serialize.util.OperationMode;

/**
 * @Description: 创建Entity列表步骤
 */
public class CreateEntityListStep extends AbstractStepInfo {
    /**
     * @param avgTime 该步骤的权重
     */
    public CreateEntityListStep(long avgTime) {
        setAvgTime(avgTime);
    }

    @Override
    public int getType() {
        return OperationMode.CREATE_ENTITY_LIST;
    }
}

package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlUpdateInfo implements Serializable {
    private List<PlanExecuteRecord> savePlanExecuteRecordList;
    private List<ControlAmountCache.AmountInfo> updateAmountInfoList;
    private List<PlanExecuteRecord> updatePlanExecuteRecordList;
    private boolean empty;

    public List<PlanExecuteRecord> getSavePlanExecuteRecordList() {
        return savePlanExecuteRecordList;
    }

    public List<ControlAmountCache.AmountInfo> getUpdateAmountInfoList() {
        return updateAmountInfoList;
    }

    public List<PlanExecuteRecord> getUpdatePlanExecuteRecordList() {
        return updatePlanExecuteRecordList;
    }

    public boolean isEmpty() {
        return empty;
    }
}

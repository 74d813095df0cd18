package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a control run changes: the execute records to save and to update, and the report data amounts to update.
 */
public class ControlUpdateInfo implements Serializable {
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

    private final List<PlanExecuteRecord> savePlanExecuteRecordList = new ArrayList<>();
    private final List<PlanExecuteRecord> updatePlanExecuteRecordList = new ArrayList<>();
    private final List<ControlAmountCache.AmountInfo> updateAmountInfoList = new ArrayList<>();

    public void addSavePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        savePlanExecuteRecordList.add(planExecuteRecord);
    }

    public void addUpdatePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        updatePlanExecuteRecordList.add(planExecuteRecord);
    }

    public void addAllUpdateAmountInfo(List<ControlAmountCache.AmountInfo> amountInfoList) {
        updateAmountInfoList.addAll(amountInfoList);
    }

    public boolean isEmpty() {
        return savePlanExecuteRecordList.isEmpty() && updatePlanExecuteRecordList.isEmpty()
                && updateAmountInfoList.isEmpty();
    }

    public void addUpdateAmountInfo(ControlAmountCache.AmountInfo amountInfo) {
        updateAmountInfoList.add(amountInfo);
    }
}

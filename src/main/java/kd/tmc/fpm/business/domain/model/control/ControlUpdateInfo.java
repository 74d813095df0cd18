package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a control run changes: the execute records to save and to update, and the report data amounts to update.
 */
public class ControlUpdateInfo implements Serializable {
    /**
     * Records to save are kept as added, duplicates included, unlike records to update.
     */
    private final List<PlanExecuteRecord> savePlanExecuteRecordList = new ArrayList<>();
    private final List<PlanExecuteRecord> updatePlanExecuteRecordList = new ArrayList<>();
    private final List<ControlAmountCache.AmountInfo> updateAmountInfoList = new ArrayList<>();

    public void addSavePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        savePlanExecuteRecordList.add(planExecuteRecord);
    }

    /**
     * Adds a record to update, once.
     *
     * @return false when the record was already to be updated
     */
    public boolean addUpdatePlanExecuteRecord(PlanExecuteRecord planExecuteRecord) {
        // The check uses the record's equals and scans the whole list on each add.
        if (updatePlanExecuteRecordList.contains(planExecuteRecord)) {
            return false;
        }
        return updatePlanExecuteRecordList.add(planExecuteRecord);
    }

    public void addAllUpdateAmountInfo(List<ControlAmountCache.AmountInfo> amountInfoList) {
        updateAmountInfoList.addAll(amountInfoList);
    }

    /**
     * True only when all three lists are empty; a run with only amount updates is not empty.
     */
    public boolean isEmpty() {
        return savePlanExecuteRecordList.isEmpty() && updatePlanExecuteRecordList.isEmpty()
                && updateAmountInfoList.isEmpty();
    }

    public void addUpdateAmountInfo(ControlAmountCache.AmountInfo amountInfo) {
        updateAmountInfoList.add(amountInfo);
    }

    /**
     * The getters return the held lists, so changes through them change this object.
     */
    public List<PlanExecuteRecord> getSavePlanExecuteRecordList() {
        return savePlanExecuteRecordList;
    }

    public List<ControlAmountCache.AmountInfo> getUpdateAmountInfoList() {
        return updateAmountInfoList;
    }

    public List<PlanExecuteRecord> getUpdatePlanExecuteRecordList() {
        return updatePlanExecuteRecordList;
    }
}

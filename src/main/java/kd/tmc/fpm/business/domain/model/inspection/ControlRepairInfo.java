/*
 * Describes one item of an inspection log that a repair run should act on: the log's detail entry,
 * the bill entity type, the kind of target found, and the bill and bill entry pairs involved.
 * LogBillInfo is the nested pair of ids, kept in a list so one log entry can point at several bill
 * entries.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

/**
 * A business bill inspection result to repair: the log entry, the target and the bills.
 */
public class ControlRepairInfo implements Serializable {
    private String entityType;
    private InspectionTargetType inspectionTargetType;
    /**
     * Stored and returned as the same list object; it is null until set, not an empty list.
     */
    private List<ControlRepairInfo.LogBillInfo> logBillInfoList;
    private Long logDetailEntryId;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public InspectionTargetType getInspectionTargetType() {
        return inspectionTargetType;
    }

    public void setInspectionTargetType(InspectionTargetType inspectionTargetType) {
        this.inspectionTargetType = inspectionTargetType;
    }

    public List<ControlRepairInfo.LogBillInfo> getLogBillInfoList() {
        return logBillInfoList;
    }

    public void setLogBillInfoList(List<ControlRepairInfo.LogBillInfo> logBillInfoList) {
        this.logBillInfoList = logBillInfoList;
    }

    public Long getLogDetailEntryId() {
        return logDetailEntryId;
    }

    public void setLogDetailEntryId(Long logDetailEntryId) {
        this.logDetailEntryId = logDetailEntryId;
    }

    /**
     * One bill id with one of its entry ids; both start null.
     */
    public static class LogBillInfo implements Serializable {
        private Long billEntryId;
        private Long billId;

        public Long getBillEntryId() {
            return billEntryId;
        }

        public void setBillEntryId(Long billEntryId) {
            this.billEntryId = billEntryId;
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }
    }
}

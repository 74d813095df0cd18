package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionTargetType;

public class ControlRepairInfo implements Serializable {
    private String entityType;
    private InspectionTargetType inspectionTargetType;
    private List<ControlRepairInfo.LogBillInfo> logBillInfoList;
    private Long logDetailEntryId;

    public String getEntityType() {
        return entityType;
    }

    public InspectionTargetType getInspectionTargetType() {
        return inspectionTargetType;
    }

    public List<ControlRepairInfo.LogBillInfo> getLogBillInfoList() {
        return logBillInfoList;
    }

    public Long getLogDetailEntryId() {
        return logDetailEntryId;
    }

    public static class LogBillInfo implements Serializable {
        private Long billEntryId;
        private Long billId;

        public Long getBillEntryId() {
            return billEntryId;
        }

        public Long getBillId() {
            return billId;
        }
    }
}

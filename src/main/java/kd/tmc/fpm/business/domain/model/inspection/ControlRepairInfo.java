package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;

public class ControlRepairInfo implements Serializable {
    private String entityType;
    private Object inspectionTargetType;
    private List<ControlRepairInfo.LogBillInfo> logBillInfoList;
    private Long logDetailEntryId;

    public String getEntityType() {
        return entityType;
    }

    public Object getInspectionTargetType() {
        return inspectionTargetType;
    }

    public List<ControlRepairInfo.LogBillInfo> getLogBillInfoList() {
        return logBillInfoList;
    }

    public Long getLogDetailEntryId() {
        return logDetailEntryId;
    }

    public static class LogBillInfo {
        private Long billId;

        public Long getBillId() {
            return billId;
        }
    }
}

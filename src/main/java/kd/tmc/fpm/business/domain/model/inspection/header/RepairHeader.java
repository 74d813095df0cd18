package kd.tmc.fpm.business.domain.model.inspection.header;

import java.io.Serializable;
import java.util.List;

public class RepairHeader implements Serializable {
    private Object controlRepairInfoList;
    private List<Long> execRecordIdList;
    private Object inspectDateRange;
    private Long inspectionLogId;
    private Object inspectionScope;
    private Long systemId;

    public Object getControlRepairInfoList() {
        return controlRepairInfoList;
    }

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public Object getInspectDateRange() {
        return inspectDateRange;
    }

    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    public Object getInspectionScope() {
        return inspectionScope;
    }

    public Long getSystemId() {
        return systemId;
    }
}

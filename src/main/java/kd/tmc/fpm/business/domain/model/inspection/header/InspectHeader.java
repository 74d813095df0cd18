package kd.tmc.fpm.business.domain.model.inspection.header;

import java.io.Serializable;
import java.util.List;

public class InspectHeader implements Serializable {
    private Object inspectDateRange;
    private Long inspectionConfigId;
    private Object inspectionScope;
    private Object inspectionType;
    private List<Long> reportOrgIdList;
    private Long systemId;

    public Object getInspectDateRange() {
        return inspectDateRange;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public Object getInspectionScope() {
        return inspectionScope;
    }

    public Object getInspectionType() {
        return inspectionType;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public Long getSystemId() {
        return systemId;
    }
}

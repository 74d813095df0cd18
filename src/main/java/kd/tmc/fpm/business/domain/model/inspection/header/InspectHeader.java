/*
 * Gathers what one inspection run should cover: the system, the inspection configuration, the
 * scope and type, the report organisations, and the periods and dates. It is a plain bean, and
 * every field is null until its setter runs.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;

/**
 * What an inspection run is asked to inspect; read from the task parameters.
 */
public class InspectHeader implements Serializable {
    /**
     * Periods and dates arrive together in one InspectDateRange object rather than as separate
     * fields here.
     */
    private InspectDateRange inspectDateRange;
    private Long inspectionConfigId;
    private InspectionScope inspectionScope;
    private ITypeEnum inspectionType;
    /**
     * The list is stored and returned as the same object; an empty list and null are each kept as
     * given.
     */
    private List<Long> reportOrgIdList;
    private Long systemId;

    public InspectDateRange getInspectDateRange() {
        return inspectDateRange;
    }

    public void setInspectDateRange(InspectDateRange inspectDateRange) {
        this.inspectDateRange = inspectDateRange;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public ITypeEnum getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(ITypeEnum inspectionType) {
        this.inspectionType = inspectionType;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public void setReportOrgIdList(List<Long> reportOrgIdList) {
        this.reportOrgIdList = reportOrgIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

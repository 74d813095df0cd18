/*
 * Gathers what one repair run should act on: the system, the inspection log being repaired, the
 * scope, the periods and dates, the ids of execute records, and the business bill items to repair
 * as ControlRepairInfo objects. Every field is null until its setter runs.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;

/**
 * What a repair run is asked to repair; read from the task parameters.
 */
public class RepairHeader implements Serializable {
    /**
     * Each item names a log detail entry and the bills under it, so one header can carry several
     * log entries.
     */
    private List<ControlRepairInfo> controlRepairInfoList;
    /**
     * Execute record ids are held apart from the bill items above; nothing here links the two.
     */
    private List<Long> execRecordIdList;
    private InspectDateRange inspectDateRange;
    private Long inspectionLogId;
    private InspectionScope inspectionScope;
    private Long systemId;

    public List<ControlRepairInfo> getControlRepairInfoList() {
        return controlRepairInfoList;
    }

    public void setControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        this.controlRepairInfoList = controlRepairInfoList;
    }

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public void setExecRecordIdList(List<Long> execRecordIdList) {
        this.execRecordIdList = execRecordIdList;
    }

    public InspectDateRange getInspectDateRange() {
        return inspectDateRange;
    }

    public void setInspectDateRange(InspectDateRange inspectDateRange) {
        this.inspectDateRange = inspectDateRange;
    }

    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    public void setInspectionLogId(Long inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

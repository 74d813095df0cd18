/*
 * Holds the inputs of one repair run, built by InspectContextFactory.getRepairContext. The scope
 * decides which repair service DataRepairServiceFactory returns, and the two lists each serve the
 * scope named in their field comments. Both list setters replace null with an empty list, so
 * neither getter returns null.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;

/**
 * 一次巡检数据修复的上下文
 */
public class RepairContext {

    /**
     * Id of the inspection log this repair is tied to, copied from the repair header.
     */
    private Long inspectionLogId;

    private InspectionScope inspectionScope;

    private FundPlanSystem system;

    private InspectDateRange inspectDateRange;

    /**
     * 待修复的执行记录id（执行记录源单不存在）
     */
    private List<Long> execRecordIdList = Collections.emptyList();

    /**
     * 待修复的业务单据（业务单据比对）
     */
    private List<ControlRepairInfo> controlRepairInfoList = Collections.emptyList();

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

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public InspectDateRange getInspectDateRange() {
        return inspectDateRange;
    }

    public void setInspectDateRange(InspectDateRange inspectDateRange) {
        this.inspectDateRange = inspectDateRange;
    }

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public void setExecRecordIdList(List<Long> execRecordIdList) {
        // Null becomes an empty list, so there is nothing to repair rather than a null.
        this.execRecordIdList = execRecordIdList == null ? Collections.emptyList() : execRecordIdList;
    }

    public List<ControlRepairInfo> getControlRepairInfoList() {
        return controlRepairInfoList;
    }

    public void setControlRepairInfoList(List<ControlRepairInfo> controlRepairInfoList) {
        // Same null handling as the execute record id list.
        this.controlRepairInfoList = controlRepairInfoList == null ? Collections.emptyList() : controlRepairInfoList;
    }
}

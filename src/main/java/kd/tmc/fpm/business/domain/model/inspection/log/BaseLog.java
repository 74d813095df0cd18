/*
 * Holds the fields every inspection log shares: when the run was made and finished, its status and
 * result, the configuration and system it ran for, its type and scope, the organisation and period
 * ids it covered, the date range inspected, the repair result and the staff to notify.
 * AmtConsistencyLog extends it with the report data it found inconsistent. Every field is null
 * until its setter runs, and the getters return what was stored, lists included.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;

/**
 * What every inspection log records: the run, its scope and its result.
 */
public class BaseLog implements Serializable {
    /**
     * The execution date and the finish date are separate fields; nothing here fills one from the
     * other or checks their order.
     */
    private Date execDate;
    /**
     * Execution status and execution result are kept apart, so a log can carry a status before any
     * result is set.
     */
    private InspectionExecResult execResult;
    private InspectionExecStatus execStatus;
    private Date finishDate;
    private Long id;
    private Long inspectionConfigId;
    /**
     * The inspected range is stored as start and end dates in two fields, not as a DateRange
     * object, and their order is not checked.
     */
    private Date inspectionEndDate;
    /**
     * The organisation and period scopes are lists of ids; the same list objects are stored and
     * handed back.
     */
    private List<Long> inspectionOrgScope;
    private List<Long> inspectionPeriodScope;
    /**
     * The repair result of the whole log, separate from the repair result that each
     * AmtExceptionInfo carries.
     */
    private InspectionRepairResult inspectionRepairResult;
    private InspectionScope inspectionScope;
    private Date inspectionStartDate;
    private ITypeEnum inspectionType;
    /**
     * The staff to notify are held by id only.
     */
    private List<Long> notifyStaffIdList;
    private Long systemId;

    public Date getExecDate() {
        return execDate;
    }

    public void setExecDate(Date execDate) {
        this.execDate = execDate;
    }

    public InspectionExecResult getExecResult() {
        return execResult;
    }

    public void setExecResult(InspectionExecResult execResult) {
        this.execResult = execResult;
    }

    public InspectionExecStatus getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(InspectionExecStatus execStatus) {
        this.execStatus = execStatus;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public void setInspectionConfigId(Long inspectionConfigId) {
        this.inspectionConfigId = inspectionConfigId;
    }

    public Date getInspectionEndDate() {
        return inspectionEndDate;
    }

    public void setInspectionEndDate(Date inspectionEndDate) {
        this.inspectionEndDate = inspectionEndDate;
    }

    public List<Long> getInspectionOrgScope() {
        return inspectionOrgScope;
    }

    public void setInspectionOrgScope(List<Long> inspectionOrgScope) {
        this.inspectionOrgScope = inspectionOrgScope;
    }

    public List<Long> getInspectionPeriodScope() {
        return inspectionPeriodScope;
    }

    public void setInspectionPeriodScope(List<Long> inspectionPeriodScope) {
        this.inspectionPeriodScope = inspectionPeriodScope;
    }

    public InspectionRepairResult getInspectionRepairResult() {
        return inspectionRepairResult;
    }

    public void setInspectionRepairResult(InspectionRepairResult inspectionRepairResult) {
        this.inspectionRepairResult = inspectionRepairResult;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public Date getInspectionStartDate() {
        return inspectionStartDate;
    }

    public void setInspectionStartDate(Date inspectionStartDate) {
        this.inspectionStartDate = inspectionStartDate;
    }

    public ITypeEnum getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(ITypeEnum inspectionType) {
        this.inspectionType = inspectionType;
    }

    public List<Long> getNotifyStaffIdList() {
        return notifyStaffIdList;
    }

    public void setNotifyStaffIdList(List<Long> notifyStaffIdList) {
        this.notifyStaffIdList = notifyStaffIdList;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

/*
 * Serializable set of report query conditions: body system, process status, report org and report
 * period (each as one id or as a list), plan type, report status, and a main-table flag. Every
 * field is an object type left null until it is set, so an unset condition can be told apart from
 * a set one.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * What reports are queried with.
 */
public class ReportQDTO implements Serializable {
    private Long bodySysId;
    private ReportProcessStatus processStatus;
    private Long reportOrgId;
    /**
     * Org and period each have a single-id form and a list form. The DTO does not check them
     * against each other.
     */
    private List<Long> reportOrgIdList;
    private Long reportPeriodId;
    private List<Long> reportPeriodIdList;
    private ReportPlanType reportPlanType;
    private ReportStatus reportStatus;
    /**
     * The field is a Boolean rather than a boolean, so isMainTable returns null when unset.
     * Unboxing that null into a boolean throws NullPointerException.
     */
    private Boolean mainTable;

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public void setReportOrgIdList(List<Long> reportOrgIdList) {
        this.reportOrgIdList = reportOrgIdList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }

    public void setReportPeriodIdList(List<Long> reportPeriodIdList) {
        this.reportPeriodIdList = reportPeriodIdList;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }
}

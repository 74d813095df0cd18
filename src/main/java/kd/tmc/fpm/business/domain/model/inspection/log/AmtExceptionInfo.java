/*
 * Describes one report data row that an amount consistency inspection found wrong: the report and
 * row ids, its organisation and period, a text of its dimension combination, an error text and its
 * repair state. AmtConsistencyLog keeps a list of these.
 */
package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;

/**
 * A report data row whose amounts are inconsistent, and its repair state.
 */
public class AmtExceptionInfo implements Serializable {
    /**
     * The dimension combination and the error info are held as plain strings; this class builds
     * neither of them.
     */
    private String dimensionCombo;
    private String errorInfo;
    private Long orgId;
    private Long periodId;
    /**
     * The repair state is an InspectionRepairResult value and is null until set.
     */
    private InspectionRepairResult repairResult;
    private Long reportDataId;
    private Long reportId;

    public String getDimensionCombo() {
        return dimensionCombo;
    }

    public void setDimensionCombo(String dimensionCombo) {
        this.dimensionCombo = dimensionCombo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public InspectionRepairResult getRepairResult() {
        return repairResult;
    }

    public void setRepairResult(InspectionRepairResult repairResult) {
        this.repairResult = repairResult;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}

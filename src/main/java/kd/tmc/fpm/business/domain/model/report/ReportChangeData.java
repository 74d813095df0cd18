/*
 * A report cell in a plan change. Besides the inherited cell values, it carries the adjusted plan
 * amount, the amount of this adjustment, the ids of the original report and original cell, and a
 * delete flag. It is built empty, from a plain ReportData through the ReportData copy constructor,
 * or from another change.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

/**
 * A report data row of a plan change: the data with the amount adjusted and the original data it changes.
 */
public class ReportChangeData extends ReportData {
    private BigDecimal adjustedPlanAmt;
    private BigDecimal currentAdjustAmt;
    private Long originalReportDataId;
    private Long originalReportId;
    private boolean delete;

    private static final long serialVersionUID = 1L;

    public ReportChangeData() {
        super();
    }

    /**
     * A change of the given report data.
     */
    public ReportChangeData(ReportData reportData) {
        // The change fields start null and delete starts false; the ReportData copy constructor
        // does not set the id.
        super(reportData);
    }

    public ReportChangeData(ReportChangeData other) {
        // Copies the inherited values the same way, then the five change fields. The BigDecimal
        // amounts are immutable, so sharing them is enough.
        super(other);
        this.adjustedPlanAmt = other.adjustedPlanAmt;
        this.currentAdjustAmt = other.currentAdjustAmt;
        this.originalReportDataId = other.originalReportDataId;
        this.originalReportId = other.originalReportId;
        this.delete = other.delete;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }

    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public Long getOriginalReportId() {
        return originalReportId;
    }

    public void setOriginalReportId(Long originalReportId) {
        this.originalReportId = originalReportId;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}

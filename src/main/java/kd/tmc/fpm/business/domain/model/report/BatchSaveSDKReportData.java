/*
 * Extends ReportData with six amounts kept from before a save: actual, lock, original plan, plan,
 * plan reference and report plan. Each is a plain field with a getter and setter and nothing ties
 * it to the inherited amounts. Each stays null until the caller sets it, so any reader must handle
 * a missing old value.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

/**
 * A report data row saved through the SDK, with the amounts it had before the save.
 */
public class BatchSaveSDKReportData extends ReportData {
    private BigDecimal oldActAmt;
    private BigDecimal oldLockAmt;
    private BigDecimal oldOriginalPlanAmt;
    private BigDecimal oldPlanAmt;
    private BigDecimal oldPlanReferenceAmt;
    private BigDecimal oldReportPlanAmt;

    private static final long serialVersionUID = 1L;

    public BigDecimal getOldActAmt() {
        return oldActAmt;
    }

    public void setOldActAmt(BigDecimal oldActAmt) {
        this.oldActAmt = oldActAmt;
    }

    public BigDecimal getOldLockAmt() {
        return oldLockAmt;
    }

    public void setOldLockAmt(BigDecimal oldLockAmt) {
        this.oldLockAmt = oldLockAmt;
    }

    public BigDecimal getOldOriginalPlanAmt() {
        return oldOriginalPlanAmt;
    }

    public void setOldOriginalPlanAmt(BigDecimal oldOriginalPlanAmt) {
        this.oldOriginalPlanAmt = oldOriginalPlanAmt;
    }

    public BigDecimal getOldPlanAmt() {
        return oldPlanAmt;
    }

    public void setOldPlanAmt(BigDecimal oldPlanAmt) {
        this.oldPlanAmt = oldPlanAmt;
    }

    public BigDecimal getOldPlanReferenceAmt() {
        return oldPlanReferenceAmt;
    }

    public void setOldPlanReferenceAmt(BigDecimal oldPlanReferenceAmt) {
        this.oldPlanReferenceAmt = oldPlanReferenceAmt;
    }

    public BigDecimal getOldReportPlanAmt() {
        return oldReportPlanAmt;
    }

    public void setOldReportPlanAmt(BigDecimal oldReportPlanAmt) {
        this.oldReportPlanAmt = oldReportPlanAmt;
    }
}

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

    public BigDecimal getOldActAmt() {
        return oldActAmt;
    }

    public BigDecimal getOldLockAmt() {
        return oldLockAmt;
    }

    public BigDecimal getOldOriginalPlanAmt() {
        return oldOriginalPlanAmt;
    }

    public BigDecimal getOldPlanAmt() {
        return oldPlanAmt;
    }

    public BigDecimal getOldPlanReferenceAmt() {
        return oldPlanReferenceAmt;
    }

    public BigDecimal getOldReportPlanAmt() {
        return oldReportPlanAmt;
    }

    private static final long serialVersionUID = 1L;
}

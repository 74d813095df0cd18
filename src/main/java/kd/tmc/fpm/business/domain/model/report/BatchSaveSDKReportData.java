package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class BatchSaveSDKReportData implements Serializable {
    private BigDecimal actAmt;
    private AmountUnit amountUnit;
    private BigDecimal lockAmt;
    private BigDecimal oldActAmt;
    private BigDecimal oldLockAmt;
    private BigDecimal oldOriginalPlanAmt;
    private BigDecimal oldPlanAmt;
    private BigDecimal oldPlanReferenceAmt;
    private BigDecimal oldReportPlanAmt;
    private BigDecimal originalPlanAmt;
    private BigDecimal planAmt;
    private BigDecimal planReferenceAmt;
    private BigDecimal reportPlanAmt;

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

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

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }
}

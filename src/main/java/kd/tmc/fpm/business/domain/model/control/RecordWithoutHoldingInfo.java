/*
 * Pairs an execute record id with a report data row id and the actual and locked amounts the
 * record still holds on that row, as a plain serializable bean.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amounts an execute record still holds on a report data row.
 */
public class RecordWithoutHoldingInfo implements Serializable {
    /**
     * The amounts start null, not zero, so a reader has to handle an amount that was never set.
     */
    private BigDecimal holdActAmt;
    private BigDecimal holdLockAmt;
    private Long id;
    private Long reportDataId;

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }
}

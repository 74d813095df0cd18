/*
 * Holds the totals of one internal offset batch as a serializable bean with setters only; nothing
 * shown reads the fields back.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The totals of one internal offset batch.
 */
public class InnerCancleTotal implements Serializable {
    private String diffDirection;
    private String offsetBatchNumber;
    /**
     * A primitive int, so an unset count reads as zero.
     */
    private int offsetNumber;
    /**
     * Both sums stay null until set, so a zero total must be set explicitly.
     */
    private BigDecimal sumCancelAmount;
    private BigDecimal sumDiffAmount;

    public void setDiffDirection(String diffDirection) {
        this.diffDirection = diffDirection;
    }

    public void setOffsetBatchNumber(String offsetBatchNumber) {
        this.offsetBatchNumber = offsetBatchNumber;
    }

    public void setOffsetNumber(int offsetNumber) {
        this.offsetNumber = offsetNumber;
    }

    public void setSumCancelAmount(BigDecimal sumCancelAmount) {
        this.sumCancelAmount = sumCancelAmount;
    }

    public void setSumDiffAmount(BigDecimal sumDiffAmount) {
        this.sumDiffAmount = sumDiffAmount;
    }
}

package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class AdjustAmtInfo implements Serializable {
    private BigDecimal adjustSumAmtBal;
    private BigDecimal adjustSumAmtIn;
    private BigDecimal adjustSumAmtOut;
    private AmountUnit amountUnit;
    private Object combinationKey;

    public BigDecimal getAdjustSumAmtBal() {
        return adjustSumAmtBal;
    }

    public void setAdjustSumAmtBal(BigDecimal adjustSumAmtBal) {
        this.adjustSumAmtBal = adjustSumAmtBal;
    }

    public BigDecimal getAdjustSumAmtIn() {
        return adjustSumAmtIn;
    }

    public void setAdjustSumAmtIn(BigDecimal adjustSumAmtIn) {
        this.adjustSumAmtIn = adjustSumAmtIn;
    }

    public BigDecimal getAdjustSumAmtOut() {
        return adjustSumAmtOut;
    }

    public void setAdjustSumAmtOut(BigDecimal adjustSumAmtOut) {
        this.adjustSumAmtOut = adjustSumAmtOut;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public Object getCombinationKey() {
        return combinationKey;
    }

    public static class CombinationKey {
    }
}

/*
 * Accumulates adjusted inflow, outflow and balance sums for one key, made of a currency and up to
 * two custom page members, in a fixed amount unit. The three sums start at zero and grow through
 * addAdjustAmtInfo, which reads null on either side as zero; the setters can overwrite them.
 * CombinationKey has value equality over its three ids, so it can group entries in hash maps and
 * sets. The key and unit are fixed at construction.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * The sums adjusted by a plan change for one currency and page combination: inflow, outflow and balance.
 */
public class AdjustAmtInfo implements Serializable {
    private BigDecimal adjustSumAmtBal;
    private BigDecimal adjustSumAmtIn;
    private BigDecimal adjustSumAmtOut;

    private final CombinationKey combinationKey;
    private final AmountUnit amountUnit;

    public AdjustAmtInfo(CombinationKey combinationKey, AmountUnit amountUnit) {
        this.combinationKey = combinationKey;
        this.amountUnit = amountUnit;
        // Starting at zero rather than null lets the first merge add directly.
        this.adjustSumAmtIn = BigDecimal.ZERO;
        this.adjustSumAmtOut = BigDecimal.ZERO;
        this.adjustSumAmtBal = BigDecimal.ZERO;
    }

    public CombinationKey getCombinationKey() {
        return combinationKey;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    /**
     * Adds the adjusted sums of another entry of the same combination.
     */
    public void addAdjustAmtInfo(AdjustAmtInfo other) {
        // Each sum adds the other's matching sum, with null read as zero; for example an inflow of
        // 100 merged with a null inflow stays 100. The other entry's key and unit are not
        // compared, so only entries of the same combination and unit should be merged.
        adjustSumAmtIn = nvl(adjustSumAmtIn).add(nvl(other.getAdjustSumAmtIn()));
        adjustSumAmtOut = nvl(adjustSumAmtOut).add(nvl(other.getAdjustSumAmtOut()));
        adjustSumAmtBal = nvl(adjustSumAmtBal).add(nvl(other.getAdjustSumAmtBal()));
    }

    private static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }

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

    public static class CombinationKey implements Serializable {
        private final Long currencyId;
        private final Long customPageDimensionMember1;
        private final Long customPageDimensionMember2;

        public CombinationKey(Long currencyId, Long customPageDimensionMember1, Long customPageDimensionMember2) {
            this.currencyId = currencyId;
            this.customPageDimensionMember1 = customPageDimensionMember1;
            this.customPageDimensionMember2 = customPageDimensionMember2;
        }

        /**
         * A key with one custom page member.
         */
        public CombinationKey(Long currencyId, Long customPageDimensionMember1) {
            // Passes null as the second member, so this key equals a three-argument key only when
            // that key's second member is also null.
            this(currencyId, customPageDimensionMember1, null);
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public Long getCustomPageDimensionMember1() {
            return customPageDimensionMember1;
        }

        public Long getCustomPageDimensionMember2() {
            return customPageDimensionMember2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof CombinationKey)) {
                return false;
            }
            CombinationKey that = (CombinationKey) o;
            // Objects.equals treats two nulls as equal, so keys that are missing the same members
            // still match.
            return Objects.equals(currencyId, that.currencyId)
                    && Objects.equals(customPageDimensionMember1, that.customPageDimensionMember1)
                    && Objects.equals(customPageDimensionMember2, that.customPageDimensionMember2);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal keys always hash alike.
            return Objects.hash(currencyId, customPageDimensionMember1, customPageDimensionMember2);
        }
    }
}

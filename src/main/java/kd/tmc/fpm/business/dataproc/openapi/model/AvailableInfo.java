/*
 * Tracks, for one bill entry, a remaining available amount and the lowest available amount seen so
 * far, along with the dimensions that produced that lowest amount. The constructor seeds both
 * amounts with the same value. updateMinAvailableAmt may lower the floor and reset the remainder
 * to it, updateRemainAvailableAmt shifts the remainder by a signed amount, and isOverage checks a
 * request against the remainder.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.math.BigDecimal;

import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.NumberUtils;

public class AvailableInfo {

    private DimensionInfoBean dimensionInfoBean;
    private Long entryId;
    private BigDecimal remainAvailableAmt;
    private BigDecimal minAvailableAmt;

    public AvailableInfo(DimensionInfoBean dimensionInfoBean, Long entryId, BigDecimal availableAmt) {
        this.dimensionInfoBean = dimensionInfoBean;
        this.entryId = entryId;
        this.remainAvailableAmt = availableAmt;
        this.minAvailableAmt = availableAmt;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getRemainAvailableAmt() {
        return remainAvailableAmt;
    }

    public void setRemainAvailableAmt(BigDecimal remainAvailableAmt) {
        this.remainAvailableAmt = remainAvailableAmt;
    }

    /**
     * Adds the amount as given, so a negative amount lowers the remainder; a null amount or a null
     * remainder throws.
     */
    public void updateRemainAvailableAmt(BigDecimal amount) {
        this.remainAvailableAmt = this.remainAvailableAmt.add(amount);
    }

    /**
     * Only a strictly lower detail amount replaces the floor, and it also resets the remainder and
     * switches the dimensions to the detail's control dimensions. For example, with floor 500 and
     * remainder 450, a detail of 300 leaves both at 300, while a detail of 500 changes nothing.
     */
    public void updateMinAvailableAmt(BalanceQueryDetailInfo balanceQueryDetailInfo) {
        BigDecimal availableAmt = balanceQueryDetailInfo.getAvailableAmt();
        if (NumberUtils.lessThan(availableAmt, minAvailableAmt)) {
            this.minAvailableAmt = availableAmt;
            this.remainAvailableAmt = minAvailableAmt;
            this.dimensionInfoBean = balanceQueryDetailInfo.getControlDimensionInfoBean();
        }
    }

    /**
     * True only when the request is strictly above the remainder, so requesting exactly the
     * remaining amount is not an overage.
     */
    public boolean isOverage(BigDecimal amount) {
        return NumberUtils.lessThan(remainAvailableAmt, amount);
    }

}

/*
 * API response model that gives, for each body system and currency, the range of available amounts
 * from max to min, plus an overage flag. The range is built by calling updateAvailableAmt once per
 * candidate amount. The first call seeds both ends, and later calls widen the range.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.common.utils.NumberUtils;

@ApiModel
public class BalanceQueryAvailableResult implements Serializable {

    @ApiParam("体系编码")
    private String bodySysNum;
    @ApiParam("体系名称")
    private String bodySysName;
    @ApiParam("币别编码")
    private String currencyNum;
    @ApiParam("币别名称")
    private String currencyName;
    @ApiParam("可用额度（Max）")
    private BigDecimal maxAvailableAmt;
    @ApiParam("可用额度（Min）")
    private BigDecimal minAvailableAmt;
    @ApiParam("是否已超计划可用额度")
    private boolean overage;

    public String getBodySysNum() {
        return bodySysNum;
    }

    public void setBodySysNum(String bodySysNum) {
        this.bodySysNum = bodySysNum;
    }

    public String getBodySysName() {
        return bodySysName;
    }

    public void setBodySysName(String bodySysName) {
        this.bodySysName = bodySysName;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getMaxAvailableAmt() {
        return maxAvailableAmt;
    }

    public void setMaxAvailableAmt(BigDecimal maxAvailableAmt) {
        this.maxAvailableAmt = maxAvailableAmt;
    }

    public BigDecimal getMinAvailableAmt() {
        return minAvailableAmt;
    }

    public void setMinAvailableAmt(BigDecimal minAvailableAmt) {
        this.minAvailableAmt = minAvailableAmt;
    }

    public boolean isOverage() {
        return overage;
    }

    public void setOverage(boolean overage) {
        this.overage = overage;
    }

    public void updateAvailableAmt(BigDecimal availableAmt) {
        // If either end is missing, nothing has been recorded yet, so the first amount becomes
        // both max and min; a first call with 200 gives max 200 and min 200.
        if (Objects.isNull(maxAvailableAmt) || Objects.isNull(minAvailableAmt)) {
            this.maxAvailableAmt = availableAmt;
            this.minAvailableAmt = availableAmt;
            return;
        }
        // After 200, a call with 350 raises max to 350, and a later call with 120 lowers min to
        // 120 while max stays 350; an amount between the two ends changes neither.
        if (NumberUtils.greaterEqualsThan(availableAmt, maxAvailableAmt)) {
            this.maxAvailableAmt = availableAmt;
        }
        if (NumberUtils.lessThan(availableAmt, minAvailableAmt)) {
            this.minAvailableAmt = availableAmt;
        }
    }

}

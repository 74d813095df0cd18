/*
 * API response entry for one business bill entry. It holds the entry entity name and id, whether
 * the entry exceeds its plan available amount, the available ranges per system and currency, and
 * detail records. Details are appended one at a time through addBalanceQueryResultDetail, which is
 * why the constructor creates that list up front.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BalanceQueryResult implements Serializable {

    @ApiParam("业务单据分录实体编码")
    private String bizBillEntryName;
    @ApiParam("业务单据分录id")
    private Long entryId;
    @ApiParam("是否已超计划可用额度")
    private boolean overage;
    @ApiParam("可用额度")
    private List<BalanceQueryAvailableResult> balanceQueryAvailableResultList;
    @ApiParam("可用额度详细信息")
    private List<BalanceQueryResultDetail> balanceQueryResultDetailList;

    /**
     * Only the detail list is created here; the available result list stays null until
     * setBalanceQueryAvailableResultList is called.
     */
    public BalanceQueryResult() {
        this.balanceQueryResultDetailList = new ArrayList<>(16);
    }

    public String getBizBillEntryName() {
        return bizBillEntryName;
    }

    public void setBizBillEntryName(String bizBillEntryName) {
        this.bizBillEntryName = bizBillEntryName;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public List<BalanceQueryResultDetail> getBalanceQueryResultDetailList() {
        return balanceQueryResultDetailList;
    }

    public void setBalanceQueryResultDetailList(List<BalanceQueryResultDetail> balanceQueryResultDetailList) {
        this.balanceQueryResultDetailList = balanceQueryResultDetailList;
    }

    /**
     * Appends to whatever list is current, so after setBalanceQueryResultDetailList(null) this
     * throws NullPointerException.
     */
    public void addBalanceQueryResultDetail(BalanceQueryResultDetail balanceQueryResultDetail) {
        this.balanceQueryResultDetailList.add(balanceQueryResultDetail);
    }

    public boolean isOverage() {
        return overage;
    }

    public void setOverage(boolean overage) {
        this.overage = overage;
    }

    public List<BalanceQueryAvailableResult> getBalanceQueryAvailableResultList() {
        return balanceQueryAvailableResultList;
    }

    public void setBalanceQueryAvailableResultList(List<BalanceQueryAvailableResult> balanceQueryAvailableResultList) {
        this.balanceQueryAvailableResultList = balanceQueryAvailableResultList;
    }

}

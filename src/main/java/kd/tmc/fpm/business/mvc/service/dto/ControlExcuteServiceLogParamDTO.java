/*
 * A plain mutable carrier for one plan control call, with a getter and setter per field, no
 * validation and no defaults, so any field may be null. Java serialization of it works only if
 * BillBizInfo and BillMatchRule are serializable as well.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

/**
 * One call of plan control by a business bill: the bill, the match rule, the operation and the amount.
 */
public class ControlExcuteServiceLogParamDTO implements Serializable {
    private BillBizInfo billBizInfo;
    private String bizOpName;
    private BillMatchRule matchRule;
    /**
     * Kept as BigDecimal so the amount passes through without floating-point rounding.
     */
    private BigDecimal opAmount;
    private PlanExecuteOpType serviceType;
    /**
     * Stored as given; nothing here checks that it is unique.
     */
    private String uniqueId;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BigDecimal getOpAmount() {
        return opAmount;
    }

    public void setOpAmount(BigDecimal opAmount) {
        this.opAmount = opAmount;
    }

    public PlanExecuteOpType getServiceType() {
        return serviceType;
    }

    public void setServiceType(PlanExecuteOpType serviceType) {
        this.serviceType = serviceType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}

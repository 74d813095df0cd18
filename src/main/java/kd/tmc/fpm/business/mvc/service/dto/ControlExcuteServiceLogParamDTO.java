package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class ControlExcuteServiceLogParamDTO implements Serializable {
    private BillBizInfo billBizInfo;
    private BillMatchRule matchRule;
    private BigDecimal opAmount;
    private String uniqueId;
    private String bizOpName;
    private PlanExecuteOpType serviceType;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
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

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public void setServiceType(PlanExecuteOpType serviceType) {
        this.serviceType = serviceType;
    }
}

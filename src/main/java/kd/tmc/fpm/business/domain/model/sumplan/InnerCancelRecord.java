package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class InnerCancelRecord implements Serializable {
    private AmountUnit amountUnit;
    private Object cancelDetailList;
    private Object cancelPeriod;
    private Long currencyId;
    private Long id;
    private Long orgId;
    private Long sumPlanRecordId;
    private String billStatus;
    private Long cancelRuleEntryId;
    private String cancelRuleEntryName;
    private Long cancelRuleId;
    private Date createTime;
    private Long creator;
    private Object currencyMap;
    private Long exchangeRateTableId;
    private List<Long> inflowSubject;
    private Long modifier;
    private Date modifyTime;
    private Long orgReportPeriod;
    private Long orgReportTypeId;
    private List<Long> otherOptionalDim1List;
    private List<Long> otherOptionalDim2List;
    private List<Long> otherOptionalDimList;
    private List<Long> outflowSubject;
    private Date rateDate;
    private Object sumPlanSumType;
    private Long systemId;

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Object getCancelDetailList() {
        return cancelDetailList;
    }

    public void setCancelDetailList(Object cancelDetailList) {
        this.cancelDetailList = cancelDetailList;
    }

    public Object getCancelPeriod() {
        return cancelPeriod;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getId() {
        return id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setCancelRuleEntryId(Long cancelRuleEntryId) {
        this.cancelRuleEntryId = cancelRuleEntryId;
    }

    public void setCancelRuleEntryName(String cancelRuleEntryName) {
        this.cancelRuleEntryName = cancelRuleEntryName;
    }

    public void setCancelRuleId(Long cancelRuleId) {
        this.cancelRuleId = cancelRuleId;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public void setCurrencyMap(Object currencyMap) {
        this.currencyMap = currencyMap;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public void setInflowSubject(List<Long> inflowSubject) {
        this.inflowSubject = inflowSubject;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public void setOrgReportTypeId(Long orgReportTypeId) {
        this.orgReportTypeId = orgReportTypeId;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public void setOutflowSubject(List<Long> outflowSubject) {
        this.outflowSubject = outflowSubject;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public void setSumPlanSumType(Object sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

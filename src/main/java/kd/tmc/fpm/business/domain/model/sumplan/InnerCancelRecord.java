/*
 * Serializable bean for one internal offset record. It holds the bill status, organization,
 * system, report period and type, summary plan record and sum type, offset period, currency
 * fields, exchange rate table and date, cancel rule and rule entry, inflow and outflow subject
 * lists, three optional dimension lists, the difference processing mode, audit fields, and the
 * lists of details and totals. It computes and checks nothing, so every field is null until set
 * and each list is shared by reference with whoever set it. Details and totals sit in separate
 * lists, and nothing here keeps the totals equal to sums over the details.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;

/**
 * The internal offset of a summary plan in one period and currency.
 */
public class InnerCancelRecord implements Serializable {
    /**
     * amountUnit, diffProcessModeType and sumPlanSumType are enum fields that start null, so a
     * switch on any of them throws NullPointerException until it is set.
     */
    private AmountUnit amountUnit;
    /**
     * billStatus is a free String; this class enforces no set of allowed values.
     */
    private String billStatus;
    /**
     * Each InnerCancelDetail carries its own report, organization and subject ids, and nothing
     * here checks them against this record's orgId or subject lists.
     */
    private List<InnerCancelDetail> cancelDetailList;
    /**
     * cancelPeriod and orgReportPeriod are separate Long fields and can hold different ids; this
     * class does not relate them.
     */
    private Long cancelPeriod;
    /**
     * The rule entry is kept both as an id and as a name, and the two are set independently, so
     * the name can be null while the id is set.
     */
    private Long cancelRuleEntryId;
    private String cancelRuleEntryName;
    private Long cancelRuleId;
    /**
     * The field uses the type InnerCancleTotal, spelled as that class is named, while its getter
     * and setter use the name cancelTotalList.
     */
    private List<InnerCancleTotal> cancelTotalList;
    /**
     * createTime, creator, modifier and modifyTime are written only through their setters; nothing
     * here fills them in automatically.
     */
    private Date createTime;
    private Long creator;
    /**
     * currency and currencyId are two separate boxed Long fields with their own accessors. Setting
     * one does not set the other, so a reader has to use whichever one its writer filled.
     */
    private Long currency;
    private Long currencyId;
    /**
     * currencyMap is held as a plain String, not as a Map; any parsing of it happens outside this
     * class.
     */
    private String currencyMap;
    private DiffProcessModeType diffProcessModeType;
    /**
     * exchangeRateTableId and rateDate are independent; a rate date without a table, or a table
     * without a date, is not rejected here.
     */
    private Long exchangeRateTableId;
    private Long id;
    /**
     * inflowSubject and outflowSubject are id lists kept by reference; null and an empty list are
     * both possible values, and a reader sees them differently.
     */
    private List<Long> inflowSubject;
    private Long modifier;
    private Date modifyTime;
    private Long orgId;
    private Long orgReportPeriod;
    private Long orgReportTypeId;
    /**
     * otherOptionalDim1List, otherOptionalDim2List and otherOptionalDimList are three separate id
     * lists, and each stays null until its own setter is called.
     */
    private List<Long> otherOptionalDim1List;
    private List<Long> otherOptionalDim2List;
    private List<Long> otherOptionalDimList;
    private List<Long> outflowSubject;
    private Date rateDate;
    /**
     * The summary plan record is referred to by id only; this record does not hold the summary
     * plan record itself.
     */
    private Long sumPlanRecordId;
    private SumPlanSumType sumPlanSumType;
    private Long systemId;

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public List<InnerCancelDetail> getCancelDetailList() {
        return cancelDetailList;
    }

    public void setCancelDetailList(List<InnerCancelDetail> cancelDetailList) {
        this.cancelDetailList = cancelDetailList;
    }

    public Long getCancelPeriod() {
        return cancelPeriod;
    }

    public void setCancelPeriod(Long cancelPeriod) {
        this.cancelPeriod = cancelPeriod;
    }

    public Long getCancelRuleEntryId() {
        return cancelRuleEntryId;
    }

    public void setCancelRuleEntryId(Long cancelRuleEntryId) {
        this.cancelRuleEntryId = cancelRuleEntryId;
    }

    public String getCancelRuleEntryName() {
        return cancelRuleEntryName;
    }

    public void setCancelRuleEntryName(String cancelRuleEntryName) {
        this.cancelRuleEntryName = cancelRuleEntryName;
    }

    public Long getCancelRuleId() {
        return cancelRuleId;
    }

    public void setCancelRuleId(Long cancelRuleId) {
        this.cancelRuleId = cancelRuleId;
    }

    public List<InnerCancleTotal> getCancelTotalList() {
        return cancelTotalList;
    }

    public void setCancelTotalList(List<InnerCancleTotal> cancelTotalList) {
        this.cancelTotalList = cancelTotalList;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyMap() {
        return currencyMap;
    }

    public void setCurrencyMap(String currencyMap) {
        this.currencyMap = currencyMap;
    }

    public DiffProcessModeType getDiffProcessModeType() {
        return diffProcessModeType;
    }

    public void setDiffProcessModeType(DiffProcessModeType diffProcessModeType) {
        this.diffProcessModeType = diffProcessModeType;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getInflowSubject() {
        return inflowSubject;
    }

    public void setInflowSubject(List<Long> inflowSubject) {
        this.inflowSubject = inflowSubject;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public Long getOrgReportTypeId() {
        return orgReportTypeId;
    }

    public void setOrgReportTypeId(Long orgReportTypeId) {
        this.orgReportTypeId = orgReportTypeId;
    }

    public List<Long> getOtherOptionalDim1List() {
        return otherOptionalDim1List;
    }

    public void setOtherOptionalDim1List(List<Long> otherOptionalDim1List) {
        this.otherOptionalDim1List = otherOptionalDim1List;
    }

    public List<Long> getOtherOptionalDim2List() {
        return otherOptionalDim2List;
    }

    public void setOtherOptionalDim2List(List<Long> otherOptionalDim2List) {
        this.otherOptionalDim2List = otherOptionalDim2List;
    }

    public List<Long> getOtherOptionalDimList() {
        return otherOptionalDimList;
    }

    public void setOtherOptionalDimList(List<Long> otherOptionalDimList) {
        this.otherOptionalDimList = otherOptionalDimList;
    }

    public List<Long> getOutflowSubject() {
        return outflowSubject;
    }

    public void setOutflowSubject(List<Long> outflowSubject) {
        this.outflowSubject = outflowSubject;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public SumPlanSumType getSumPlanSumType() {
        return sumPlanSumType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }
}

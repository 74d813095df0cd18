/*
 * Summarises the execution of one business bill against budget report data. The constructor taking
 * an ExecRecordDTO copies the bill identity, organisation, currencies, execution date and report
 * data id, then sets every amount to BigDecimal.ZERO and every collection to empty. The
 * no-argument constructor instead leaves all fields null, so code reading amounts or collections
 * must know which constructor built the object. Getters hand out the live collections and setters
 * store the given reference, so adding to a returned set or list changes this object directly.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;

/**
 * @Description : 关系预算执行情况表
 */
public class ExecRecordVO implements Serializable {
    /** 账套的主体ID */
    private Long bodySysId;

    /**
     * Business organisation name, copied from the DTO's bizOrg.
     */
    private String bizOrg;

    private String billBizType;

    private String bizBillCode;

    private Long bizBillId;

    /**
     * Entry ids of the business bill. It starts empty because the DTO's single bizBillEntryId is
     * not added by the constructor. As a set, adding the same entry id twice keeps one copy.
     */
    private Set<Long> bizBillEntryIdSet;

    private Long bizBillCurrencyId;

    /**
     * Not taken from the DTO's bizBillAmt; the DTO constructor sets it to zero.
     */
    private BigDecimal bizBillAmt;

    private Date executeDate;

    /**
     * Plan execution operation types held as a list, so unlike the id sets it keeps duplicates and
     * insertion order.
     */
    private List<String> planExecuteOpList;

    /**
     * Pre-occupy, pre-occupy release and remaining pre-occupy amounts are three separate fields.
     * Each is set to zero by the DTO constructor and otherwise changes only through its own setter
     * in this class.
     */
    private BigDecimal preOccupyAmt;

    private BigDecimal preOccupyReleaseAmt;

    private BigDecimal remainPreOccupyAmt;

    /**
     * Starts at zero from the DTO constructor, as does releaseAmt.
     */
    private BigDecimal writeAmt;

    private BigDecimal releaseAmt;

    /**
     * Copied from the DTO's realAmtCurrencyId, a separate source from bizBillCurrencyId, so the
     * two ids can differ.
     */
    private Long realAmtCurrencyId;

    /**
     * Trace information of associated bills. The DTO constructor creates it with initial capacity
     * zero, so the first add grows its backing array.
     */
    private List<ControlTraceInfo> assocBizBillInfoList;
    /** 用来填充明细行的主键ID  */
    private Long reportDataId;

    /**
     * Execution plan ids. It starts empty because the constructor does not copy the DTO's single
     * executePlanId.
     */
    private Set<Long> executePlanIdSet;
    /** 占用的明细行数据ID */
    private Set<Long> holdEntryIdSet;

    /**
     * 累积执行后剩余金额
     */
    private BigDecimal aclRemainAmt;

    public ExecRecordVO() {}

    /**
     * Precondition: execRecordDTO must not be null, because its getters are called with no check.
     * The Date is assigned by reference, so this object and the DTO share the same Date instance.
     */
    public ExecRecordVO(ExecRecordDTO execRecordDTO) {
        bodySysId = execRecordDTO.getBodySysId();
        bizOrg = execRecordDTO.getBizOrg();
        billBizType = execRecordDTO.getBillBizType();
        bizBillCode = execRecordDTO.getBizBillCode();
        bizBillId = execRecordDTO.getBizBillId();
        // Initial capacity 2; the set grows as entries are added.
        bizBillEntryIdSet = new HashSet<>(2);
        bizBillCurrencyId = execRecordDTO.getBizBillCurrencyId();
        // Set to zero instead of the DTO's bizBillAmt.
        bizBillAmt = BigDecimal.ZERO;
        executeDate = execRecordDTO.getExecuteDate();
        planExecuteOpList = new ArrayList<>(2);
        preOccupyAmt = BigDecimal.ZERO;
        preOccupyReleaseAmt = BigDecimal.ZERO;
        remainPreOccupyAmt = BigDecimal.ZERO;
        writeAmt = BigDecimal.ZERO;
        releaseAmt = BigDecimal.ZERO;
        realAmtCurrencyId = execRecordDTO.getRealAmtCurrencyId();
        assocBizBillInfoList = new ArrayList<>(0);
        reportDataId = execRecordDTO.getReportDataId();
        executePlanIdSet = new HashSet<>(2);
        holdEntryIdSet = new HashSet<>(2);
        // Starts at zero; the DTO's aclRemainAmt is not copied.
        aclRemainAmt = BigDecimal.ZERO;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBillBizType() {
        return billBizType;
    }

    public void setBillBizType(String billBizType) {
        this.billBizType = billBizType;
    }

    public String getBizBillCode() {
        return bizBillCode;
    }

    public void setBizBillCode(String bizBillCode) {
        this.bizBillCode = bizBillCode;
    }

    public Long getBizBillCurrencyId() {
        return bizBillCurrencyId;
    }

    public void setBizBillCurrencyId(Long bizBillCurrencyId) {
        this.bizBillCurrencyId = bizBillCurrencyId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getPlanExecuteOpList() {
        return planExecuteOpList;
    }

    /**
     * Stores the given reference; passing null makes getPlanExecuteOpList return null.
     */
    public void setPlanExecuteOpList(List<String> planExecuteOpList) {
        this.planExecuteOpList = planExecuteOpList;
    }

    public BigDecimal getPreOccupyAmt() {
        return preOccupyAmt;
    }

    public void setPreOccupyAmt(BigDecimal preOccupyAmt) {
        this.preOccupyAmt = preOccupyAmt;
    }

    public BigDecimal getPreOccupyReleaseAmt() {
        return preOccupyReleaseAmt;
    }

    public void setPreOccupyReleaseAmt(BigDecimal preOccupyReleaseAmt) {
        this.preOccupyReleaseAmt = preOccupyReleaseAmt;
    }

    public BigDecimal getRemainPreOccupyAmt() {
        return remainPreOccupyAmt;
    }

    public void setRemainPreOccupyAmt(BigDecimal remainPreOccupyAmt) {
        this.remainPreOccupyAmt = remainPreOccupyAmt;
    }

    public BigDecimal getWriteAmt() {
        return writeAmt;
    }

    public void setWriteAmt(BigDecimal writeAmt) {
        this.writeAmt = writeAmt;
    }

    public BigDecimal getReleaseAmt() {
        return releaseAmt;
    }

    public void setReleaseAmt(BigDecimal releaseAmt) {
        this.releaseAmt = releaseAmt;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getBizBillAmt() {
        return bizBillAmt;
    }

    public void setBizBillAmt(BigDecimal bizBillAmt) {
        this.bizBillAmt = bizBillAmt;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public List<ControlTraceInfo> getAssocBizBillInfoList() {
        return assocBizBillInfoList;
    }

    public void setAssocBizBillInfoList(List<ControlTraceInfo> assocBizBillInfoList) {
        this.assocBizBillInfoList = assocBizBillInfoList;
    }

    public Set<Long> getExecutePlanIdSet() {
        return executePlanIdSet;
    }

    public void setExecutePlanIdSet(Set<Long> executePlanIdSet) {
        this.executePlanIdSet = executePlanIdSet;
    }

    public Set<Long> getHoldEntryIdSet() {
        return holdEntryIdSet;
    }

    public void setHoldEntryIdSet(Set<Long> holdEntryIdSet) {
        this.holdEntryIdSet = holdEntryIdSet;
    }

    public Set<Long> getBizBillEntryIdSet() {
        return bizBillEntryIdSet;
    }

    public void setBizBillEntryIdSet(Set<Long> bizBillEntryIdSet) {
        this.bizBillEntryIdSet = bizBillEntryIdSet;
    }

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Long getRealAmtCurrencyId() {
        return realAmtCurrencyId;
    }

    public void setRealAmtCurrencyId(Long realAmtCurrencyId) {
        this.realAmtCurrencyId = realAmtCurrencyId;
    }

    public BigDecimal getAclRemainAmt() {
        return aclRemainAmt;
    }

    public void setAclRemainAmt(BigDecimal aclRemainAmt) {
        this.aclRemainAmt = aclRemainAmt;
    }
}

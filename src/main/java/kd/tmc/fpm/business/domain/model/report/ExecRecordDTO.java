/*
 * Carries one execution record of a business bill against a plan. It holds the bill's identity,
 * organisation, currency and amount, the execution date and operation type, the report data row
 * and execution plan it touches, any pre-occupy record, and the realised amount with its own
 * currency. ExecRecordVO's constructor copies most of these fields to seed a summary. It does not
 * copy bizBillAmt, bizBillEntryId, planExecuteOpType, realAmt, executePlanId, preOccupyRecordId or
 * aclRemainAmt. Every field is an object type with no initialiser, so any value not set reads as
 * null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Implements Serializable, and all field types here (Long, String, BigDecimal, Date) are
 * serializable, so an instance can be written out whole.
 */
public class ExecRecordDTO implements Serializable {

    /** 主体系统ID */
    private Long bodySysId;
    /** 业务组织(名称) */
    private String bizOrg;
    /** 业务单据类型 */
    private String bizBillCodeTypePlaceholderUnused;
    /**
     * Holds the bill business type string that ExecRecordVO copies unchanged into its own
     * billBizType; the comment above describes the preceding field, not this one.
     */
    private String billBizType;
    /** 单据编号 */
    private String bizBillCode;
    /** 业务单据ID */
    private Long bizBillId;
    /** 业务单据分录ID */
    private Long bizBillEntryId;
    /** 原始单据币别ID */
    private Long bizBillCurrencyId;
    /** 原始单据执行金额 */
    private BigDecimal bizBillAmt;

    /** 执行日期 */
    private Date executeDate;
    /** 方案执行方式 */
    private String planExecuteOpType;
    /** 明细行ID */
    private Long reportDataId;
    /** 实际执行金额 */
    private BigDecimal realAmt;
    /**
     * Currency of realAmt, kept apart from bizBillCurrencyId so the realised amount and the
     * original bill amount can carry different currency ids. ExecRecordVO copies this id but not
     * realAmt itself.
     */
    private Long realAmtCurrencyId;
    /** 执行方案ID */
    private Long executePlanId;
    /** 占用记录ID */
    private Long preOccupyRecordId;
    /** 累积执行后剩余金额 */
    private BigDecimal aclRemainAmt;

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

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getExecutePlanId() {
        return executePlanId;
    }

    public void setExecutePlanId(Long executePlanId) {
        this.executePlanId = executePlanId;
    }

    /**
     * ExecRecordVO ignores this value and starts its own bizBillAmt at zero, so a summary built
     * from this DTO does not carry the bill amount until a caller sets it.
     */
    public BigDecimal getBizBillAmt() {
        return bizBillAmt;
    }

    public void setBizBillAmt(BigDecimal bizBillAmt) {
        this.bizBillAmt = bizBillAmt;
    }

    public Long getPreOccupyRecordId() {
        return preOccupyRecordId;
    }

    public void setPreOccupyRecordId(Long preOccupyRecordId) {
        this.preOccupyRecordId = preOccupyRecordId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    /**
     * Only a single entry id is held here. ExecRecordVO keeps an entry id set that its constructor
     * creates empty, so this entry is not added to it.
     */
    public Long getBizBillEntryId() {
        return bizBillEntryId;
    }

    public void setBizBillEntryId(Long bizBillEntryId) {
        this.bizBillEntryId = bizBillEntryId;
    }

    public String getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(String planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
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

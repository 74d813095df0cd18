/*
 * Carries one detail row of plan execution records on top of the fields inherited from
 * ExecRecordVO. It holds the execution plan and its operation with status and failure text, the
 * bill id, number and status, the report org and report type ids, and the subject and currency
 * member ids. It also holds the rate, the reported amount, the creator and the creation time. It
 * keeps plain state only, with getters and setters and no checks.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Every field here is an object type and starts null, so a row built without setters has no zero
 * amounts or ids, and callers that sum or compare must handle null.
 */
public class ExecDetailRecordVO extends ExecRecordVO {

    /**
     * 执行方案id
     */
    private Long executePlanId;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 执行方案操作
     */
    private String planExecuteOp;

    /**
     * 执行方案操作状态
     */
    private String execOpStatus;

    /**
     *执行方案操作失败原因
     */
    private String execFailReason;

    /**
     * 报表组织维度id
     */
    private Long reportOrgId;

    /**
     * 报表类型维度id
     */
    private Long reportTypeId;

    /**
     * 科目成员id
     */
    private Long subjectMemId;

    /**
     * 币种成员id
     */
    private Long currencyMemId;

    /**
     * 汇率
     */
    private BigDecimal rate;

    /**
     * 汇报原币金额
     */
    private BigDecimal realAmt;

    /**
     * 单据状态
     */
    private String billStatus;

    /**
     * 创建者id
     */
    private Long creatorId;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 单据id
     */
    private Long billId;

    public Long getExecutePlanId() {
        return executePlanId;
    }

    public void setExecutePlanId(Long executePlanId) {
        this.executePlanId = executePlanId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getPlanExecuteOp() {
        return planExecuteOp;
    }

    public void setPlanExecuteOp(String planExecuteOp) {
        this.planExecuteOp = planExecuteOp;
    }

    /**
     * The operation status, the operation and the bill status are free strings with no validation,
     * so each holds whatever value the caller sets.
     */
    public String getExecOpStatus() {
        return execOpStatus;
    }

    public void setExecOpStatus(String execOpStatus) {
        this.execOpStatus = execOpStatus;
    }

    public String getExecFailReason() {
        return execFailReason;
    }

    public void setExecFailReason(String execFailReason) {
        this.execFailReason = execFailReason;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getSubjectMemId() {
        return subjectMemId;
    }

    public void setSubjectMemId(Long subjectMemId) {
        this.subjectMemId = subjectMemId;
    }

    public Long getCurrencyMemId() {
        return currencyMemId;
    }

    public void setCurrencyMemId(Long currencyMemId) {
        this.currencyMemId = currencyMemId;
    }

    /**
     * BigDecimal equals also compares scale, so 1.0 and 1.00 are not equal there; use compareTo
     * when testing rate or realAmt.
     */
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Returns the stored Date object itself, and the setter keeps the caller's instance, so
     * changes to that Date show up in this record.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }
}

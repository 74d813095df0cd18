/*
 * Carries one approved amount for a report data row, together with its original amount, the amount
 * stored in the database and an approved flag. getDataBaseApproveAmt supplies the stored amount,
 * falling back to the original approved amount when none is set, and isUpdate compares that
 * against the current approvedAmt to tell whether an approved row has a changed amount. amountUnit
 * is transient, so Java serialization does not write it and it is null after deserialization.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.NumberUtils;

public class ApprovedAmountAmtDetailInfo implements Serializable {

    private Long id;
    private Long entityId;
    private Long reportId;
    private Long reportDataId;
    private BigDecimal approvedAmt;
    private BigDecimal originalApprovedAmt;
    private String evalAdjustReason;
    private Boolean evalDetail;
    private String planReportNumber;
    private Long fillUser;
    /**
     * Marked transient, so it is not written by Java serialization.
     */
    private transient AmountUnit amountUnit;
    //数据库存的审批金额
    private BigDecimal dataBaseApproveAmt;

    /**
     * A primitive that defaults to false, so isUpdate returns false until setApproved(true) is
     * called.
     */
    private boolean approved;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalAdjustReason(String evalAdjustReason) {
        this.evalAdjustReason = evalAdjustReason;
    }

    public String getPlanReportNumber() {
        return planReportNumber;
    }

    public void setPlanReportNumber(String planReportNumber) {
        this.planReportNumber = planReportNumber;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public Boolean getEvalDetail() {
        return evalDetail;
    }

    public void setEvalDetail(Boolean evalDetail) {
        this.evalDetail = evalDetail;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public BigDecimal getOriginalApprovedAmt() {
        return originalApprovedAmt;
    }

    public void setOriginalApprovedAmt(BigDecimal originalApprovedAmt) {
        this.originalApprovedAmt = originalApprovedAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }


    /**
     * Uses originalApprovedAmt, passed through CommonUtils.getBigDecimalValue, as the default
     * given to getValueOrDefault, so a row with no stored amount is compared as if its original
     * approved amount had been stored.
     */
    public BigDecimal getDataBaseApproveAmt() {
        return CommonUtils.getValueOrDefault(dataBaseApproveAmt, CommonUtils.getBigDecimalValue(originalApprovedAmt));
    }

    public void setDataBaseApproveAmt(BigDecimal dataBaseApproveAmt) {
        this.dataBaseApproveAmt = dataBaseApproveAmt;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }


    /**
     * True only for approved rows whose amount changed; for example approved, dataBaseApproveAmt
     * unset, originalApprovedAmt 100 and approvedAmt 120 compares 100 with 120 and returns true,
     * while an unapproved row returns false before any comparison.
     */
    public boolean isUpdate(){
        return approved && NumberUtils.notEquals(getDataBaseApproveAmt(), CommonUtils.getBigDecimalValue(approvedAmt));
    }

    @Override
    public String toString() {
        // Leaves out id, entityId, dataBaseApproveAmt and approved, so two rows that differ only
        // in those fields print the same.
        return "ApprovedAmountAmtDetailInfo{" +
                "reportId=" + reportId +
                ", reportDataId=" + reportDataId +
                ", approvedAmt=" + approvedAmt +
                ", originalApprovedAmt=" + originalApprovedAmt +
                ", evalAdjustReason='" + evalAdjustReason + '\'' +
                ", evalDetail=" + evalDetail +
                ", planReportNumber='" + planReportNumber + '\'' +
                ", fillUser=" + fillUser + '\'' +
                ", amountUnit=" + amountUnit +
                '}';
    }
}

/*
 * Serializable bean for one line of an internal offset. It holds three BigDecimal amounts,
 * organization, company and our-side organization ids, a correspondence organization name, an
 * offset batch number, three other-dimension ids, report, report data, settle type and subject
 * ids, and a report number. The fields are stored through plain getters and setters with no checks
 * and no derived values. So every field is null until set, and any relation between the amounts
 * has to be kept by the code that fills the line.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One line of an internal offset: the organizations, subject and amounts offset.
 */
public class InnerCancelDetail implements Serializable {
    /**
     * avCancelAmt, balanceAmt and cancelAmt are each set on their own; nothing here computes one
     * from the others or rejects a null or negative value. A reader cannot count on balanceAmt
     * being equal to avCancelAmt minus cancelAmt, for example.
     */
    private BigDecimal avCancelAmt;
    private BigDecimal balanceAmt;
    private BigDecimal cancelAmt;
    /**
     * companyId, orgId and ourSideOrg are three separate ids; nothing here requires them to match
     * or to differ.
     */
    private Long companyId;
    /**
     * The correspondence organization is the only party held as a name String rather than an id,
     * so this line gives no id to join it on.
     */
    private String correspondenceOrgName;
    private String offsetBatchNumber;
    private Long orgId;
    /**
     * otherDimId, otherDimId1 and otherDimId2 are three independent boxed Long slots, and each
     * stays null until its own setter is called.
     */
    private Long otherDimId;
    private Long otherDimId1;
    private Long otherDimId2;
    private Long ourSideOrg;
    /**
     * reportId, reportDataId and reportNumber refer to the same report only if whoever fills the
     * line sets them that way; nothing here ties them together.
     */
    private Long reportDataId;
    private Long reportId;
    private String reportNumber;
    private Long settleTypeId;
    private Long subjectId;

    public BigDecimal getAvCancelAmt() {
        return avCancelAmt;
    }

    public void setAvCancelAmt(BigDecimal avCancelAmt) {
        this.avCancelAmt = avCancelAmt;
    }

    public BigDecimal getBalanceAmt() {
        return balanceAmt;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public BigDecimal getCancelAmt() {
        return cancelAmt;
    }

    public void setCancelAmt(BigDecimal cancelAmt) {
        this.cancelAmt = cancelAmt;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getCorrespondenceOrgName() {
        return correspondenceOrgName;
    }

    public void setCorrespondenceOrgName(String correspondenceOrgName) {
        this.correspondenceOrgName = correspondenceOrgName;
    }

    public String getOffsetBatchNumber() {
        return offsetBatchNumber;
    }

    public void setOffsetBatchNumber(String offsetBatchNumber) {
        this.offsetBatchNumber = offsetBatchNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOtherDimId() {
        return otherDimId;
    }

    public void setOtherDimId(Long otherDimId) {
        this.otherDimId = otherDimId;
    }

    public Long getOtherDimId1() {
        return otherDimId1;
    }

    public void setOtherDimId1(Long otherDimId1) {
        this.otherDimId1 = otherDimId1;
    }

    public Long getOtherDimId2() {
        return otherDimId2;
    }

    public void setOtherDimId2(Long otherDimId2) {
        this.otherDimId2 = otherDimId2;
    }

    public Long getOurSideOrg() {
        return ourSideOrg;
    }

    public void setOurSideOrg(Long ourSideOrg) {
        this.ourSideOrg = ourSideOrg;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }
}

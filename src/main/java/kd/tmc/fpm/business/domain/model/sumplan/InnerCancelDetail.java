package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

public class InnerCancelDetail implements Serializable {
    private BigDecimal avCancelAmt;
    private BigDecimal cancelAmt;
    private Long orgId;
    private BigDecimal balanceAmt;
    private String correspondenceOrgName;
    private String offsetBatchNumber;
    private Long otherDimId;
    private Long otherDimId1;
    private Long otherDimId2;
    private Long ourSideOrg;
    private Long reportDataId;
    private Long reportId;
    private Long subjectId;

    public BigDecimal getAvCancelAmt() {
        return avCancelAmt;
    }

    public void setAvCancelAmt(BigDecimal avCancelAmt) {
        this.avCancelAmt = avCancelAmt;
    }

    public BigDecimal getCancelAmt() {
        return cancelAmt;
    }

    public void setCancelAmt(BigDecimal cancelAmt) {
        this.cancelAmt = cancelAmt;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setBalanceAmt(BigDecimal balanceAmt) {
        this.balanceAmt = balanceAmt;
    }

    public void setCorrespondenceOrgName(String correspondenceOrgName) {
        this.correspondenceOrgName = correspondenceOrgName;
    }

    public void setOffsetBatchNumber(String offsetBatchNumber) {
        this.offsetBatchNumber = offsetBatchNumber;
    }

    public void setOtherDimId(Long otherDimId) {
        this.otherDimId = otherDimId;
    }

    public void setOtherDimId1(Long otherDimId1) {
        this.otherDimId1 = otherDimId1;
    }

    public void setOtherDimId2(Long otherDimId2) {
        this.otherDimId2 = otherDimId2;
    }

    public void setOurSideOrg(Long ourSideOrg) {
        this.ourSideOrg = ourSideOrg;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }
}

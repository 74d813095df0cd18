package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class EvalReportData implements Serializable {
    private List<TemplateDim> dimList;
    private List<List<Object>> dimValList;
    private Long id;
    private BigDecimal originalPlanAmt;
    private BigDecimal reportPlanAmt;
    private Long approvalReportDataId;
    private String reportDataIdStr;

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public Long getId() {
        return id;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public BigDecimal getReportPlanAmt() {
        return reportPlanAmt;
    }

    public void setApprovalReportDataId(Long approvalReportDataId) {
        this.approvalReportDataId = approvalReportDataId;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }
}

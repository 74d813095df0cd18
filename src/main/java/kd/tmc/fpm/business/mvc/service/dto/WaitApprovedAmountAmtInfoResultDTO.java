package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.service.fundsys.exportandimport.period.PeriodMemTree;

public class WaitApprovedAmountAmtInfoResultDTO implements Serializable {
    private Long childTemplateId;
    private List<PeriodMemTree> children;
    private BigDecimal evaluateAmt;
    private Long fillUser;
    private int level;
    private Report report;
    private ReportData reportData;
    private String fillWay;
    private Long parentSubjectId;
    private boolean subFormula;

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public List<PeriodMemTree> getChildren() {
        return children;
    }

    public BigDecimal getEvaluateAmt() {
        return evaluateAmt;
    }

    public void setEvaluateAmt(BigDecimal evaluateAmt) {
        this.evaluateAmt = evaluateAmt;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public void setParentSubjectId(Long parentSubjectId) {
        this.parentSubjectId = parentSubjectId;
    }

    public void setSubFormula(boolean subFormula) {
        this.subFormula = subFormula;
    }
}

/*
 * One row of the amounts waiting for approval: a report and its report data, the evaluated amount,
 * the level, the fill user and fill way, a parentSubjectId, a subFormula flag and a list of child
 * rows. Because each row holds child rows, rows form a tree. copy makes a shallow copy of a row
 * without its children.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * One row of the amounts waiting for approval: the report data, its evaluated amount and how it is filled.
 */
public class WaitApprovedAmountAmtInfoResultDTO implements Serializable {
    private Long childTemplateId;
    private BigDecimal evaluateAmt;
    private Long fillUser;
    /**
     * A primitive int, so 0 when never set.
     */
    private int level;
    private Report report;
    private ReportData reportData;
    private String fillWay;
    private Long parentSubjectId;
    private boolean subFormula;

    /**
     * Starts as an empty list and has no setter, so getChildren never returns null; children are
     * added through the list it returns.
     */
    private List<WaitApprovedAmountAmtInfoResultDTO> children = new ArrayList<>();

    public List<WaitApprovedAmountAmtInfoResultDTO> getChildren() {
        return children;
    }

    /**
     * A copy of this result without its children.
     */
    public WaitApprovedAmountAmtInfoResultDTO copy() {
        // The copy gets its own empty children list, while report and reportData are the same
        // objects. For a row with 3 children the copy has 0; setting the copy's evaluateAmt leaves
        // the original as it was, but changing the copy's ReportData also changes the original's.
        WaitApprovedAmountAmtInfoResultDTO copy = new WaitApprovedAmountAmtInfoResultDTO();
        copy.childTemplateId = childTemplateId;
        copy.evaluateAmt = evaluateAmt;
        copy.fillUser = fillUser;
        copy.level = level;
        copy.report = report;
        copy.reportData = reportData;
        copy.fillWay = fillWay;
        copy.parentSubjectId = parentSubjectId;
        copy.subFormula = subFormula;
        return copy;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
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

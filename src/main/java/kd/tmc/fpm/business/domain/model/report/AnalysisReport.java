/*
 * Extends Report with settings for analysis. sumDimensionIds starts as an empty list and is filled
 * through addSumDimensionId, which returns the report for chaining; needClean depends only on
 * whether that list has entries. flow, needSum and statisticsDim have setters but no getters in
 * this class.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;

/**
 * An analysis report: a report built for analysis from the plan data of one or more organizations.
 */
public class AnalysisReport extends Report {
    private AnalysisReportType analysisReportType;
    private Long reportCurrency;
    private Map<Long, Long> subjectMapSubjectFlowDimMap;
    private List<Long> sumDimensionIds;
    private String flow;
    private boolean needSum;
    private Long statisticsDim;

    private static final long serialVersionUID = 1L;

    public AnalysisReport() {
        // Created here so that addSumDimensionId and needClean never meet null; there is no setter
        // to replace the list.
        this.sumDimensionIds = new ArrayList<>();
    }

    /**
     * Adds a dimension whose members are summed across the page.
     */
    public AnalysisReport addSumDimensionId(Long dimensionId) {
        // Duplicates are kept, so adding the same id twice stores it twice.
        sumDimensionIds.add(dimensionId);
        return this;
    }

    /**
     * Data must be cleaned and summed again when some dimension is summed across the page.
     */
    public boolean needClean() {
        return !sumDimensionIds.isEmpty();
    }

    public boolean isContainDetailReportType() {
        // Null-safe: false when the report has no period type, or when its period type has no
        // detail period type.
        return getReportPeriodType() != null && getReportPeriodType().getDetailPeriodType() != null;
    }

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Map<Long, Long> getSubjectMapSubjectFlowDimMap() {
        return subjectMapSubjectFlowDimMap;
    }

    public void setSubjectMapSubjectFlowDimMap(Map<Long, Long> subjectMapSubjectFlowDimMap) {
        this.subjectMapSubjectFlowDimMap = subjectMapSubjectFlowDimMap;
    }

    /**
     * Returns the live list, so a caller that adds to it changes what needClean returns.
     */
    public List<Long> getSumDimensionIds() {
        return sumDimensionIds;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public void setStatisticsDim(Long statisticsDim) {
        this.statisticsDim = statisticsDim;
    }
}

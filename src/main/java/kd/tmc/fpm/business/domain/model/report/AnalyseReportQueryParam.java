/*
 * Groups the inputs of an analysis report query into one serializable holder: a fund plan system,
 * an AnalysisHeader with the filter selections, and the dimensions for a summary report, with no
 * logic beyond getters and setters.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class AnalyseReportQueryParam implements Serializable {

    private FundPlanSystem system;

    private AnalysisHeader analysisHeader;

    //汇总报表维度
    private List<Dimension> summaryDimIdList;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public AnalysisHeader getAnalysisHeader() {
        return analysisHeader;
    }

    public void setAnalysisHeader(AnalysisHeader analysisHeader) {
        this.analysisHeader = analysisHeader;
    }

    /**
     * Returns the stored list itself, which holds Dimension objects rather than ids, so edits by
     * the caller change this parameter.
     */
    public List<Dimension> getSummaryDimIdList() {
        return summaryDimIdList;
    }

    public void setSummaryDimIdList(List<Dimension> summaryDimIdList) {
        this.summaryDimIdList = summaryDimIdList;
    }
}

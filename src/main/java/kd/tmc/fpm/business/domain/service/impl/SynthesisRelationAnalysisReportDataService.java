package kd.tmc.fpm.business.domain.service.impl;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * Queries the data of a synthesis report from the relational store; the synthesis query processor
 * narrows it to the chosen periods and to the table type of the template.
 */
public class SynthesisRelationAnalysisReportDataService extends ReportSearchRelationAnalysisReportDataService {

    /**
     * Behaves as the parent; any narrowing comes from the query processors.
     */
    public SynthesisRelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
    }
}

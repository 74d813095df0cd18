package kd.tmc.fpm.business.domain.service.impl;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * Queries the data of a synthesis report from the multidimensional store.
 */
public class SynthesisShrekAnalysisReportDataService extends ShrekAnalysisReportDataService {

    /**
     * Same query as the parent: main table only unless a processor changes it.
     */
    public SynthesisShrekAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
    }
}

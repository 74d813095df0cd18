package kd.tmc.fpm.business.domain.service.impl;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;

/**
 * Plan execution analysis: the report of the analysis template chosen in the header, with plan,
 * lock and actual amounts read from the report data; the metric values are filled by the outer
 * metric value stage.
 */
public class PlanExecAnalysisReportDataBuildServiceImpl extends MultiAnalysisReportDataBuildServiceImpl {

    public PlanExecAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    /**
     * Execution amounts are read from the report data itself, where they are kept up to date by
     * every control request.
     */
    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        // Unlike the parent, the multidimensional setting is not consulted; dynamicCalculate is
        // switched on for this service.
        return addDimensionMemberRules(new ReportSearchRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                .dynamicCalculate());
    }
}

package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * Queries the multidimensional store when multidimensional query is turned on, and the relational
 * store otherwise, with the same dimensions, members and processors.
 */
public class RelationShrekAnalysisReportDataServiceAdapter extends ShrekAnalysisReportDataService {

    private final ReportSearchRelationAnalysisReportDataService relationDataService;

    public RelationShrekAnalysisReportDataServiceAdapter(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        this.relationDataService = new ReportSearchRelationAnalysisReportDataService(fundPlanSystem, analysisReport, queryAllDimensionIds);
    }

    @Override
    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor queryConditionProcessor) {
        // The relational query runs in relationDataService, so it gets the processors as well.
        relationDataService.addQueryConditionProcessor(queryConditionProcessor);
        return super.addQueryConditionProcessor(queryConditionProcessor);
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery")) {
            return super.queryReportDataList();
        }
        // The relational query runs over the dimensions and members resolved here.
        relationDataService.getDimensionList().addAll(dimensionList);
        relationDataService.getDimValList().addAll(dimValList);
        return relationDataService.queryReportDataList();
    }
}

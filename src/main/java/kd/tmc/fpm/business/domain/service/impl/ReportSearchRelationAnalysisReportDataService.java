/*
 * Queries report data for an analysis report through IReportDataQueryService. The constructor
 * registers a relation query-condition processor. queryReportDataList fills a main-table query
 * from the inherited dimension and value lists and lets empty and custom members be added. It
 * applies beforeSearch, logs the dimensions and converts the results into ReportData.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ReportSearchRelationAnalysisReportDataService extends AbstractAnalysisReportDataService{

    /**
     * The query service is fetched from the service factory once, when each instance is created.
     */
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    public ReportSearchRelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        // 添加查询条件
        addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }


    @Override
    protected List<ReportData> queryReportDataList() {
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(dimensionList);
        // 维度成员值
        queryDTO.setDimValList(dimValList);
        // 查主表
        queryDTO.setMainTable(true);
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        addEmptyMemberIfNeed();
        addCustomMemberIfNeed();
        // beforeSearch runs after all fields and extra members are set, so it gets the final say
        // on the query object.
        beforeSearch(queryDTO);
        logger.info("查询维度:{}，查询维度的成员：{}",
                this.dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()),
                this.dimValList);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDTO);
        return ReportHelper.convert(reportDataQueryResults);
    }
}

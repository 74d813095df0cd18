/*
 * Runs an analysis report's data query against the multidimensional store. It packs the system,
 * the resolved dimensions and their member values, the dimensions to query in full, and the
 * dynamic-calculation flag into a query DTO. It then lets the registered processors adjust the
 * DTO, logs the query, and converts the results into report data. The lists, ids and flag are
 * fields inherited from the abstract parent service.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Queries main-table report data from the multidimensional store for the resolved dimensions and
 * members, with the query conditions of the processors applied.
 */
public class ShrekAnalysisReportDataService extends AbstractAnalysisReportDataService {

    /**
     * Fetched once per instance from the service factory and used for every query this instance
     * runs.
     */
    private final IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    public ShrekAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        ShrekReportDataQueryDTO queryDTO = new ShrekReportDataQueryDTO();
        queryDTO.setSystem(fundPlanSystem);
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValIdList(dimValList);
        queryDTO.setQueryAllDimensionIds(queryAllDimensionIds);
        // main table data only
        queryDTO.setMainTable(true);
        queryDTO.setDynamicCalculate(dynamicCalculate);
        // Runs the query condition processors on the filled DTO, so a processor can override any
        // field set above, including the main-table flag.
        beforeSearch(queryDTO);
        logger.info("多维查询维度:{}，查询维度的成员：{}",
                dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()), dimValList);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportDataByShrek(queryDTO);
        return ReportHelper.convert(reportDataQueryResults);
    }
}

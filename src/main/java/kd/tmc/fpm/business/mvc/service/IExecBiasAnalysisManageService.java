/*
 * Operations on an execution bias analysis report held in a report data manager with a cell data
 * source: loading plain or summary reports, editing cells, then saving, submitting, deleting or
 * closing. Each operation returns an FpmOperateResult that wraps its payload.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Loads, edits, saves, submits and deletes execution bias analysis reports.
 */
public interface IExecBiasAnalysisManageService {

    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id);

    FpmOperateResult<Void> closeExecBiasAnalysReport(IReportDataManagerV2 manager);

    /**
     * There are two loadReport overloads: this one takes a system id, and the next takes a metric
     * header instead.
     */
    FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long systemId, IFpmPageCacheService cacheService);

    FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, IFpmPageCacheService cacheService, MetricHeader metricHeader);

    FpmOperateResult<IReportDataManagerV2> loadSumReport(Long id, Long systemId, SumPlanHeader sumPlanHeader, IFpmPageCacheService cacheService);

    /**
     * The payload is the list of cells, not the manager.
     */
    FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, List<CellDataUpdateInfo> updateInfoList);

    FpmOperateResult<IReportDataManagerV2> submit(IReportDataManagerV2 manager, CellDataSource dataSource, Long id);

    FpmOperateResult<IReportDataManagerV2> delete(IReportDataManagerV2 dataManager, CellDataSource dataSource, Long id);

    /**
     * Takes pageDimS and a metric header along with the manager and data source, and yields a
     * ReportCalcModel.
     */
    FpmOperateResult<ReportCalcModel> loadReportCalcModelByMetricHeader(IReportDataManagerV2 manager, List<Long> pageDimS, CellDataSource dataSource, MetricHeader metricHeader);
}

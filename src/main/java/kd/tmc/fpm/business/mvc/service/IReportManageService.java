/*
 * Declares the report page operations: loading, the calculation model, saving, cell and total-row
 * updates, copying, F7 filters, audit and submit steps, plan closing, row deletion and smart value
 * fetching. Every method wraps its payload in an FpmOperateResult. Only loadReport and
 * loadReportByParam start from ids or a query parameter plus a page cache service. Every other
 * method takes an IReportDataManagerV2 as its first argument, so a caller needs a loaded data
 * manager before using them, and most of them also take the page's CellDataSource.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 报表取数、保存等服务
 */
public interface IReportManageService {

    FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long templateId, boolean scope, IFpmPageCacheService fpmPageCacheService);

    FpmOperateResult<IReportDataManagerV2> loadReportByParam(BizReportQueryParam param, IFpmPageCacheService fpmPageCacheService);

    /**
     * 根据维度筛选器获取计算报表模型
     */
    FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManagerV2 dataManager, List<Long> dimIdList, boolean scope, CellDataSource dataSource);

    /**
     * 保存报表
     */
    FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager, CellDataSource dataSource);

    /**
     * updateReportData and updateTotalRows take the same kind of list of CellDataUpdateInfo, while
     * clearTotalRows needs only the data manager and data source.
     */
    FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 dataManager, CellDataSource dataSource, List<CellDataUpdateInfo> cellDataUpdateInfos);

    FpmOperateResult<List<Cell>> updateTotalRows(IReportDataManagerV2 dataManager, CellDataSource dataSource, List<CellDataUpdateInfo> cellDataUpdateInfos);

    FpmOperateResult<List<Cell>> clearTotalRows(IReportDataManagerV2 dataManager, CellDataSource dataSource);

    FpmOperateResult<List<Cell>> copyDataHandle(IReportDataManagerV2 dataManager, CellDataSource dataSource, List<CopyDataInfo> copyDataInfos);

    /**
     * row and column locate a cell in the grid, and f7Column names the column whose F7 filters
     * come back as a list of QFilter.
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, CellDataSource dataSource, int row, int column, String f7Column);

    FpmOperateResult<IReportDataManagerV2> audit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<IReportDataManagerV2> unAudit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<Boolean> submit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    FpmOperateResult<IReportDataManagerV2> unSubmit(IReportDataManagerV2 dataManager, CellDataSource cellDataSource);

    /**
     * closeReportPlan is the only method here that takes no CellDataSource, and it returns no
     * payload (Void).
     */
    FpmOperateResult<Void> closeReportPlan(IReportDataManagerV2 dataManager);

    FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource dataSource, AskExecuteEvent eve);

    FpmOperateResult<IReportDataManagerV2> smartGetVal(IReportDataManagerV2 dataManager, CellDataSource dataSource, boolean async);
}

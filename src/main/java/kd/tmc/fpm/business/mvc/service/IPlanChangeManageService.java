/*
 * Operations on a plan change sheet backed by a report data manager: loading it for a change id
 * and a report, editing, copying and deleting rows, saving and auditing, and giving F7 lookup
 * filters. Every result comes wrapped in FpmOperateResult.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Loads, edits, copies, saves and audits plan changes.
 */
public interface IPlanChangeManageService {

    FpmOperateResult<IReportDataManagerV2> load(Long changeId, Long reportId, String pageId, PlanChangeHeader changeHeader, IFpmPageCacheService cacheService);

    /**
     * Same as the other load, but with pageDimS passed in explicitly.
     */
    FpmOperateResult<IReportDataManagerV2> load(Long changeId, Long reportId, List<Long> pageDimS, String pageId, PlanChangeHeader changeHeader, IFpmPageCacheService cacheService);

    FpmOperateResult<List<Cell>> update(IReportDataManagerV2 manager, List<CellDataUpdateInfo> updateCells, CellDataSource dataSource);

    /**
     * audit and updateCellData take the older IReportDataManager, while the other methods take
     * IReportDataManagerV2, so callers must hold the matching manager type.
     */
    FpmOperateResult<IReportDataManager> audit(IReportDataManager manager);

    FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 manager, List<CopyDataInfo> copyDataInfoList, CellDataSource cellDataSource);

    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 manager, PlanChangeRecord pc, CellDataSource cellDataSource);

    /**
     * The column is given both by the int col and by a name, and the payload is a list of QFilter
     * conditions.
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 manager, int col, String name, CellDataSource cellDataSource);

    FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager manager, List<CellDataUpdateInfo> updateInfoList);

    /**
     * Row deletion is driven by the AskExecuteEvent passed in from the spread.
     */
    FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 manager, CellDataSource dataSource, AskExecuteEvent event);
}

/*
 * Contract for a serializable manager of one report's data. It exposes the report's template, fund
 * plan system, id, page id and current calc model, and applies cell edits that also run the
 * dependent formulas. Edits arrive as CellDataUpdateInfo items together with a CellDataSource, and
 * the list-based paths skip the submit-cell refresh. Cells the page has to redraw are read through
 * getNeedUpdateValList. The calc model can be swapped through its setter, and updateFormulaManager
 * takes no arguments, so it works only from state the manager already holds.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 单据报表数据管理类
 *
 */
public interface IReportDataManagerV2 extends Serializable {
    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    Long getReportId();

    String getPageId();

    /**
     * 更新单个科目列单元格数据，并执行相关计算公式
     * displayType不为null时会用于计算提交单元格数值
     * @param cellDataUpdateInfo
     * @param dataSource
     */
    void updateSingleCellData(CellDataUpdateInfo cellDataUpdateInfo, CellDataSource dataSource);

    /**
     * 更新单元格数据，并执行相关计算公式
     * （数据来源一般为单据中的科目分录，将分录值更新到报表模版对应的单元格中 displayType为null，为性能考虑这里不会进行提交单元格更新）
     * @param cellDataUpdateInfoList
     * @param dataSource
     */
    void updateCellData(List<CellDataUpdateInfo> cellDataUpdateInfoList, CellDataSource dataSource);

    /**
     * 强制走dag计算更新单元格数据，并执行相关计算公式
     * （数据来源一般为单据中的科目分录，将分录值更新到报表模版对应的单元格中 displayType为null，为性能考虑这里不会进行提交单元格更新）
     * @param cellDataUpdateInfoList
     * @param dataSource
     */
    void updateCellDataForceDAG(List<CellDataUpdateInfo> cellDataUpdateInfoList, CellDataSource dataSource);

    /**
     * 更新合计行数据，并执行相关计算公式
     * （数据来源一般为单据中的合计行，将合计行值更新到报表模版对应的单元格中 displayType为null，为性能考虑这里不会进行提交单元格更新）
     * @param cellDataUpdateInfoList
     * @param dataSource
     */
    void updateTotalRows(List<CellDataUpdateInfo> cellDataUpdateInfoList, CellDataSource dataSource);

    /**
     * 清空合计行数据
     */
    void clearTotalRows(CellDataSource dataSource);

    //获取要更新单据界面的单元格
    List<Cell> getNeedUpdateValList();

    //把模版和模型中的数据反向更新到数据接收器中
    void reverseDataToReportDataReceiver(CellDataSource dataSource, ISpreadDataReceiver reportDataReceiver);

    /**
     * The page cache service comes in through this setter rather than through any method that
     * builds the manager.
     */
    void setCacheService(IFpmPageCacheService iFpmPageCacheService);

    ReportCalcModel getCurrCalcModel();

    void setCurrCalcModel(ReportCalcModel currCalcModel);

    void updateFormulaManager();
}

/*
 * Drives a plan change (adjustment) page. Each action wraps a service call in doFormOperate, and
 * on success pushes the resulting cells into the page's CellDataSource and the view. Between
 * requests, the report data manager lives only as a serialized JSON string in the view's page
 * cache, under one fixed key. Load writes that string; update, copy, save, deleteRows and
 * getF7Filter read it back by deserializing a fresh ReportDataManagerV2, so load must run first on
 * a page. Actions that change data re-serialize the manager afterwards so the next request sees
 * the change, and renderCellStyle recolors amount cells after load and update.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class PlanChangeManageController extends BaseManageController implements IPlanChangeManageController {

    /**
     * Page view that supplies the page id, page cache and refer index, and receives rebuilt books
     * and updated cells.
     */
    private IPlanChangeManageView view;
    /**
     * Always a PlanChangeManageServiceImpl created by the constructor; every action delegates its
     * data work to it.
     */
    private IPlanChangeManageService service;
    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    public PlanChangeManageController(IPlanChangeManageView view) {
        this.view = view;
        this.service = new PlanChangeManageServiceImpl();
    }

    /**
     * Loads the adjustment bill using the page's current refer index. On success it refreshes the
     * page dimensions, generates a Book from the current calc model, caches its cells, styles them
     * and shows the book. The manager cache is cleared and then rewritten, so it holds only the
     * manager just loaded.
     */
    @Override
    public void load(Long id, Long reportId, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_0", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);

                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();

                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                // renderCellStyle below reads the column dimension tree through getCellDataSource
                // for this page, so the book's cells are cached before it runs.
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId());
                renderCellStyle(getCellDataSource(view.getPageId()),manager.getSystem(), book.getSheet().getCellList());
                view.refreshBook(book);

                clearManagerCache();
                setManagerCache(manager);
            }
        });
    }

    /**
     * Same flow as the other load, except that the service also receives an explicit list of page
     * dimension ids to open.
     */
    @Override
    public void load(Long id, Long reportId, List<Long> pageDimS, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_1", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageDimS, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);

                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();

                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId());
                renderCellStyle(getCellDataSource(view.getPageId()),manager.getSystem(), book.getSheet().getCellList());
                view.refreshBook(book);

                clearManagerCache();
                setManagerCache(manager);
            }
        });
    }

    /**
     * Saves the change record against the cached manager and the page's cell data. Unlike update
     * and copy, it does not write the manager back to the cache afterwards.
     */
    @Override
    public void save(PlanChangeRecord planChangeRecord) {

        String option = ResManager.loadKDString("保存报表", "PlanChangeManageController_2", "tmc-fpm-business");

        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option){

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                // The manager is deserialized inside doOperate, so it reflects the cached JSON at
                // the moment the save runs.
                IReportDataManagerV2 manager = getManagerFromCache();
                return service.save(manager,planChangeRecord,getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }
        });
    }

    /**
     * Sends edited cell values to the service, then writes the returned cells back to the data
     * source and view, re-serializes the manager and restyles the changed cells.
     */
    @Override
    public void update(List<Cell> cells) {
        String option = ResManager.loadKDString("更新单元格", "PlanChangeManageController_3", "tmc-fpm-business");
        // Deserialized once, outside doOperate, so both callbacks share this instance and
        // onOperateSuccess stores back whatever the service changed in it.
        IReportDataManagerV2 manager = getManagerFromCache();
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                // A manager rebuilt from JSON is handed the page's cache service again before the
                // service uses it.
                manager.setCacheService(getCacheService(view.getPageId()));
                // Null entries are dropped; only the row, the column and the new value of each
                // cell reach the service.
                List<CellDataUpdateInfo> updateCells = cells.stream()
                        .filter(Objects::nonNull)
                        .map(cell -> new CellDataUpdateInfo(cell.getRow(),cell.getCol(),cell.getNewValue()))
                        .collect(Collectors.toList());
                return service.update(manager, updateCells, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);
                List<Cell> cells = result.getData();
                CellDataSource cellDataSource = getCellDataSource(view.getPageId());

                if (cells != null) {
                    // Returned cells are cast to CacheCell, so the service must return CacheCell
                    // instances. A null list skips this step, but the manager is still saved
                    // below.
                    cellDataSource.updateCell(cells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                }
                setManagerCache(manager);

                // Each changed cell's style is rebuilt from its style mark and its spans are reset
                // to 1 before renderCellStyle adds the adjustment colors. setStyleInfo replaces
                // the style object, so running it after renderCellStyle would discard those
                // colors.
                if (EmptyUtil.isNoEmpty(cells)) {
                    cells.forEach(cell -> {
                        String cellStyleMark = cell.getCellStyleMark();
                        AuxiliaryCellStyleConvert convert = new AuxiliaryCellStyleConvert();
                        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = convert.toAuxiliaryCellStyle(cellStyleMark);
                        CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                        cell.setStyleInfo(cellStyleInfo);
                        cell.setColSpan(1);
                        cell.setRowSpan(1);
                    });
                    renderCellStyle(cellDataSource, manager.getSystem(), cells);
                    view.updateCell(cells);
                }

            }
        });
    }

    /**
     * Drops the serialized manager first, then calls the base release for this page id.
     */
    @Override
    public void release() {
        clearManagerCache();
        release(view.getPageId());
    }

    /**
     * Pastes copied display values through the service and applies the returned cells to the data
     * source and view. The manager is re-serialized on success even when no cells come back.
     */
    @Override
    public void copy(List<Cell> cells) {

        IReportDataManagerV2 manager = getManagerFromCache();

        String option = ResManager.loadKDString("单元格复制", "PlanChangeManageController_4", "tmc-fpm-business");
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {

            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // Unlike update, each CopyDataInfo carries the cell's display value rather than
                // its new value.
                List<CopyDataInfo> copyDatas = cells.stream()
                        .filter(Objects::nonNull)
                        .map(cell -> new CopyDataInfo(cell.getRow(),cell.getCol(),cell.getDisplayValue()))
                        .collect(Collectors.toList());

                FpmOperateResult<List<Cell>> copyResult = service.copy(manager, copyDatas, getCellDataSource(view.getPageId()));
                return copyResult;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                clearManagerCache();
                setManagerCache(manager);

                List<Cell> upCells = result.getData();
                if(EmptyUtil.isNoEmpty(upCells)){
                    getCellDataSource(view.getPageId()).updateCell(upCells.stream()
                            .map(o -> (CacheCell)o)
                            .collect(Collectors.toList()));
                    view.updateCell(upCells);
                }

            }
        });

    }


    /**
     * Deletes the rows described by the spreadsheet event. The manager is written back inside
     * doOperate only when the result is a success or a warning, so a failed deletion leaves the
     * previously cached manager in place.
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        String option = ResManager.loadKDString("删除行", "PlanChangeManageController_5", "tmc-fpm-business");

        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                IReportDataManagerV2 manager = getManagerFromCache();
                FpmOperateResult<List<Cell>> delRowResult = service.deleteRows(manager,getCellDataSource(view.getPageId()), event);

                if(delRowResult.isSuccess() || delRowResult.isWarning()){
                    clearManagerCache();
                    setManagerCache(manager);
                }
                return delRowResult;
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);

                // Returned cells are applied to the data source and view here without the
                // restyling that update performs.
                List<Cell> cells = result.getData();

                if(EmptyUtil.isNoEmpty(cells)){
                    getCellDataSource(view.getPageId()).updateCell(cells.stream().map(o -> (CacheCell)o).collect(Collectors.toList()));
                    view.updateCell(cells);
                }

            }
        });


    }

    /**
     * Asks the service for lookup filters for the field name in column col, using the cached
     * manager and the page's cell data, and returns only the data part of the result.
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {


        FpmOperateResult<List<QFilter>> qfilters= service.getF7Filter(getManagerFromCache(),col,name,getCellDataSource(view.getPageId()));

        return qfilters.getData();
    }


    /**
     * Each call deserializes a new ReportDataManagerV2 from the cached JSON, so changes to the
     * returned object are lost unless setManagerCache is called.
     */
    private IReportDataManagerV2 getManagerFromCache(){
        String managerJson = view.getCache().get("adjustbill_reportdata_manager_cache");
        return FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
    }

    /**
     * Overwrites the cached JSON with the manager's current state; put replaces any earlier value
     * under the same key.
     */
    private void setManagerCache(IReportDataManagerV2 manager){
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("adjustbill_reportdata_manager_cache",managerJson);
    }

    private void clearManagerCache(){
        view.getCache().remove("adjustbill_reportdata_manager_cache");
    }

    // Highlights amount cells in the adjust-amount columns and marks negative adjusted available amounts
    private void renderCellStyle(CellDataSource cellDataSource, FundPlanSystem fundPlanSystem,List<Cell> cells){

        // Only leaf column nodes are matched, and each leaf's calc value carries the sheet column
        // index used below.
        List<ReportCalcValTreeNode> leafColDims = cellDataSource.getMeta().getColDimTree().getLeafList();

        Set<Integer> adjustCols = new HashSet<>(10);
        Set<Integer> adjustedAvaAmtCols = new HashSet<>(10);

        // Maps member id to number for the ADJUSTDATATYPE members whose number is the adjusted
        // available amount or the adjust amount. Collectors.toMap throws IllegalStateException if
        // two such members share an id.
        Map<Long,String> virDimNumberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE).getMemberList().stream()
                .filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()) || o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                .collect(Collectors.toMap(o -> o.getId(),o -> o.getNumber()));

        // A leaf whose calc value equals one of those member ids adds its column index to the
        // matching set. For example, a leaf at column 5 whose value is the adjust amount member's
        // id adds 5 to adjustCols.
        leafColDims.stream().filter(o -> virDimNumberMap.containsKey(o.getCalcVal().getValue()))
                .map(o -> o.getCalcVal())
                .forEach(clac -> {
                    String number = virDimNumberMap.get(clac.getValue());
                    if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(number))
                        adjustedAvaAmtCols.add(clac.getCol());
                    else if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(number))
                        adjustCols.add(clac.getCol());
                });
        // Only data cells are styled, and header or dimension cells are skipped. The reassignment
        // builds a new list, so the caller's list is left unchanged.
        cells = cells.stream().filter(Objects::nonNull).filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());

        for(Cell cell : cells){
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            // Non-amount data cells keep their style even when they sit in an adjustment column.
            if (cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            Object value = cell.getValue();
            // In an adjust column, a cell with a value gets the highlight background and dark text
            // color, while an empty cell only gets the muted text color.
            if (adjustCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value)) {
                    styleInfo.setBkc("#DFE6FA");
                    styleInfo.setFrc("#000000");
                } else
                    styleInfo.setFrc("#999999");
            } else if (adjustedAvaAmtCols.contains(col) && EmptyUtil.isNoEmpty(value)) {
                // The value is parsed from its string form. For example, "-120.50" gives -120.50,
                // which is below zero, so its text gets the warning color; zero or positive values
                // keep their style.
                BigDecimal val = new BigDecimal(value.toString());
                if (val.compareTo(BigDecimal.ZERO) < 0)
                    styleInfo.setFrc("#ef4136");
            }
        }
    }
}

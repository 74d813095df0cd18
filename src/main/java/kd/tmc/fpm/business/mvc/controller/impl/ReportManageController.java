/*
 * Connects a report page to the report service: each public action wraps its work in an
 * AbstractFpmFormOperate that doFormOperate runs, with doOperate doing the service call,
 * onOperateSuccess updating the page and caches, and afterDoThings pushing restyled cells. State
 * between requests lives in the page cache, where setCache writes the serialized data manager
 * under "reportdatamanager_cache" and getManagerByCache reads it back. Cell values live in a
 * per-page cell data source, and a page cache service is handed to the manager before most service
 * calls. A load has to have stored a manager before the other actions can find one in the cache.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IReportManageController;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.view.IReportManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * @Description 报表管理界面的控制器实现类
 **/
public class ReportManageController extends BaseManageController implements IReportManageController {

    /**
     * Page this controller serves; it supplies the page id and cache for every lookup and receives
     * every refresh.
     */
    private IReportManageView view;
    /**
     * Created once in the constructor; all business work goes through this one instance.
     */
    private IReportManageService service;
    private static final Log logger = LogFactory.getLog(ReportManageController.class);

    /**
     * Binds the controller to one page; the service is not injected, so every instance gets its
     * own ReportManageService.
     */
    public ReportManageController(IReportManageView view) {
        this.view = view;
        this.service = new ReportManageService();
    }


    @Override
    public void loadReport(long reportId, Long systemId, boolean isSmartVersion) {
        String option = ResManager.loadKDString("加载报表", "ReportManageController_0", "tmc-fpm-business", new Object[0]);

        // The third argument is the slot refreshReport fills from showSuccessMessage, so loading
        // passes false there.
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("开始加载报表: reportId => %s", reportId));
                return service.loadReport(reportId, systemId, isSmartVersion, getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateError(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateError(result);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                // The span is closed by try-with-resources even if a step throws; each addTag
                // marks the stage that follows it.
                try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageController.class.getSimpleName())) {
                    IReportDataManagerV2 managerImpl = result.getData();

                    ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                    ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();

                    // 渲染Book
                    span.addTag("Create spreadDataGenerator");
                    IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                    Book book = spreadDataGenerator.generate(currCalcModel);
                    span.addTag("cache Cell");
                    // Cells are put into the page cell data source before the sheet is shown, so
                    // later edits, copies and saves read the values that were drawn.
                    cacheBookCell(book, currCalcModel,
                            reportTemplate.getTemplateType(), view.getPageId());

                    // 刷新页面维度面板
                    span.addTag("Refresh Page Dimension");
                    // False here matches refreshReport, where the flag means the dimension members
                    // are only filled back and the panel is not rebuilt.
                    view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportTemplate);
                    // 刷新动态控件
                    span.addTag("Refresh Control");
                    view.refreshPageControl();
                    // 刷新Book
                    span.addTag("Refresh page Book");
                    // Styles are applied to the cell list before refreshBook, so the Book sent to
                    // the page already carries them.
                    renderCellStyle(book.getSheet().getCellList());
                    view.refreshBook(book);
                    // 更新缓存对象
                    span.addTag("Set cache");
                    // Stored last, after the page is drawn; every later action rebuilds its
                    // manager from this entry through getManagerByCache.
                    setCache(managerImpl, option);
                }
            }
        });
    }

    @Override
    public void loadReportByParam(BizReportQueryParam param) {
        String option = ResManager.loadKDString("加载报表", "ReportManageController_0", "tmc-fpm-business", new Object[0]);

        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {

            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("开始加载报表: reportId => %s", param.getReportId()));
                return service.loadReportByParam(param, getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateError(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateError(result);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(ReportManageController.class.getSimpleName())) {
                    IReportDataManagerV2 managerImpl = result.getData();

                    ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                    ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();

                    // 渲染Book
                    span.addTag("Create spreadDataGenerator");
                    IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                    Book book = spreadDataGenerator.generate(currCalcModel);
                    span.addTag("cache Cell");
                    cacheBookCell(book, currCalcModel,
                            reportTemplate.getTemplateType(), view.getPageId());

                    // 刷新页面维度面板
                    span.addTag("Refresh Page Dimension");
                    view.refreshPageDim(currCalcModel.getPageDimValList(), false, reportTemplate);
                    // 刷新动态控件
                    span.addTag("Refresh Control");
                    view.refreshPageControl();
                    // 刷新Book
                    span.addTag("Refresh page Book");
                    renderCellStyle(book.getSheet().getCellList());
                    view.refreshBook(book);
                    // 更新缓存对象
                    span.addTag("Set cache");
                    setCache(managerImpl, option);
                }
            }
        });
    }

    @Override
    public void saveReport() {
        String option = ResManager.loadKDString("保存报表", "ReportManageController_1", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<Boolean>(view, option) {
            @Override
            public FpmOperateResult<Boolean> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManagerV2 manager = getManagerByCache();
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.saveReport(manager, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Boolean> result) {
                super.onOperateSuccess(result);
            }
        });
    }

    @Override
    public void submitReport() {
        String option = ResManager.loadKDString("提交报表", "ReportManageController_2", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<Boolean>(view, option) {
            @Override
            public FpmOperateResult<Boolean> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));
                return service.submit(managerByCache, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<Boolean> result) {
                super.onOperateSuccess(result);

                // 更新动态属性
                Map<String, Object> upFields = new HashMap<>();
                upFields.put("billstatus", "B");
                view.refreshFields(upFields);
                view.refreshPageControl();
            }
        });
    }

    @Override
    public void refreshReport(BizReportRefreshParam param) {
        // Read once, before the operate runs, so doOperate, the refresh and the final setCache all
        // work on this same manager instance.
        IReportDataManagerV2 manager = getManagerByCache();
        String option = ResManager.loadKDString("刷新报表", "ReportManageController_3", "tmc-fpm-business", new Object[0]);
        // Whether a success message shows is left to the caller through the parameter.
        doFormOperate(new AbstractFpmFormOperate<ReportCalcModel>(view, option, param.showSuccessMessage()) {

            @Override
            public FpmOperateResult<ReportCalcModel> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前页面维度成员参数为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(param.getPageDimValList())));
                manager.setCacheService(getCacheService(view.getPageId()));

                FpmOperateResult<ReportCalcModel> result = null;
                // 传入了页面维度成员时按页面维度加载
                if (param.getPageDimValList() != null) {
                    result = service.loadReportCalcModelByPageDim(manager, param.getPageDimValList(),
                            param.isSmartVersion(), getCellDataSource(view.getPageId()));
                } else {
                    // 否则重新加载整张报表
                    FpmOperateResult<IReportDataManagerV2> rs = service.loadReport(manager.getReportId(), param.getSystemId(), param.isSmartVersion(), getCacheService(view.getPageId()));
                    // Only the calc model of the reloaded manager is used; the manager later
                    // stored by setCache is still the one read from the cache. The cast requires
                    // the service to return a ReportDataManagerV2.
                    ReportDataManagerV2 reportManager = (ReportDataManagerV2) rs.getData();
                    ReportCalcModel currCalcModel = reportManager.getCurrCalcModel();
                    result = FpmOperateResult.success(currCalcModel);
                }

                ReportCalcModel rsData = result.getData();
                // Missing data counts as a failure only when page dimension members were given;
                // for example a null model with an empty member list passes through unchanged.
                if (rsData == null && !CollectionUtils.isEmpty(param.getPageDimValList())) {
                    String errMsg = ResManager.loadKDString("切换套表失败，无法获取到有效数据。", "ReportManageController_4", "tmc-fpm-business", new Object[0]);
                    result.getMessageList().add(errMsg);
                    // A successful result with no data becomes an error carrying the message; an
                    // already failed result is kept and just gets the extra message appended at
                    // 241.
                    result = result.isSuccess() ? FpmOperateResult.error(errMsg) : result;
                    // The model part of the log is always null here, since this branch only runs
                    // when the data is null.
                    logger.error(String.format("%s，参数信息：{resultdate => %s, pageDimValList => %s}", errMsg, rsData == null ? null : FpmSerializeUtil.serialize(rsData), LoggerPrintHelper.printCollectionLogger(param.getPageDimValList())));
                }
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportCalcModel> result) {
                super.onOperateSuccess(result);
                // 重新渲染Book
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                // Draws the returned calc model, which the refresh passes to the page, the
                // dimension panel and the cell cache alike.
                Book book = spreadDataGenerator.generate(result.getData());

                // 刷新页面维度面板，只是回填维度成员，不需要重构容器
                view.refreshPageDim(result.getData().getPageDimValList(),
                        false, manager.getReportTemplate());
                // 刷新动态控件
                view.refreshPageControl();
                // 刷新Book
                renderCellStyle(book.getSheet().getCellList());
                view.refreshBook(book);
                // 更新缓存对象
                cacheBookCell(book, result.getData(),
                        manager.getReportTemplate().getTemplateType(), getManagerByCache().getPageId());
                // The manager stored is the one read before the operate, now holding the cache
                // service set in doOperate.
                setCache(manager, option);
            }
        });
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        IReportDataManagerV2 manager = getManagerByCache();
        // Filled inside doOperate so afterDoThings can reach the affected cells without reading
        // them from its result argument.
        List<Cell> resultCells = new ArrayList<>(1);

        String option = ResManager.loadKDString("更新单元格", "ReportManageController_5", "tmc-fpm-business", new Object[0]);
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // Uses getNewValue, the edited value, while updateTotalRows sends getValue.
                List<CellDataUpdateInfo> cellDataUpdateInfos = cells.stream().filter(Objects::nonNull)
                        .map(o -> {
                            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo();
                            cellDataUpdateInfo.setRow(o.getRow());
                            cellDataUpdateInfo.setCol(o.getCol());
                            cellDataUpdateInfo.setVal(o.getNewValue());
                            return cellDataUpdateInfo;
                        }).collect(Collectors.toList());
                FpmOperateResult<List<Cell>> result = service.updateReportData(manager,
                        getCellDataSource(view.getPageId()), cellDataUpdateInfos);
                resultCells.addAll(result.getData());
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                //更新缓存
                getCellDataSource(view.getPageId()).updateCell(resultCells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));

                // 更新缓存对象
                setCache(manager, option);
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                // Nothing is pushed when no cells came back; otherwise every cell gets a style
                // rebuilt from its style mark and spans reset to 1, so it is drawn as a single
                // unmerged cell.
                if (resultCells.size() > 0) {
                    resultCells.forEach(cell -> {
                        String cellStyleMark = cell.getCellStyleMark();
                        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(cellStyleMark);
                        CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                        cell.setStyleInfo(cellStyleInfo);
                        cell.setColSpan(1);
                        cell.setRowSpan(1);
                    });

                    renderCellStyle(resultCells);
                    view.updateCell(resultCells);
                }
            }
        });
    }

    @Override
    public void updateTotalRows(List<Cell> cells) {
        IReportDataManagerV2 manager = getManagerByCache();
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, "updateTotalRows") {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                List<CellDataUpdateInfo> cellDataUpdateInfos = cells.stream().filter(Objects::nonNull)
                        .map(o -> {
                            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo();
                            cellDataUpdateInfo.setRow(o.getRow());
                            cellDataUpdateInfo.setCol(o.getCol());
                            cellDataUpdateInfo.setVal(o.getValue());
                            return cellDataUpdateInfo;
                        }).collect(Collectors.toList());
                // Turns off the success message before the service runs, so this background
                // recalculation does not notify the user.
                setShowSuccessMessage(false);
                return service.updateTotalRows(manager,
                        getCellDataSource(view.getPageId()), cellDataUpdateInfos);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                List<Cell> data = result.getData();
                // With a null or empty result neither the cell cache nor the stored manager is
                // updated.
                if (CollectionUtils.isEmpty(data)) {
                    return;
                }

                //更新缓存
                getCellDataSource(view.getPageId()).updateCell(data.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));

                // 更新缓存对象
                setCache(manager, "updateTotalRows");
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                // The same null or empty check guards the page update, so no empty update reaches
                // the page.
                if (CollectionUtils.isEmpty(result.getData())) {
                    return;
                }
                view.updateCell(result.getData());
            }
        });
    }

    @Override
    public void clearTotalRows() {
        IReportDataManagerV2 manager = getManagerByCache();
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, "clearTotalRows") {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                // The success message is suppressed, as in updateTotalRows.
                setShowSuccessMessage(false);

                return service.clearTotalRows(manager, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                List<Cell> data = result.getData();
                if (CollectionUtils.isEmpty(data)) {
                    return;
                }

                //更新缓存
                getCellDataSource(view.getPageId()).updateCell(data.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));

                // 更新缓存对象
                setCache(manager, "clearTotalRows");
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);

                if (CollectionUtils.isEmpty(result.getData())) {
                    return;
                }
                view.updateCell(result.getData());
            }
        });
    }

    @Override
    public void audit() {
        String option = ResManager.loadKDString("审核", "ReportManageController_6", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));

                OperateOption operateOption = OperateOption.create();
                // The ReportOpType variable carries the OP number into the platform operation's
                // option.
                operateOption.setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
                TmcOperateServiceHelper.execOperate("audit", "fpm_report", new Object[]{managerByCache.getReportId()},
                        operateOption);
                // The result data is the cached manager itself, which onOperateSuccess then
                // stores.
                return FpmOperateResult.success(managerByCache);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                IReportDataManagerV2 manager = result.getData();
                setCache(manager, option);

                // 更新动态属性
                Map<String, Object> upFields = new HashMap<>();
                upFields.put("billstatus", "C");
                view.refreshFields(upFields);
                view.refreshPageControl();
            }
        });
    }

    @Override
    public void unAudit() {
        String option = ResManager.loadKDString("反审核", "ReportManageController_7", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(getCacheService(view.getPageId()));
                return service.unAudit(managerByCache, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                IReportDataManagerV2 manager = result.getData();
                setCache(manager, option);

                // 更新动态属性
                Map<String, Object> upFields = new HashMap<>();
                upFields.put("billstatus", "A");
                view.refreshFields(upFields);
                view.refreshPageControl();

                getCacheService(view.getPageId()).batchCommit();
            }
        });
    }


    @Override
    public void unSubmit() {
        String option = ResManager.loadKDString("撤销", "ReportManageController_8", "tmc-fpm-business", new Object[0]);
        // Fetched once, so the instance given to the manager in doOperate is the same one whose
        // batch is committed on success.
        IFpmPageCacheService cacheService = getCacheService(view.getPageId());
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                IReportDataManagerV2 managerByCache = getManagerByCache();
                managerByCache.setCacheService(cacheService);
                return service.unSubmit(managerByCache, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                IReportDataManagerV2 manager = result.getData();
                setCache(manager, option);

                // 更新动态属性
                Map<String, Object> upFields = new HashMap<>();
                upFields.put("billstatus", "A");
                view.refreshFields(upFields);
                view.refreshPageControl();

                cacheService.batchCommit();
            }
        });
    }

    @Override
    public void copyDataHandle(List<Cell> cellList) {
        IReportDataManagerV2 manager = getManagerByCache();
        String option = ResManager.loadKDString("复制", "ReportManageController_9", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                logger.info(String.format("%s 操作开始执行, 当前待复制的单元格信息为 => {%s}", option, LoggerPrintHelper.printCollectionLogger(cellList)));
                manager.setCacheService(getCacheService(view.getPageId()));

                List<CopyDataInfo> copyDataInfoLst = cellList.stream().filter(Objects::nonNull)
                        .map(o -> new CopyDataInfo(o.getRow(), o.getCol(), o.getDisplayValue()))
                        .collect(Collectors.toList());

                FpmOperateResult<List<Cell>> baseDataCopyResult = service.copyDataHandle(manager, getCellDataSource(view.getPageId()), copyDataInfoLst);
                return baseDataCopyResult;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                //更新缓存
                getCellDataSource(view.getPageId()).updateCell(result.getData().stream().map(o -> (CacheCell) o).collect(Collectors.toList()));

                // 刷新单元格
                view.updateCell(result.getData());

                setCache(manager, option);
            }
        });
    }

    @Override
    public void release() {
        release(view.getPageId());
    }

    @Override
    public void deleteRows(AskExecuteEvent event) {
        doFormOperate(new AbstractFpmFormOperate<List<Cell>>(view, event.getAskExecuteCmd().getName()) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                // Unlike the other edits, the manager gets no cache service and is not stored
                // again after the delete.
                return service.deleteRows(getManagerByCache(), getCellDataSource(view.getPageId()), event);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                //  更新缓存
                getCellDataSource(view.getPageId()).updateCell(result.getData().stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                List<Cell> resultCells = result.getData();
                // Null or empty results leave the page alone; otherwise cells are restyled as in
                // updateReportData and then cleared on the page with cleanCell instead of updated.
                if(null == resultCells || resultCells.size() <= 0) {
                    return;
                }
                resultCells.forEach(cell -> {
                    String cellStyleMark = cell.getCellStyleMark();
                    AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(cellStyleMark);
                    CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                    cell.setStyleInfo(cellStyleInfo);
                    cell.setColSpan(1);
                    cell.setRowSpan(1);
                });

                renderCellStyle(resultCells);
                view.cleanCell(resultCells);
            }
        });
    }


    @Override
    public void smartGetVal(boolean isSyncPlanAmt) {
        IReportDataManagerV2 manager = getManagerByCache();
        String option = ResManager.loadKDString("智能取值", "ReportManageController_10", "tmc-fpm-business", new Object[0]);
        // 执行操作
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                return service.smartGetVal(manager, getCellDataSource(view.getPageId()), isSyncPlanAmt);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);

                IReportDataManagerV2 data = result.getData();
                // The cast requires the service to return a ReportDataManagerV2.
                ReportDataManagerV2 reportManager = (ReportDataManagerV2) data;
                ReportCalcModel currCalcModel = reportManager.getCurrCalcModel();
                // 渲染Book
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                ReportTemplate reportTemplate = manager.getReportTemplate();
                // Unlike the loads, this call passes a further Boolean.FALSE to cacheBookCell.
                cacheBookCell(book, currCalcModel,
                        reportTemplate.getTemplateType(), view.getPageId(), Boolean.FALSE);

                // 刷新页面维度面板，只是回填维度成员，不需要重构容器
                view.refreshPageDim(currCalcModel.getPageDimValList(),
                        false, reportManager.getReportTemplate());
                // 刷新动态控件
                view.refreshPageControl();
                // 刷新Book
                renderCellStyle(book.getSheet().getCellList());
                view.refreshBook(book);
                // 更新缓存对象
                setCache(data, option);
            }
        });
    }

    /**
     * Asks the service for the selection filters of the cell at the given row and column for the
     * given name; the data is returned as is, without checking success.
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {
        FpmOperateResult<List<QFilter>> qfilters = service.getF7Filter(getManagerByCache(), getCellDataSource(view.getPageId()), row, col, name);
        return qfilters.getData();
    }

    /**
     * Reads the data manager from the same page cache that setCache writes.
     */
    private IReportDataManagerV2 getManagerByCache() {
        return ReportDataManagerFactoryV2.getReportDataManagerV2(view.getCache());
    }

    /**
     * 更新业务缓存信息
     */
    private void setCache(IReportDataManagerV2 manager, String option) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("reportdatamanager_cache", managerJson);
        logger.info(String.format("【%s】业务操作结束: manager => {%s}", option, managerJson));
    }


    /**
     * Delegates to the page cell data source to report whether any cells are dirty.
     */
    public boolean hasDirty() {
        return getCellDataSource(view.getPageId()).hasDirty();
    }

    /**
     * Delegates to the page cell data source, clearing every dirty mark it holds.
     */
    public void clearDirty() {
        getCellDataSource(view.getPageId()).clearAllDirtySet();
    }
}

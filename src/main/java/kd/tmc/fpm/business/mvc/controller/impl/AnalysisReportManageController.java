/*
 * Drives an analysis report page by wrapping each public action in an anonymous form operation
 * handed to doFormOperate. In each operation, doOperate calls the analysis report service and the
 * success callback turns a calculation model into a spreadsheet Book for the view. The
 * fixed-report loads also save metadata for cells at or beyond the model's row and column offsets
 * into the page's cell data source. The view supplies the page id and the page cache these steps
 * read. loadAnalysisReport can also serialize its data manager into that cache, and release frees
 * page resources when a load fails.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IAnalysisReportManageController;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.AnalysisReportManagerService;
import kd.tmc.fpm.business.mvc.view.IAnalysisReportManageView;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisReportManageController extends BaseManageController implements IAnalysisReportManageController {

    private final static Log logger = LogFactory.getLog(AnalysisReportManageController.class);

    private IAnalysisReportManageView view;

    private IAnalysisReportManageService service;

    private ITemplateRepository templateRepository;

    /**
     * Only the view is passed in; the service and the template repository are new instances owned
     * by this controller.
     */
    public AnalysisReportManageController(IAnalysisReportManageView view) {
        this.view = view;
        this.service = new AnalysisReportManagerService();
        this.templateRepository = new TemplateRepository();
    }


    @Override
    public void loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportDataManagerV2>(view
                ,ResManager.loadKDString("加载报表", "AnalysisReportManageController_0", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<ReportDataManagerV2> doOperate() {
                // The report type reaches the service inside the header, so the caller's header
                // object keeps this type after the call.
                headerInfo.setAnalysisReportType(reportType);
                return service.loadAnalysisReport(headerInfo, getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                ReportDataManagerV2 data = result.getData();
                //根据当前计算模型生成表格
                ReportCalcModel currCalcModel = data.getCurrCalcModel();
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);

                // Only cells in the data area are kept: with colOffset 2 and rowOffset 3, a cell
                // at row 3, column 2 passes, while any cell in rows 0 to 2 or columns 0 to 1 is
                // dropped.
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream().
                        filter(item -> item.getCol() >= currCalcModel.getColOffset() && item.getRow() >= currCalcModel.getRowOffset())
                        .collect(Collectors.toList());
                // saveMeta is skipped when no cell lies inside the offset region.
                if (CollectionUtils.isNotEmpty(needCacheCellList)) {
                    CellDataSource ds = getCellDataSource(view.getPageId());
                    ds.saveMeta(needCacheCellList, CacheCell.getFixReportCachePropList(), currCalcModel);
                }

                //刷新单据
                view.refreshBook(book);

                // setCache stores the serialized manager under a key built from the report type
                // number, after the book has already been refreshed.
                if(reportType.needSaveTemplate()){
                    setCache(reportType,data);
                }
            }

            //数据加载失败，清除可能已经初始化的数据
            @Override
            public void onOperateError(FpmOperateResult<ReportDataManagerV2> result) {
                super.onOperateError(result);
                // The spread is reset from an empty JSON object before release drops page data the
                // service may already have initialized.
                view.rebuildSpreadJs("{}");
                //清理页面数据服务
                release();
            }
        });
    }

    @Override
    public void loadSumPlanAnalysisReport(Long templateId, AnalysisHeader headerInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view
                ,ResManager.loadKDString("加载报表", "AnalysisReportManageController_1", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {

                // When a summary plan data manager is cached for this page, the template type
                // chooses the loader; otherwise the plain path at the end of doOperate is used.
                String managerJson = view.getCache().get("sumplanbill_reportdata_manager_cache");

                if (StringUtils.isNotEmpty(managerJson)) {
                    List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
                    // Only the first template of the result is used, so an empty list from
                    // loadTemplateBak throws here.
                    ReportTemplate analysisTemplate = reportTemplateList.get(0);
                    if (TemplateType.FIXED == analysisTemplate.getTemplateType()) {
                        ReportDataManagerV2 reportDataManager
                                = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);

                        //使用缓存中报表的报表类型，并清空辅助字段
                        ReportTemplate reportTemplate = reportDataManager.getReportTemplate();
                        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                        for(TemplateReportType templateReportType : reportTypeList){
                            templateReportType.setAuxiliaryFieldList(Collections.emptyList());
                        }

                        analysisTemplate.setReportTypeList(reportTemplate.getReportTypeList());

                        return service.loadSumPlanAnalysisReportModel(analysisTemplate, headerInfo);
                    } else {
                        return service.loadSumPlanDetailAnalysisReportModel(analysisTemplate, headerInfo);
                    }
                }
                // Without cached manager JSON the template keeps its own report types and goes to
                // the same loader as the fixed case.
                List<ReportTemplate> reportTemplateList = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
                return service.loadSumPlanAnalysisReportModel(reportTemplateList.get(0), headerInfo);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel data = result.getData();
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                //取第一张报表
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));
                view.refreshAnalysisBook(book);

                // Styles are rendered over every cell of the sheet after the book is shown; unlike
                // the fixed-report loads, no cell metadata is saved in this flow.
                renderCellStyle(book.getSheet().getCellList());
            }
        });
    }

    @Override
    public void loadAnalysisTemplate(Long templateId) {
        doFormOperate(new AbstractFpmFormOperate<ReportTemplate>(view
                ,ResManager.loadKDString("加载模板", "AnalysisReportManageController_2", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<ReportTemplate> doOperate() {
                return service.loadAnalysisTemplate(templateId);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportTemplate> result) {
                // On success the loaded template is passed straight to the view's initAnalysisTpl.
                ReportTemplate template = result.getData();
                view.initAnalysisTpl(template);
            }
        });
    }

    @Override
    public void loadSumPlanSubReport(AnalysisHeader headerInfo) {
        doFormOperate(new AbstractFpmFormOperate<ReportModel>(view
                ,ResManager.loadKDString("加载报表", "AnalysisReportManageController_3", "tmc-fpm-business", new Object[0])) {
            @Override
            public FpmOperateResult<ReportModel> doOperate() {
                //缓存传递
                IFpmPageCacheService cacheService = new FpmPageCacheService(view.getCache().getPageId());
                // Every entry of the view's cache is copied into a page cache service bound to the
                // same page id, so the service sees the cached values through
                // IFpmPageCacheService.
                view.getCache().getAll().forEach((k,v)->cacheService.put(k,v));
                return service.loadSumPlanSubReportReport(headerInfo, cacheService);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<ReportModel> result) {
                super.onOperateSuccess(result);
                ReportModel data = result.getData();
                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                //取第一张报表
                Book book = spreadDataGenerator.generate(data.getReportCalcModelList().get(0));

                // The same first calculation model supplies both the book and the offsets used to
                // pick cells.
                ReportCalcModel calcModel = data.getReportCalcModelList().get(0);
                List<Cell> needCacheCellList = book.getSheet().getCellList().stream()
                        .filter(item -> item.getCol() >= calcModel.getColOffset() && item.getRow() >= calcModel.getRowOffset())
                        .collect(Collectors.toList());

                CellDataSource ds = getCellDataSource(view.getPageId());
                // Unlike loadAnalysisReport, saveMeta runs here even when the filtered list is
                // empty.
                ds.saveMeta(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);

                view.refreshBook(book);
            }


        });
    }

    /**
     * A type whose number is "A01" is stored under "A01_analysereportdatamanager_cache", so each
     * report type has one slot and a later load of that type writes over it.
     */
    private void setCache(AnalysisReportType reportType,IReportDataManagerV2 manager) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        String jsonKey = String.format("%s_analysereportdatamanager_cache", reportType.getNumber());
        view.getCache().put(jsonKey,managerJson);
    }

    /**
     * Delegates to the base release with this view's page id; the failed-load path of
     * loadAnalysisReport calls it too.
     */
    @Override
    public void release() {
        super.release(view.getPageId());
    }
}

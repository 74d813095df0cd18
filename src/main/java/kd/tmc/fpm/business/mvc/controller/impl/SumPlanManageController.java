/*
 * Drives a summary plan form by wrapping each user action in an AbstractFpmFormOperate that is run
 * by doFormOperate. Each operation's doOperate calls the sum plan or report service, and its
 * callbacks push the result to the view. Loading builds a spreadsheet Book from the current calc
 * model and stores its data cells in the page's CellDataSource. It then highlights original
 * amounts that differ from reported ones and serializes the data manager into the view cache under
 * a fixed key. Save and cell updates read that manager back and reattach the page cache service,
 * so they rely on a completed load.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.ISumPlanManageController;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.ISumPlanManageView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SumPlanLoadType;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.collections4.CollectionUtils;

public class SumPlanManageController extends BaseManageController implements ISumPlanManageController {

    private final static Log logger = LogFactory.getLog(SumPlanManageController.class);

    /**
     * Every callback renders into this view, and its page cache holds the serialized data manager.
     */
    private ISumPlanManageView view;

    private ISumPlanManageService service;

    private IReportManageService reportManageService;

    /**
     * Both services are created directly here, so each controller has its own instances.
     */
    public SumPlanManageController(ISumPlanManageView view) {
        this.view = view;
        this.service = new SumPlanManageServiceImpl();
        this.reportManageService = new ReportManageService();
    }

    @Override
    public void load(Long id, Long systemId, SumPlanLoadType sumPlanLoadType) {
        // The load type's name is the operation label and is also the tag written to the log when
        // the manager is cached.
        String option = sumPlanLoadType.getName();
        doFormOperate(new AbstractFpmFormOperate<IReportDataManagerV2>(this.view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("开始加载汇总单: reportId => %s", id));
                // The call passes the view's refer index, obtained with false, and the cache
                // service bound to this page id.
                return SumPlanManageController.this.service.load(id, systemId, SumPlanManageController.this.view.getReferIndex(false), SumPlanManageController.this.getCacheService(SumPlanManageController.this.view.getPageId()));
            }

            @Override
            public void onOperateError(FpmOperateResult<IReportDataManagerV2> result) {
                // An empty or missing message list is replaced by the default error message, so
                // the view always receives at least one message.
                List<String> errorMsgList = CollectionUtils.isEmpty(result.getMessageList()) ? Collections.singletonList(super.getDefaultErrMessage()) : result.getMessageList();
                SumPlanManageController.this.view.loadCallback(false, errorMsgList);
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                // The base success handling runs first, and the tracing span below covers only the
                // rendering steps that follow.
                super.onOperateSuccess(result);
                // 分析其中耗时步骤
                IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanManageController.class.getSimpleName());
                Throwable error = null;
                try {
                    // 加载结束
                    SumPlanManageController.this.view.loadCallback(true, null);

                    IReportDataManagerV2 managerImpl = result.getData();
                    ReportTemplate reportTemplate = managerImpl.getReportTemplate();
                    ReportCalcModel currCalcModel = managerImpl.getCurrCalcModel();
                    // 生成并缓存单元格
                    span.addTag("Create spreadDataGenerator");
                    IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                    Book book = spreadDataGenerator.generate(currCalcModel);
                    span.addTag("cache Cell");
                    // The data cells must be saved before renderCellStyle runs, because it looks
                    // up each cell's left neighbour in this same data source.
                    SumPlanManageController.this.cacheBookCell(book, currCalcModel);
                    SumPlanManageController.this.renderCellStyle(SumPlanManageController.this.getCellDataSource(SumPlanManageController.this.view.getPageId()),
                            managerImpl.getSystem(),
                            book.getSheet().getCellList());

                    // 维度信息
                    span.addTag("Refresh Page Dimension");
                    SumPlanManageController.this.view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);
                    span.addTag("Refresh Control");

                    // 数据
                    span.addTag("Refresh page Book");
                    SumPlanManageController.this.view.refreshBook(book);
                    span.addTag("Set cache");
                    // The manager is cached last, so save and update only find a manager once the
                    // whole rendering sequence has finished without throwing.
                    SumPlanManageController.this.setManagerIntoCache(managerImpl, option);
                } catch (Throwable thrown) {
                    // The failure is remembered so the finally block knows how to close the span,
                    // and it is then rethrown unchanged.
                    error = thrown;
                    throw thrown;
                } finally {
                    if (span != null) {
                        if (error != null) {
                            // 关闭失败时保留原始异常
                            try {
                                // A failure while closing is attached as a suppressed exception,
                                // so the original exception is the one that propagates.
                                span.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void save() {
        String option = ResManager.loadKDString("保存报表", "SumPlanManageController_0", "tmc-fpm-business", new Object[0]);
        AbstractFpmFormOperate<IReportDataManagerV2> formOperate = new AbstractFpmFormOperate<IReportDataManagerV2>(this.view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));
                // The manager comes from the page cache written by load or by the last cell
                // update.
                IReportDataManagerV2 reportDataManagerV2 = SumPlanManageController.this.getManagerFromCache();
                return SumPlanManageController.this.service.save(reportDataManagerV2, SumPlanManageController.this.getCellDataSource(SumPlanManageController.this.view.getPageId()));
            }
        };
        // The success message is suppressed for save, and the remaining handling is left to the
        // base class.
        formOperate.setShowSuccessMessage(false);
        doFormOperate(formOperate);
    }

    @Override
    public void release() {
        // Delegates to the inherited release with this page's id.
        release(view.getPageId());
    }

    @Override
    public void interiorOffset(Long sumId) {
        String option = ResManager.loadKDString("内部抵消", "SumPlanManageController_1", "tmc-fpm-business", new Object[0]);
        doFormOperate(new AbstractFpmFormOperate<SumPlanRecord>(this.view, option) {
            @Override
            public FpmOperateResult<SumPlanRecord> doOperate() {
                FpmOperateResult<SumPlanRecord> result = SumPlanManageController.this.service.innerCancelAmt(sumId);
                return result;
            }

            @Override
            public void afterDoThings(FpmOperateResult<SumPlanRecord> result) {
                super.afterDoThings(result);
                SumPlanRecord data = result.getData();
                // When the service returns no record, the view fields are left as they are.
                if (data != null) {
                    // An anonymous HashMap subclass fills the single offsetornot field from the
                    // record's inner-cancel flag.
                    Map<String, Object> params = new HashMap<String, Object>(16) {
                        {
                            this.put("offsetornot", data.isInnerCancel());
                        }
                    };
                    SumPlanManageController.this.view.refreshFields(params);
                }
            }
        });
    }

    @Override
    public void countSumPlan(Long sumRecordId) {
        String option = ResManager.loadKDString("统计汇总单", "SumPlanManageController_2", "tmc-fpm-business", new Object[0]);
        doFormOperate(new AbstractFpmFormOperate<SumPlanRecordCount>(this.view, option) {
            @Override
            public FpmOperateResult<SumPlanRecordCount> doOperate() {
                logger.info(String.format("%s 开始执行计算", option));
                return SumPlanManageController.this.service.countSumPlan(sumRecordId);
            }

            // This overrides onOperateSuccess without calling super, so only the count refresh
            // happens on success.
            @Override
            public void onOperateSuccess(FpmOperateResult<SumPlanRecordCount> result) {
                SumPlanRecordCount sumPlanRecordCount = result.getData();
                SumPlanManageController.this.view.refreshCnt(sumPlanRecordCount);
            }
        });
    }

    /**
     * 从页面缓存中获取数据管理器
     */
    @Override
    public IReportDataManagerV2 getManagerFromCache() {
        // This fixed key is shared with setManagerIntoCache and clearManagerCache.
        String managerJson = this.view.getCache().get("sumplanbill_reportdata_manager_cache");
        IReportDataManagerV2 reportDataManagerV2 = (IReportDataManagerV2) FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        IFpmPageCacheService cacheService = this.getCacheService(this.view.getPageId());
        // The cache service is reattached after deserialization so the manager can reach this
        // page's cell cache.
        reportDataManagerV2.setCacheService(cacheService);
        return reportDataManagerV2;
    }

    @Override
    public void updateReportData(List<Cell> cells) {
        // The manager and resultCells are captured by the anonymous operation, so doOperate,
        // onOperateSuccess and afterDoThings all share the same instances.
        IReportDataManagerV2 manager = this.getManagerFromCache();
        // Holds the cells returned by the service so that both later callbacks can reuse them.
        List<Cell> resultCells = new ArrayList(1);
        String option = ResManager.loadKDString("更新单元格", "SumPlanManageController_5", "tmc-fpm-business", new Object[0]);
        this.doFormOperate(new AbstractFpmFormOperate<List<Cell>>(this.view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(SumPlanManageController.this.getCacheService(SumPlanManageController.this.view.getPageId()));
                // Null cells are skipped, and each remaining cell becomes its row, column and new
                // value; for example, a cell at row 5, column 3 with new value 100 becomes an
                // update info of 5, 3 and 100.
                List<CellDataUpdateInfo> cellDataUpdateInfos = (List) cells.stream().filter(Objects::nonNull).map((o) -> {
                    CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo();
                    cellDataUpdateInfo.setRow(o.getRow());
                    cellDataUpdateInfo.setCol(o.getCol());
                    cellDataUpdateInfo.setVal(o.getNewValue());
                    return cellDataUpdateInfo;
                }).collect(Collectors.toList());
                FpmOperateResult<List<Cell>> result = SumPlanManageController.this.reportManageService.updateReportData(manager, SumPlanManageController.this.getCellDataSource(SumPlanManageController.this.view.getPageId()), cellDataUpdateInfos);
                resultCells.addAll(result.getData());
                return result;
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);
                // resultCells放入页面数据中(缓存)
                SumPlanManageController.this.getCellDataSource(SumPlanManageController.this.view.getPageId()).updateCell((List)resultCells.stream().map((o) -> {
                    return (CacheCell)o;
                }).collect(Collectors.toList()));

                // The updated manager is written back, so the next update or save starts from this
                // state.
                SumPlanManageController.this.setManagerIntoCache(manager, option);
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);
                // Styling and the view refresh happen only when the service returned changed
                // cells.
                if (resultCells.size() > 0) {
                    // 生成格式样式
                    resultCells.forEach(cell -> {
                        // The cell's style is rebuilt from its style mark through the auxiliary
                        // style converter.
                        String cellStyleMark = cell.getCellStyleMark();
                        AuxiliaryCellStyleConvert converter = new AuxiliaryCellStyleConvert();
                        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = converter.toAuxiliaryCellStyle(cellStyleMark);
                        CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                        cell.setStyleInfo(cellStyleInfo);
                        // The spans are reset to 1, so each redrawn cell covers exactly one grid
                        // position.
                        cell.setColSpan(1);
                        cell.setRowSpan(1);
                    });
                    // The inherited single-list renderCellStyle is applied before the view redraws
                    // the cells.
                    SumPlanManageController.this.renderCellStyle(resultCells);
                    SumPlanManageController.this.view.updateCell(resultCells);
                }
            }
        });
    }

    private void setManagerIntoCache(IReportDataManagerV2 manager, String option) {
        // The whole manager is serialized to JSON, and that same JSON is written to the log.
        String managerJson = FpmSerializeUtil.serialize(manager);
        this.view.getCache().put("sumplanbill_reportdata_manager_cache", managerJson);
        logger.info(String.format("【%s】业务操作结束: manager => {%s}", option, managerJson));
    }

    private void clearManagerCache() {
        // Removes the manager stored under the shared cache key.
        this.view.getCache().remove("sumplanbill_reportdata_manager_cache");
    }

    private void cacheBookCell(Book book, ReportCalcModel calcModel) {
        // Only cells at or beyond both offsets, meaning the data area, are kept; with column
        // offset 2 and row offset 3, a cell at row 3, column 2 is kept and a cell at row 2, column
        // 5 is dropped.
        List<Cell> needCacheCellList = (List) book.getSheet().getCellList().stream().filter((item) -> {
            return item.getCol() >= calcModel.getColOffset() && item.getRow() >= calcModel.getRowOffset();
        }).collect(Collectors.toList());
        CellDataSource ds = this.getCellDataSource(this.view.getPageId());
        // Cells are stored with the fixed report property list, together with the calc model they
        // came from.
        ds.saveAll(needCacheCellList, CacheCell.getFixReportCachePropList(), calcModel);
    }

    private void renderCellStyle(CellDataSource cellDataSource, FundPlanSystem fundPlanSystem, List<Cell> cells) {
        // Each leaf column node carries a dimension value and the sheet column it occupies.
        List<ReportCalcValTreeNode> leafColDims = cellDataSource.getMeta().getColDimTree().getLeafList();
        // get() throws if the system's metric dimension has no ORIGINALPLANAMT member; the same
        // applies below for REPORTPLANAMT.
        MetricMember ogAmtMember = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC).getAllDimMemberList().stream().map(MetricMember.class::cast).filter((metricMember) -> {
            return metricMember.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT;
        }).findFirst().get();
        MetricMember reportPlanAmtMember = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC).getAllDimMemberList().stream().map(MetricMember.class::cast).filter((metricMember) -> {
            return metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT;
        }).findFirst().get();
        // This collects the columns whose leaf value equals the original plan amount member's id.
        Set<Integer> ogAmtCols = (Set) leafColDims.stream().map(ReportCalcValTreeNode::getCalcVal).filter((calcVal) -> {
            return ogAmtMember.getId().equals(calcVal.getValue());
        }).map(ReportCalcVal::getCol).collect(Collectors.toSet());
        Set<Integer> reportPlanAmtCols = (Set) leafColDims.stream().map(ReportCalcValTreeNode::getCalcVal).filter((calcVal) -> {
            return reportPlanAmtMember.getId().equals(calcVal.getValue());
        }).map(ReportCalcVal::getCol).collect(Collectors.toSet());
        // Only non-null data cells that lie in an original plan amount column are checked.
        cells = cells.stream().filter(Objects::nonNull).filter((dataCell) -> {
            return dataCell.getCellDimType() == CellDimTypeEnum.DATADIMS;
        }).filter((dataCell) -> {
            return ogAmtCols.contains(dataCell.getCol());
        }).collect(Collectors.toList());

        // 原始计划金额与左侧上报计划金额不一致时高亮
        for (Cell cell : cells) {
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            // The comparison is made only when the column directly to the left is a report plan
            // amount column. For example, an original amount at column 7 is compared with the cell
            // at the same row in column 6.
            if (cell.getCellType() == CellTypeEnum.AMOUNT && reportPlanAmtCols.contains(col - 1)) {
                Object value = cell.getValue();
                // The reported value is read from the cached cells rather than from the list
                // passed in.
                CacheCell reportPlanCell = cellDataSource.getCell(cell.getRow(), cell.getCol() - 1);
                // An empty original value is never highlighted; otherwise any difference, such as
                // reported 100 against original 120, marks the cell.
                if (reportPlanCell != null && EmptyUtil.isNoEmpty(value) && !Objects.equals(reportPlanCell.getValue(), value)) {
                    // The style object is changed in place, so the highlight is carried by the
                    // cell passed in.
                    styleInfo.setBkc("#EAF9FF");
                    styleInfo.setFrc("#000000");
                }
            }
        }

    }
}

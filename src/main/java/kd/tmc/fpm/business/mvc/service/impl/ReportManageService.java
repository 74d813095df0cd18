/*
 * Backs the fund plan report editing page: it loads a report into a spreadsheet data manager,
 * applies typed edits, pastes and row deletions, saves the spread back into the report, and runs
 * submit, audit and their reversals. Loads go through ReportBizService with referenced data, reset
 * the detail rows and end in buildManager. Edits go through rebuildUpdateCellsIfNeed into the
 * manager's updateCellData, and the cells the manager marks for refresh are returned. Saves go
 * through the private saveReport, which writes the cell cache back into a freshly loaded Report
 * before it is persisted. The data manager and cell cache are passed in on each call; the fields
 * only hold repositories and a business service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.ReportMutexHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadAuxiliaryDataReceiver;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.MutexAuxiliarySaveHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no report state between calls; each instance creates its own repositories and business
 * service below.
 */
public class ReportManageService implements IReportManageService {
    /**
     * Supplies the fund plan system (dimensions and members) that every load and save works
     * against.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();
    private IReportBizService reportBizService = new ReportBizService();

    /**
     * Loads the report that is written into before a save or submit, and the report that
     * smartGetVal saves.
     */
    private IReportRepository reportRep = new ReportRepository();

    /**
     * Source of the bill match rule that smartGetVal needs before it can fetch values.
     */
    private IControlRepository controlRepository = new ControlRepository();

    /**
     * Looks up the parent report for the main-table lock check and the reference-period report for
     * saveRefAuxData.
     */
    private IReportRepository reportRepo = new ReportRepository();

    @Override
    public FpmOperateResult<IReportDataManagerV2> loadReport(Long reportId, Long systemId, boolean isSmartVersion, IFpmPageCacheService cacheService) {
        FundPlanSystem system = dimRepo.loadSystem(systemId);

        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportContainRefData(reportId, system);
        if (! reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();

        ReportHelper.resetDetailReportRowWithoutDirtyFlag(report, system);

        ReportDataManagerV2 manager = buildManager(isSmartVersion, cacheService, system, report);
        return FpmOperateResult.success(manager);
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> loadReportByParam(BizReportQueryParam param, IFpmPageCacheService cacheService) {
        FpmAssertUtil.isNotNull(param, "query param is null");
        FpmAssertUtil.isNotNull(param.getBodySysId(), "query param body system id is null");
        FpmAssertUtil.isNotNull(param.getReportId(), "query param report id is null");
        // 获取体系
        FundPlanSystem system = dimRepo.loadSystem(param.getBodySysId());
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportContainRefData(param.getReportId(), system);
        if (! reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        filterByDim(param, report, system);

        // 防止错位数据
        ReportHelper.resetDetailReportRowWithoutDirtyFlag(report, system);
        // 创建模型

        ReportDataManagerV2 manager = buildManager(param.isSmartVersion(), cacheService, system, report);
        return FpmOperateResult.success(manager);
    }

    /**
     * Keeps only the report data that matches some combination of the requested dimension values.
     * Each map entry gives a dimension id and its allowed values, and the Cartesian product of the
     * value lists yields every combination. Each combination is looked up in an index built over
     * the current data, and the hits replace the report's data list. For {A:[1,2], B:[7]} the
     * lookups are (A=1,B=7) and (A=2,B=7). Nothing is filtered when the param does not ask for it
     * or the report has no data.
     */
    private void filterByDim(BizReportQueryParam param, Report report, FundPlanSystem system) {
        if (!param.isFilterByDimVal()) {
            return;
        }
        Map<Long, List<Object>> dimFilterMap = param.getDimFilterMap();
        List<ReportData> reportDataList = report.getReportDataList();
        if (CollectionUtils.isEmpty(reportDataList)) {
            return;
        }
        QueryIndexInfo<Object, ReportData> indexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system);

        // Both lists are filled in one pass over the same entry set, so position i in each refers
        // to the same dimension; DimensionInfoBean.of pairs ids with values by that position.
        List<Long> dimList = new ArrayList<>(dimFilterMap.size());
        List<List<Object>> dimValList = new ArrayList<>(dimFilterMap.size());
        for (Map.Entry<Long, List<Object>> dimEntry : dimFilterMap.entrySet()) {
            dimList.add(dimEntry.getKey());
            dimValList.add(dimEntry.getValue());
        }

        // Lists.cartesianProduct keeps list order, so every combination gives its values in
        // dimList order.
        List<List<Object>> cartesianProduct = Lists.cartesianProduct(dimValList);
        List<DimensionInfoBean> dimensionInfoBeans = cartesianProduct.stream().map(item -> DimensionInfoBean.of(dimList, item)).collect(Collectors.toList());
        List<ReportData> result = dimensionInfoBeans.stream()
                .map(indexInfo::findList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        report.setReportDataList(result);
    }

    @Override
    public FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManagerV2 manager, List<Long> pageDimS, boolean isSmartVersion, CellDataSource dataSource) {
        FundPlanSystem system = manager.getSystem();
        Long reportId = manager.getReportId();
        ReportTemplate template = manager.getReportTemplate();
        // 保存数据且重新加载
        DynamicObject reportObj = QueryServiceHelper.queryOne("fpm_report", "billstatus", new QFilter[]{new QFilter("id", "=", reportId)});
        Report report = null;
        if (BillStatusEnum.SAVE.getValue().equals(reportObj.getString("billstatus"))) {
            report = reportRep.loadReportWithAllDimension(reportId);
            FpmOperateResult<Boolean> saveResult = saveReport(manager, system, report, dataSource);
            if (!saveResult.isSuccess()) {
                return FpmOperateResult.error(saveResult.getMessageList());
            }
        }
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportContainRefData(reportId, system);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();

        ReportHelper.resetDetailReportRowWithoutDirtyFlag(report, system);
        // In the smart version the reference period type is cleared, and the template obtained
        // from the manager has its metrics narrowed to PLANAMT before the smart executor runs for
        // these page members.
        if (isSmartVersion) {
            report.setReferencePeriodType(null);
            List<TemplateMetric> metrics = template.getMetrics();
            metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT).collect(Collectors.toList());
            template.setMetrics(metrics);
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportSmartVersionExecutor(system, report, pageDimS);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            // Only the first model in the executor's list is taken as the page's model.
            manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
            manager.updateFormulaManager(); //这里要更新示例中的公式管理对象为加工最新的数据
        } else {
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report, pageDimS);
            ReportModel reportModel = reportExecutor.executeAction();
            manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
            manager.updateFormulaManager(); //这里要更新示例中的公式管理对象为加工最新的数据
        }

        return FpmOperateResult.success(manager.getCurrCalcModel());
    }

    @Override
    public FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager, CellDataSource dataSource) {
        FundPlanSystem system = dataManager.getSystem();
        Report report = reportRep.loadReportWithAllDimension(dataManager.getReportId());
        FpmOperateResult<Boolean> saveResult = saveReport(dataManager, system, report, dataSource);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.error(saveResult.getMessageList());
        }
        dataSource.updateCellAndClearDirty(dataSource.getAllCell());
        return FpmOperateResult.success(true);
    }

    /**
     * Used by submit. A non-main report may only be saved while its parent main report is not held
     * under the lockMainReport mutex; otherwise the error names this report and its main report.
     * The lock holder is named too when ReportMutexHelper returns a user name. A main report goes
     * straight to saveReport.
     */
    private FpmOperateResult<Boolean> saveReportWithLock(IReportDataManagerV2 dataManager, FundPlanSystem system, Report report, CellDataSource dataSource){
        //非主表才需要操作
        if (!report.getTemplate().isMainTable()) {
            Long parentId = reportRepo.queryParentReportId(report.getId());
            if (mainReportLockValidator(parentId)) {
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_report", "name", new QFilter[]{new QFilter("id", "=", parentId)});
                String conflictInfo = ResManager.loadKDString("“%1$s”所对应的主表“%2$s”正在编辑中，退出主表编辑才能提交本报表。", "ReportManageService_0", "tmc-fpm-business", new Object[0]);
                String userName = ReportMutexHelper.getMutexUserNameByOpKey(StringHelper.getStringValue(parentId), "lockMainReport", "fpm_report");
                // A missing main report record gives an empty name rather than failing while the
                // message is built.
                String message = String.format(conflictInfo, report.getName(), (dynamicObject == null ? "" : dynamicObject.getString("name")));
                if (EmptyUtil.isNoEmpty(userName)){
                    message = String.format(ResManager.loadKDString("用户【%1$s】正在编辑【%2$s】所对应的主表【%3$s】，退出主表编辑方可提交本报表！", "ReportManageService_4", "tmc-fpm-business", new Object[0]), userName, report.getName(), (dynamicObject == null ? "" : dynamicObject.getString("name")));
                }
                return FpmOperateResult.error(message);
            }
        }
        return saveReport(dataManager, system, report, dataSource);
    }

    /**
     * true:说明主表被锁定
     */
    private Boolean mainReportLockValidator(Long mainReportId) {
        // Probes the lock by trying to take it: a refused request means another holder has it, and
        // the method answers true. Any lock this call did get is released in the finally block, so
        // the probe does not leave the main report locked. The release also runs when the request
        // throws.
        List<String> reportIdS = new ArrayList<>(1);
        List<String> requestSuccessIds = new ArrayList<>(1);
        List<String> requestFailIds = new ArrayList<>(1);
        reportIdS.add(mainReportId.toString());
        try {
            // 主表加锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockMainReport");
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if (requestFailIds.size() > 0) {
                return true;
            }
        } finally {
            // 主表解锁
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockMainReport");
        }
        return false;
    }


    /**
     * Writes the cell cache back into report and persists it. The report takes the page's template
     * first, because the split check, saveRefAuxData and setInitFlagIfNeed all read the template
     * from the report. For a non-detail template with a metric dimension, metrics are split using
     * the system's metric members before the spread data is written in. They are merged back with
     * the same member collection afterwards and the tree is rebuilt, so the write-back must stay
     * between split and merge.
     */
    private FpmOperateResult<Boolean> saveReport(IReportDataManagerV2 dataManager, FundPlanSystem system, Report report, CellDataSource dataSource) {
        // 更新为界面展示模板
        report.setTemplate(dataManager.getReportTemplate());
        // 是否执行拆分合并的动作
        boolean isSplit = report.getTemplate().getMetricTplDim() != null && !report.getTemplate().getTemplateType().isDetail();
        DynamicObjectCollection metricDOS = null;
        if (isSplit) {
            // 执行拆分
            metricDOS = MetricValueUtils.queryMetricMemberBySystemId(report.getSystemId());
            MetricValueUtils.splitReportMetric(report, metricDOS);
        }
        //保存引用数据
        saveRefAuxData(dataManager, report, system, dataSource);
        // The receiver built for report copies the cached cell values into the report's data;
        // checkReportData then runs on the result.
        dataManager.reverseDataToReportDataReceiver(dataSource, ReportDataReceiverFactory.createReportDataReceiver(report));
        ReportHelper.checkReportData(report, system);
        // This must follow the write-back, because setInitFlagIfNeed appends rows and ids to the
        // data list that now holds the spread values.
        this.setInitFlagIfNeed(report, system, dataSource);
        // The current user is recorded as the filler on every save.
        report.setInformantErId(RequestContext.get().getCurrUserId());//设置填报人
        if (isSplit) {
            MetricValueUtils.mergeMetric(report, metricDOS);
            report.rebuildTree(system); //重构树
        }
        return reportBizService.saveReport(report, system);
    }

    /**
     * Saves values typed into reference-period columns. It is skipped for detail templates and
     * when the report has no reference period type or member. It is also skipped when no enabled
     * report-plan report exists for the first company member and the reference period; otherwise
     * the first such report found is used.
     */
    private void saveRefAuxData(IReportDataManagerV2 dataManager, Report report, FundPlanSystem system, CellDataSource dataSource) {
        if (report.getTemplate().getTemplateType().isDetail()) {
            return;
        }
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        if (report.getReferencePeriodType() == null || referencePeriodMember == null) {
            return;
        }
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
        reportQDTO.setReportStatus(ReportStatus.ENABLE);
        List<Report> refReportList = reportRepo.loadSimpleReport(reportQDTO, (propDTO) -> {
            propDTO.setNeedReportStatus(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
        });
        if (EmptyUtil.isEmpty(refReportList)) {
            return;
        }
        Report referenceReport = refReportList.get(0);
        // Filled by SpreadAuxiliaryDataReceiver during the write-back below; whether it ends up
        // non-empty decides the input type.
        List<ReportDataWrapper> reportDataWrapperList = new ArrayList<>(16);
        MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo saveInfo = new MutexAuxiliarySaveHelper.MutexAuxiliarySaveInfo(referenceReport.getId(), report, MutexAuxiliarySaveHelper.InputType.REPORT);
        dataManager.reverseDataToReportDataReceiver(dataSource, new SpreadAuxiliaryDataReceiver(referenceReport, reportDataWrapperList, true));
        // 这里说明填报表有参考期间辅助数据
        if (EmptyUtil.isNoEmpty(reportDataWrapperList)) {
            // When wrappers were collected, the save switches to REPORT_CONTAINS_REFERENCE and
            // targets the reference report itself; otherwise the REPORT info built above is used.
            saveInfo.setInputType(MutexAuxiliarySaveHelper.InputType.REPORT_CONTAINS_REFERENCE);
            saveInfo.setId(referenceReport.getId());
            saveInfo.setReport(referenceReport);
        }
        // The helper is asked to save even when the wrapper list is empty.
        MutexAuxiliarySaveHelper mutexAuxiliarySaveHelper = MutexAuxiliarySaveHelper.getInstance(saveInfo);
        mutexAuxiliarySaveHelper.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
    }

    /**
     * Runs once per report: the flag is set before any early return, so later saves skip this
     * whole method. When the page dimensions span more than one page, it adds rows for the other
     * pages. These are rolled data loaded for those pages and, for non-detail templates,
     * zero-valued rows for each index node that has no data. New rows get ids through
     * batchSetReportDataId.
     */
    private void setInitFlagIfNeed(Report report, FundPlanSystem system, CellDataSource cellDataSource) {
        if (report.getInitFlag()) {
            return;
        }
        List<TemplateDim> pageDimList = report.getTemplate().getPageDimList();
        report.setInitFlag(Boolean.TRUE);
        if (EmptyUtil.isEmpty(pageDimList)) {
            return;
        }
        List<Long> dimensionIdList = new ArrayList<>(16);
        List<Object> dimMemList = new ArrayList<>(16);
        List<List<Long>> pageDimMemIdList = new ArrayList<>(16);
        for (TemplateDim templateDim : pageDimList) {
            pageDimMemIdList.add(templateDim.getMemberScope());
            dimensionIdList.add(templateDim.getDimensionId());
        }
        // This holds one member id list per page dimension, and their Cartesian product is every
        // page. A single combination means the current page is the only one, so nothing is added.
        List<List<Long>> pageDescartes = CollectionBuildUtil.descartes(pageDimMemIdList);
        if (pageDescartes.size() == 1) {
            return;
        }

        List<ReportCalcVal> pageCalcValList = cellDataSource.getMeta().getPageCalcValList();
        // Rolled data for the other pages is appended before the detail/non-detail split, so both
        // paths keep it.
        List<ReportData> dataList = buildRollData(report, system, pageCalcValList);
        report.getReportDataList().addAll(dataList);
        // Detail templates stop after the rolled data: ids are assigned, but no zero rows are
        // created.
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            this.batchSetReportDataId(report.getReportDataList());
            return;
        }

        // Member ids are filled page members first, then row/column members, so dimensionIdList
        // must keep the page dimension ids first and the row/column ids in the order the stream
        // below appends them. findBean is looked up with these two lists after dimMemList is
        // refilled.
        DimensionInfoBean findBean = new DimensionInfoBean();
        findBean.setDimensionIdList(dimensionIdList);
        findBean.setMemberIdList(dimMemList);
        List<List<Long>> colAndRowDimMemList = new ArrayList<>(16);

        report.getTemplate().getAllTemplateDim().stream()
                .filter(item -> item.getLocation() != DimLocation.PAGE)
                .forEach(item -> {
                    // A period dimension on rows or columns is widened when the report period type
                    // has a detail period type, and its scope becomes the child members of the
                    // periods. If rolled periods do not contain detail, only the first period is
                    // expanded and the others are kept as themselves. For periods [P1,P2,P3] the
                    // scope is P1's children plus P2 and P3.
                    if (item.getDimType() == DimensionType.PERIOD && report.getReportPeriodType().getDetailPeriodType() != null) {
                        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                        List<PeriodMember> memberList = periodMemberList;
                        List<Long> rollPeriodMembers = Collections.emptyList();
                        if (!report.isRollContainsDetail()) {
                            PeriodMember periodMember = periodMemberList.get(0);
                            memberList = Collections.singletonList(periodMember);
                            rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                        }
                        List<Long> memberScope = memberList.stream()
                                .map(DimMember::getAllChildMember)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                        memberScope.addAll(rollPeriodMembers);
                        colAndRowDimMemList.add(memberScope);
                    } else {
                        colAndRowDimMemList.add(item.getMemberScope());
                    }
                    dimensionIdList.add(item.getDimensionId());
                });
        List<List<Long>> colAndRowDescartes = CollectionBuildUtil.descartes(colAndRowDimMemList);
        // These are the member ids of the page currently shown. Any page combination that contains
        // all of them is skipped below, because that page's rows are the ones just written back
        // from the spread.
        List<Long> currPageDimMemList = pageCalcValList.stream().map(o -> (Long) o.getValue()).collect(Collectors.toList());
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        // Template dims are keyed by dimension id and then taken out in findBean's id order, so
        // targetTplDimList lines up with each new row's value list. Collectors.toMap throws when
        // two dims share a dimension id.
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        for (Long dimId : findBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.remove(dimId));
        }
        List<ReportData> newReportDataList = new ArrayList<>(32);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        for (List<Long> pageDimMemIdS : pageDescartes) {
            if (pageDimMemIdS.containsAll(currPageDimMemList)) {
                continue;
            }
            for (List<Long> colAndRowMemIdS : colAndRowDescartes) {
                dimMemList.clear();
                dimMemList.addAll(pageDimMemIdS);
                dimMemList.addAll(colAndRowMemIdS);

                // Only existing index nodes without data get a new row. A missing node, or one
                // that already holds data, is left alone, so no existing value is overwritten.
                TreeNode treeNode = indexTree.find(findBean);
                if (treeNode == null) {
                    continue;
                }
                if (CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                    continue;
                }
                ReportData reportData = new ReportData();
                reportData.setVersion(1);
                reportData.setLinkedReportId(report.getId());
                // Both lists are copied because dimMemList is cleared and refilled for the next
                // combination.
                reportData.setDimList(new ArrayList<>(targetTplDimList));
                reportData.setDimValList(new ArrayList<>(findBean.getMemberIdList()));
                // Each new row is linked to this report, dated to its first period member, and
                // zero in every amount field; it is added to its index node so later combinations
                // see it as filled.
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(report.getTemplate().isMainTable());
                reportData.setAmountUnit(report.getTemplate().getAmountUnit());
                reportData.setBigDecimalValueOrDefault(BigDecimal.ZERO);
                reportData.setPlanAmt(BigDecimal.ZERO);
                reportData.setActAmt(BigDecimal.ZERO);
                reportData.setLockAmt(BigDecimal.ZERO);
                reportData.setOffsetAmt(BigDecimal.ZERO);
                reportData.setReportPlanAmt(BigDecimal.ZERO);
                reportData.setOriginalPlanAmt(BigDecimal.ZERO);
                treeNode.addData(reportData);
                newReportDataList.add(reportData);
            }
        }
        report.getReportDataList().addAll(newReportDataList);
        // The whole list goes through batchSetReportDataId, but only rows without an id are
        // changed.
        this.batchSetReportDataId(report.getReportDataList());
    }

    /**
     * Counts the rows without an id, fetches exactly that many global ids in one DB call and hands
     * them out in list order, marking each such row dirty. With 3 of 5 rows lacking ids,
     * genGlobalLongIds(3) is called and the three ids go to those rows in order. When no id is
     * missing, no ids are requested and rows that already have an id are untouched.
     */
    private void batchSetReportDataId(List<ReportData> reportDataList) {
        //批量设置id
        long count = reportDataList.stream().filter(reportData1 -> reportData1.getId() == null).count();
        Deque<Long> idQueue = new LinkedList<>();
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds((int) count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        for (ReportData reportData : reportDataList) {
            if (reportData.getId() == null) {
                reportData.setId(idQueue.poll());
                reportData.setDirty(true);
            }
        }
    }

    /**
     * Returns rolled report data for the pages that are not currently shown. A loaded roll row is
     * dropped when its value equals every current page value, because that page comes from the
     * spread. With an empty page value list, every row counts as matching and is dropped.
     */
    private List<ReportData> buildRollData(Report report, FundPlanSystem system, List<ReportCalcVal> pageCalcValList) {
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        FpmOperateResult<List<ReportData>> rollDataResult = reportBizService.loadRollReportData(report, system, report.getTemplate().getTemplateType() == TemplateType.FIXED);
        List<ReportData> rollDataList = rollDataResult.getData();
        List<ReportData> needRemoveList = new ArrayList<>(16);
        for (ReportData reportData : rollDataList) {
            boolean needRemove = true;
            for (ReportCalcVal reportCalcVal : pageCalcValList) {
                Long dimensionId = reportCalcVal.getDimensionId();
                Object value = reportCalcVal.getValue();
                // A row is kept as soon as one page dimension's value differs; the dimension type
                // comes from the system's dimension map by id.
                if (!reportData.getDimValByDimType(dimMap.get(dimensionId).getDimType(), null).equals(value)) {
                    needRemove = false;
                    break;
                }
            }
            if (needRemove) {
                needRemoveList.add(reportData);
            }
        }
        rollDataList.removeAll(needRemoveList);
        needRemoveList.clear();
        // For fixed templates, a roll row is also dropped when the report's index already has data
        // at its dimension values, so stored values win over rolled ones. Rows with no matching
        // node are kept.
        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
            DimensionIndexTree indexTree = report.getIndexTree(system);
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            for (ReportData reportData : rollDataList) {
                List<Long> dimIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
                List<Object> dimValList = reportData.getDimValList();
                dimensionInfoBean.setDimensionIdList(dimIdList);
                dimensionInfoBean.setMemberIdList(dimValList);
                TreeNode treeNode = indexTree.find(dimensionInfoBean);
                if (treeNode == null) {
                    continue;
                }
                if (CollectionUtils.isNotEmpty(treeNode.getDataList())) {
                    needRemoveList.add(reportData);
                }
            }
            // The index tree is cleared after this check; setInitFlagIfNeed appends rows to the
            // data list after this returns and then asks for the index tree again.
            report.clearIndexTree();
        }
        rollDataList.removeAll(needRemoveList);
        return rollDataList;
    }

    @Override
    public FpmOperateResult<List<Cell>> updateReportData(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, List<CellDataUpdateInfo> updateInfoList) {
        List<CellDataUpdateInfo> rebuildList = rebuildUpdateCellsIfNeed(updateInfoList, dataManager, cellDataSource);
        //更新模型,并产生事件通知spread
        dataManager.updateCellData(rebuildList, cellDataSource);
        return FpmOperateResult.success(dataManager.getNeedUpdateValList());
    }

    @Override
    public FpmOperateResult<List<Cell>> updateTotalRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, List<CellDataUpdateInfo> updateInfoList) {
        //更新模型,并产生事件通知spread
        dataManager.updateTotalRows(updateInfoList, cellDataSource);
        //返回事件到spread
        return FpmOperateResult.success(dataManager.getNeedUpdateValList());
    }

    @Override
    public FpmOperateResult<List<Cell>> clearTotalRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource) {
        // 清除合计行
        dataManager.clearTotalRows(cellDataSource);
        return FpmOperateResult.success(dataManager.getNeedUpdateValList());
    }

    @Override
    public FpmOperateResult<List<Cell>> copyDataHandle(IReportDataManagerV2 manager, CellDataSource cellDataSource, List<CopyDataInfo> copyDataInfoList) {
        if (CollectionUtils.isEmpty(copyDataInfoList) || manager.getReportTemplate().getTemplateType() == TemplateType.FIXED) {
            return FpmOperateResult.success(new ArrayList<>(1));
        }
        //处理空值,强制输入空值
        copyDataInfoList.forEach(item -> {
            if (item.getVal() == null) {
                item.setVal("");
            }
        });

        CacheCellMeta meta = cellDataSource.getMeta();
        //按行列整理要更新的信息
        Map<Integer, Map<Integer, List<CopyDataInfo>>> colAndRowCopyDataMap = copyDataInfoList.stream().collect(Collectors.groupingBy(CopyDataInfo::getCol, Collectors.groupingBy(CopyDataInfo::getRow)));
        //依据复制信息,从缓存中找到要处理的数据
        List<Cell> needHandleDataList = new ArrayList<>(copyDataInfoList.size());
        // Each pasted entry is paired with the cached cell at its row and column.
        copyDataInfoList.forEach(item -> needHandleDataList.add(cellDataSource.getCell(item.getRow(), item.getCol())));
        //要更新的数据
        List<CellDataUpdateInfo> updateInfoList = new ArrayList<>(needHandleDataList.size());

        // 先处理交易对手类型，枚举最后处理；交易类型取复制的原始数据，不使用拷贝后的交易类型数据
        FundPlanSystem system = manager.getSystem();
        Dimension opNameDim = system.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);
        Dimension opTypeDim = system.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);
        // The counterparty name and type columns are found among the column dimension nodes by
        // dimension id. A column index of -1 means that column is absent, and its step below does
        // nothing.
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        Optional<ReportCalcVal> opNameOptional = colDimValList.stream().filter(item -> opNameDim.getId().equals(item.getDimensionId())).findFirst();
        Optional<ReportCalcVal> opTypeOptional = colDimValList.stream().filter(item -> opTypeDim.getId().equals(item.getDimensionId())).findFirst();
        int opNameCol = -1;
        if (opNameOptional.isPresent()){
            ReportCalcVal reportCalcVal = opNameOptional.get();
            opNameCol = reportCalcVal.getCol();
        }
        int opTypeCol;
        int opTypeColTep = -1;
        ReportCalcVal opTypeCalcVal = null;
        if (opTypeOptional.isPresent()){
            opTypeCalcVal = opTypeOptional.get();
            opTypeColTep = opTypeCalcVal.getCol();
        }
        opTypeCol = opTypeColTep;
        int finalOpTypeCol = opTypeCol;
        // Only multi-type cells in the counterparty type column are handled here.
        List<Cell> opTypeDataList = needHandleDataList.stream().filter(item->item.getCellType() == CellTypeEnum.MUTITYPEWIDGET && item.getCol() == finalOpTypeCol).collect(Collectors.toList());
        for (Cell reportCalcVal : opTypeDataList) {
            int row = reportCalcVal.getRow();
            int col = reportCalcVal.getCol();
            if (opTypeCalcVal == null){
                continue;
            }
            ReportValueType valueType = opTypeCalcVal.getValueType();
            // The type column's value type carries a map from type text to a key, and the trimmed
            // pasted text is looked up in it.
            Map<String,Object> extMap = (Map<String, Object>) valueType.getValue();
            Map<Integer, List<CopyDataInfo>> colDataMap = colAndRowCopyDataMap.get(col);
            List<CopyDataInfo> copyDataInfoS = colDataMap.get(row);
            if (CollectionUtils.isNotEmpty(copyDataInfoS)) {
                CopyDataInfo copyDataInfo = copyDataInfoS.get(0);
                String copyDataVal = copyDataInfo.getVal().toString().trim();
                Object key = extMap.get(copyDataVal);
                // A recognised type writes its key into the counterparty name cell's widget value
                // in place, while an unknown type queues the name cell to be cleared. The type
                // cell is updated in both cases, with null when the text is unknown.
                if (!Objects.isNull(key)) {
                    // 往交易对手名称格子更新数据
                    if (opNameCol >= 0){
                        CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                        cell.setWidgetValue(key);
                    }
                } else {
                    if (opNameCol >= 0){
                        CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                        CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null);
                        updateInfoList.add(cellDataUpdateInfo);
                    }
                }
                CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(row, col, key);
                updateInfoList.add(cellDataUpdateInfo);
            }
        }

        //F7
        List<Cell> f7DataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.F7WIDGET && !StringUtils.isEmpty(item.getWidgetValue())).collect(Collectors.toList());
        //先按列分组，再按实体分组处理
        Map<Integer, List<Cell>> f7ColMap = f7DataList.stream().collect(Collectors.groupingBy(Cell::getCol));
        // Typed F7 cells hold their base data entity name as widget value. They are grouped by
        // column, then by entity, so each group needs one query. The group's trimmed, non-blank
        // pasted names are matched against the entity's name property, restricted by the filter
        // getF7Filter builds for the group's first cell.
        for (Map.Entry<Integer, List<Cell>> next : f7ColMap.entrySet()) {
            List<Cell> currDataList = next.getValue();
            Map<Object, List<Cell>> f7TypeColMap = currDataList.stream().collect(Collectors.groupingBy(Cell::getWidgetValue));
            for (Map.Entry<Object, List<Cell>> f7TypeNext : f7TypeColMap.entrySet()) {
                String f7EntityType = f7TypeNext.getKey().toString();
                currDataList = f7TypeNext.getValue();
                // 以F7Type进行分组
                Cell firstData = currDataList.get(0);
                Set<String> nameSet = new HashSet<>(16);
                //获取当前列的name
                currDataList.forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataColMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataColMap.get(item.getRow());
                    nameSet.addAll(copyDataInfoS1.stream().map(o -> o.getVal().toString().trim()).filter(str -> !StringUtils.isEmpty(str)).collect(Collectors.toSet()));
                });
                // A group whose pasted text is all blank clears every cell in it without querying.
                if (nameSet.size() == 0) {
                    //名称为空，直接把单元内容置空
                    currDataList.forEach(item -> {
                        CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                        updateInfoList.add(cellDataUpdateInfo);
                    });
                    continue;
                }
                List<QFilter> filter = getF7Filter(system,manager.getReportTemplate(),colDimValList,(CacheCell) firstData, null);
                BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(f7EntityType);
                String nameProperty = basedataEntityType.getNameProperty();
                // An entity with no name property cannot be matched, so its cells get no update at
                // all.
                if (StringUtils.isEmpty(nameProperty)) {
                    continue;
                }
                QFilter nameQFilter = new QFilter(nameProperty, "in", nameSet);
                filter.add(nameQFilter);
                DynamicObjectCollection dbDataColl = QueryServiceHelper.query(f7EntityType, "id,name", filter.toArray(new QFilter[0]));
                // When two records share a name, the first one returned wins; a pasted name with
                // no record sets the cell to null.
                Map<String,DynamicObject> nameAndIdMap = dbDataColl.stream().collect(Collectors.toMap(item->item.getString("name"), Function.identity(),(k1, k2)->k1));
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                    String val = copyDataInfoS1.get(0).getVal().toString();
                    val = val.trim();
                    DynamicObject dbData = nameAndIdMap.get(val);
                    CellDataUpdateInfo cellDataUpdateInfo = null;
                    if (dbData != null) {
                        cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), dbData.getLong("id"));
                    } else {
                        cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                    }
                    updateInfoList.add(cellDataUpdateInfo);
                });
            }
        }
        //文本
        List<Cell> f7NoTypeDataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.F7WIDGET && StringUtils.isEmpty(item.getWidgetValue())).collect(Collectors.toList());
        // F7 cells without an entity type are re-sent with the value already in the cell, not the
        // pasted text.
        for (Cell reportCalcVal : f7NoTypeDataList) {
            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(reportCalcVal.getRow(), reportCalcVal.getCol(), reportCalcVal.getValue());
            updateInfoList.add(cellDataUpdateInfo);
        }
        //枚举
        List<Cell> enumDataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.DOWNBOXWIDGET).collect(Collectors.toList());
        Map<Integer, List<Cell>> enumDataColMap = enumDataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<Cell>>> enumDataColMapIterator = enumDataColMap.entrySet().iterator();
        while (enumDataColMapIterator.hasNext()) {
            Map.Entry<Integer, List<Cell>> next = enumDataColMapIterator.next();
            List<Cell> currColDataList = next.getValue();
            Cell firstData = currColDataList.get(0);
            // For drop-down cells, the first cell's widget value is read as the column's option
            // map. The pasted text is kept untrimmed only when it is a key of that map; anything
            // else clears the cell.
            Map<String, String> enumValueMap = (Map<String, String>) firstData.getWidgetValue();
            currColDataList.stream().forEach(item -> {
                Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                String val = copyDataInfoS1.get(0).getVal().toString();
                CellDataUpdateInfo cellDataUpdateInfo = null;
                if (enumValueMap.containsKey(val)) {
                    cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), val);
                } else {
                    cellDataUpdateInfo = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                }
                updateInfoList.add(cellDataUpdateInfo);
            });
        }
        // Pasted updates go through the same subject flow rebuild as typed edits before the
        // manager applies them.
        List<CellDataUpdateInfo> rebuildUpdateInfoList = rebuildUpdateCellsIfNeed(updateInfoList, manager, cellDataSource);
        //更新模型,并产生事件通知spread
        manager.updateCellData(rebuildUpdateInfoList, cellDataSource);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * For detail templates whose subject column drives a flow column, each update to the subject
     * column gets a companion update for the cell one column to the right. That update is set to
     * the flow type virtual id of the new account member. Other templates, or a negative column
     * from ReportHelper, get the list back unchanged. For example, subject column 3 with row 8 set
     * to member 100 of flow type F adds an update for (8, 4) with F's virtual id.
     */
    private List<CellDataUpdateInfo> rebuildUpdateCellsIfNeed(List<CellDataUpdateInfo> updateInfoList,
                                                              IReportDataManagerV2 dataManager, CellDataSource cellDataSource) {
        ReportTemplate reportTemplate = dataManager.getReportTemplate();
        if (!reportTemplate.getTemplateType().isDetail()) {
            return updateInfoList;
        }
        int subjectCol4UpdateFlowCol = ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, cellDataSource.getMeta().getColDimTree());
        if (subjectCol4UpdateFlowCol < 0) {
            return updateInfoList;
        }
        List<CellDataUpdateInfo> subjectUpdateInfoList = updateInfoList.stream()
                .filter(info -> info.getCol() == subjectCol4UpdateFlowCol)
                .collect(Collectors.toList());
        // Null subject values are left out of the lookup, so their companion flow update carries
        // null.
        Set<Long> subjectMemberIdSet = subjectUpdateInfoList.stream()
                .map(CellDataUpdateInfo::getVal)
                .filter(Objects::nonNull)
                .map(o -> (Long) o)
                .collect(Collectors.toSet());
        Map<Long, FlowType> memberId2FlowMap = new HashMap<>(2, 1f);
        if (CollectionUtils.isNotEmpty(subjectMemberIdSet)) {
            FundPlanSystem system = dataManager.getSystem();
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // Account members come from the system's subject dimension; for a repeated id the
            // later member wins.
            memberId2FlowMap = subjectDim.getAllDimMemberList(AccountMember.class).stream()
                    .filter(item -> subjectMemberIdSet.contains(item.getId()))
                    .collect(Collectors.toMap(key -> key.getId(), val -> val.getFlowType(), (a, b) -> b));
        }
        List<CellDataUpdateInfo> subjectFlowUpdateInfoList = new ArrayList<>(subjectUpdateInfoList.size());
        for (CellDataUpdateInfo info : subjectUpdateInfoList) {
            if (info.getCol() != subjectCol4UpdateFlowCol) {
                continue;
            }
            CacheCell subjectCacheCell = cellDataSource.getCell(info.getRow(), info.getCol());
            // The subject update records the cell's current value as its old value, and the flow
            // update carries the flow cell's current value, so both know what they replace.
            info.setOldVal(subjectCacheCell.getValue());
            int flowCellRow = info.getRow();
            int flowCellCol = info.getCol() + 1;
            CacheCell subjectFlowCacheCell = cellDataSource.getCell(flowCellRow, flowCellCol);
            Object flowOldVal = subjectFlowCacheCell.getValue();
            FlowType newFlowType = memberId2FlowMap.get(info.getVal());
            Object flowNewVal = Objects.isNull(newFlowType) ? null : newFlowType.getVirtualId();
            CellDataUpdateInfo subjectFlowUpdateInfo = new CellDataUpdateInfo(flowCellRow, flowCellCol, flowNewVal, flowOldVal);
            subjectFlowUpdateInfoList.add(subjectFlowUpdateInfo);
        }
        // The original updates come first and the flow updates follow them in list order.
        List<CellDataUpdateInfo> rebuildList = new ArrayList<>(updateInfoList.size() + subjectFlowUpdateInfoList.size());
        rebuildList.addAll(updateInfoList);
        rebuildList.addAll(subjectFlowUpdateInfoList);
        return rebuildList;
    }

    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 manager, CellDataSource dataSource, int row, int col, String name) {
        FundPlanSystem system = manager.getSystem();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        CacheCell cell = dataSource.getCell(row, col);
        CacheCellMeta meta = dataSource.getMeta();
        ReportCalcTree colDimTree = meta.getColDimTree();
        List<ReportCalcVal> dimCalcValList = colDimTree.getDimCalcValList(col, 0);
        return FpmOperateResult.success(getF7Filter(system,reportTemplate,dimCalcValList,cell,name));
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> audit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {
        //审核动作
        TmcOperateServiceHelper.execOperate("audit", "fpm_report", new Object[]{manager.getReportId()}, OperateOption.create());
        //返回数据
        return FpmOperateResult.success(manager);
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> unAudit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
        TmcOperateServiceHelper.execOperate("unaudit", "fpm_report", new Object[]{manager.getReportId()}, operateOption);
        return FpmOperateResult.success(manager);
    }

    @Override
    public FpmOperateResult<Boolean> submit(IReportDataManagerV2 manager, CellDataSource dataSource) {
        Report report = reportRep.loadReportWithAllDimension(manager.getReportId());
        ReportTemplate reportTemplate = manager.getReportTemplate();
        report.setTemplate(reportTemplate);
        FundPlanSystem system = manager.getSystem();
        FpmOperateResult<Boolean> saveResult = saveReportWithLock(manager, system, report, dataSource);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.warn(String.join(",",saveResult.getMessageList()));
        }
        dataSource.updateCellAndClearDirty(dataSource.getAllCell());

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.OP.getNumber());
        TmcOperateServiceHelper.execOperate("submitop", "fpm_report", new Object[]{manager.getReportId()}, operateOption);
        return FpmOperateResult.success(true);
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> unSubmit(IReportDataManagerV2 manager, CellDataSource cellDataSource) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unsubmit", "fpm_report", new Object[]{manager.getReportId()}, operateOption);
        return FpmOperateResult.success(manager);
    }

    @Override
    public FpmOperateResult<Void> closeReportPlan(IReportDataManagerV2 manager) {
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 manager, CellDataSource dataSource, AskExecuteEvent event) {
        FpmOperateResult<List<Cell>> result = FpmOperateResult.success();
        //需要删除的行的数据
        List<Integer> rows = ((List<Integer>) event.getParams()).stream()
                .filter(Objects::nonNull)
                .filter(o -> o != 0)
                .sorted()
                .collect(Collectors.toList());
        List<Cell> updateCells = new ArrayList<>(10);
        if (rows.size() == 0) {
            result.setData(updateCells);
            return result;
        }

        Integer maxLineCount = manager.getReportTemplate().getMaxLineCount();//最大行
        Integer totalRow = manager.getReportTemplate().getTotalRow();//合计行

        // Row indexes are 0-based here and shown 1-based in messages. With maxLineCount 50 and
        // totalRow 2, index 53 is refused and reported as row 54.
        List<Integer> rowsGTMaxRow = rows.stream()
                .filter(index -> index > maxLineCount + totalRow)
                .map(integer -> integer + 1)
                .collect(Collectors.toList());//获取大于最大行的行号
        if (CollectionUtils.isNotEmpty(rowsGTMaxRow)) {
            String moreThanMaxLines = rowsGTMaxRow.stream().map(Object::toString).collect(Collectors.joining("、"));
            String conflictInfo = ResManager.loadKDString("待删除的第%1$s行大于明细表模板设置的最大行数：%2$s，请确认后再操作。", "ReportManageService_1", "tmc-fpm-business", new Object[0]);
            final String finalErrorInfo = String.format(conflictInfo, moreThanMaxLines, maxLineCount);
            return FpmOperateResult.error(finalErrorInfo);
        }

        CacheCellMeta meta = dataSource.getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // startRow is the last header row taken from the column dimension nodes, and indexes up to
        // totalRow beyond it are total rows. With the header ending at 1 and totalRow 1, indexes
        // up to 2 are refused.
        Integer startRow = colDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        List<Integer> rowsLTTotalTow = rows.stream()
                .filter(index -> index <= totalRow + startRow)
                .map(integer -> integer + 1)
                .collect(Collectors.toList());//获取小于等于合计行的行号

        if (CollectionUtils.isNotEmpty(rowsLTTotalTow)) {
            String ltLines = rowsLTTotalTow.stream().map(Object::toString).collect(Collectors.joining("、"));
            String conflictInfo = ResManager.loadKDString("待删除的第%1$s行为合计行，请确认后再操作", "ReportManageService_2", "tmc-fpm-business", new Object[0]);
            final String finalErrorInfo = String.format(conflictInfo, ltLines);
            return FpmOperateResult.error(finalErrorInfo);
        }
        //所有单元格
        List<CacheCell> allCell = dataSource.getAllCell();
        //行、单元格
        Map<Integer, List<CacheCell>> rowMap = allCell.stream().collect(Collectors.groupingBy(CacheCell::getRow));
        //需要更新到spread的行
        List<CellDataUpdateInfo> updateCellDataList = new ArrayList<>(16);
        //要删除的行的所有单元格中非空的id集合
        List<Long> deleteDataIdList = new ArrayList<>();
        // Each cell of a deleted row is set to null with its old value kept. Every non-null cell
        // data id is collected so the data source can record it as deleted. Rows with no cached
        // cells are skipped.
        for (Integer deleteRow : rows) {
            //一行的所有单元格
            List<CacheCell> cols = rowMap.get(deleteRow);
            if (cols != null) {
                for (CacheCell cell : cols) {
                    if (cell.getDataId() != null) {
                        //仅处理非空值
                        deleteDataIdList.add((Long) cell.getDataId());
                    }
                    updateCellDataList.add(new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null, cell.getValue()));
                }
            }
        }
        if (deleteDataIdList.size() > 0) {
            //把需要删除的id放入缓存
            dataSource.addDeletedDataIdList(deleteDataIdList);
        }

        //更新数据到spread
        manager.updateCellData(updateCellDataList, dataSource);
        result.setData(manager.getNeedUpdateValList());
        return result;
    }

    @Override
    public FpmOperateResult<IReportDataManagerV2> smartGetVal(IReportDataManagerV2 manager, CellDataSource dataSource, boolean isSyncPlanAmt) {
        FundPlanSystem system = manager.getSystem();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        BillMatchRule billMatchRule = controlRepository.loadPlanMatchRule("fpm_inoutcollect", system.getId());
        if (billMatchRule == null) {
            return FpmOperateResult.error(ResManager.loadKDString("执行失败，体系下无可用状态的计划编制业务取数规则，请检查相关配置", "ReportManageService_3", "tmc-fpm-business", new Object[0]));
        }
        List<TemplateDim> templateDimList = reportTemplate.getAllTemplateDim();
        // This load uses loadReport, not loadReportWithAllDimension as the other saves do.
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult<Boolean> saveResult = saveReport(manager, system, report, dataSource);
        if (!saveResult.isSuccess()) {
            return FpmOperateResult.error(saveResult.getMessageList());
        }

        FpmOperateResult<Void> smartGetValResult = reportBizService.smartGetVal(billMatchRule, report, system, templateDimList, isSyncPlanAmt);
        if (!smartGetValResult.isSuccess()) {
            return FpmOperateResult.error(smartGetValResult.getMessageList());
        }
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportContainRefData(manager.getReportId(), system);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        // The page is taken from the cell cache's page values, so the same page is shown after the
        // fetch.
        List<Long> pageDimS = dataSource.getMeta().getPageCalcValList().stream().map(item -> (Long) item.getValue()).collect(Collectors.toList());

        report.setProcessStatus(ReportProcessStatus.SAVE);
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(system, report, pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);

        // 这里主要是更新模型
        manager.setCurrCalcModel(reportModel.getReportCalcModelList().get(0));
        manager.updateFormulaManager(); //这里要更新示例中的公式管理对象为加工最新的数据
        return FpmOperateResult.success(manager);
    }

    /**
     * Builds filters only when exactly one column dimension value sits in the cell's column. For a
     * main dimension, the F7 is limited to the template's member scope within this system,
     * dimension and dimension type. For detail dimensions, only bank category and business partner
     * F7 cells get an enable filter. The name filter is added in every case.
     */
    private List<QFilter> getF7Filter(FundPlanSystem system, ReportTemplate template, List<ReportCalcVal> colDimValList, CacheCell cell, String name) {
        List<QFilter> qFilterList = new ArrayList<>();
        List<ReportCalcVal> currColDimList = colDimValList.stream().filter(item -> cell.getCol() == item.getCol()).collect(Collectors.toList());
        // 对当前列的字段做处理，如果是非明细字段，那么使用对应的成员并作为筛选条件过滤
        if (CollectionUtils.isNotEmpty(colDimValList) && currColDimList.size() == 1) {
            ReportCalcVal currCol = currColDimList.get(0);
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            // findFirst().get() expects the column's dimension to be among the template dims.
            TemplateDim currColTemplateDim = allTemplateDim.stream().filter(item -> item.getDimensionId().equals(currCol.getDimensionId())).findFirst().get();
            if (DimensionType.DETAILDIM != currColTemplateDim.getDimType()) {
                // 获取维度类型
                DimensionType dimType = currColTemplateDim.getDimType();
                List<Long> memberScope = currColTemplateDim.getMemberScope();
                // For a period, the members in scope are sorted by start date, and the first one
                // gives the period type. If the template's report type for that period type does
                // not roll with detail, only the first period is expanded and the later ones are
                // added by id. For example, [P1,P2,P3] gives P1's children plus P2 and P3. Without
                // child members the scope stays the member scope itself.
                if (DimensionType.PERIOD == dimType) {
                    //当前维度为期间，按开始时间排序  此处筛选维度期间范围 执行筛选
                    List<Long> finalPeriodMemberScope = memberScope;
                    Dimension orgPeriodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
                    List<DimMember> periodMemberList = orgPeriodDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember) item)
                            .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
                    /*是否包含滚动期间*/
                    PeriodMember periodMember = (PeriodMember) periodMemberList.get(0);
                    Long periodTypeId = periodMember.getPeriodTypeId();
                    Optional<TemplateReportType> templateReportTypeOptional = template.getReportTypeList().stream().filter(item -> periodTypeId.equals(item.getReportTypeId())).findFirst();
                    List<Long> rollMemberIdList = Collections.emptyList();
                    if (templateReportTypeOptional.isPresent() && !templateReportTypeOptional.get().isRollContainsDetail()) {
                        rollMemberIdList = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                        periodMemberList = Collections.singletonList(periodMember);
                    }
                    List<DimMember> childMemberList = periodMemberList.stream().map(DimMember::getAllChildMember).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(childMemberList)) {
                        finalPeriodMemberScope = childMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    }
                    if (CollectionUtils.isNotEmpty(rollMemberIdList)) {
                        finalPeriodMemberScope.addAll(rollMemberIdList);
                    }
                    qFilterList.add(new QFilter("id", "in", finalPeriodMemberScope));
                } else {
                    qFilterList.add(new QFilter("id", "in", memberScope));
                }
                qFilterList.add(new QFilter("bodysystem", "=", template.getSystemId()));
                qFilterList.add(new QFilter("dimension", "=", currColTemplateDim.getDimensionId()));
                qFilterList.add(new QFilter("dimtype", "=", dimType.getNumber()));
            } else {
                CellTypeEnum cellType = cell.getCellType();
                if (cellType == CellTypeEnum.F7WIDGET && (currColTemplateDim.getDetailDimType() == DetailDimType.BANK_CATE
                        || currColTemplateDim.getDetailDimType() == DetailDimType.BUSINESS_PARTNER)) {
                    qFilterList.add(new QFilter("enable", "=", "1"));
                }
            }
        }
        if (EmptyUtil.isNotEmpty(name)) {
            qFilterList.add(new QFilter("name", "like", "%" + name + "%"));
        }
        return qFilterList;
    }

    /**
     * In the smart version, the reference period type is cleared, the metrics are reduced to
     * PLANAMT, and the report is processed by the smart executor. The manager is then built
     * directly on the first calc model with its last flag true. Otherwise the factory builds the
     * manager from the report.
     */
    private ReportDataManagerV2 buildManager(boolean isSmartVersion, IFpmPageCacheService cacheService, FundPlanSystem system, Report report) {
        ReportDataManagerV2 manager;
        if (isSmartVersion) {
            report.setReferencePeriodType(null);
            ReportTemplate template = report.getTemplate();
            List<TemplateMetric> metrics = template.getMetrics();
            metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT).collect(Collectors.toList());
            template.setMetrics(metrics);
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportSmartVersionExecutor(system, report, 0);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            manager = new ReportDataManagerV2(report.getId(), cacheService, reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, true);
        } else {
            manager = ReportDataManagerFactoryV2.getDataManager(system, report, cacheService);
        }
        return manager;
    }


}

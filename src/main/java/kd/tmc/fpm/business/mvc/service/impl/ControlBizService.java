/*
 * Answers balance queries for fund plan control in two ways. queryBalance turns execution log DTOs
 * into ControlExecuteParam objects and loads the control strategies of every system involved into
 * the shared ControlContext. It then runs the registered post-processors and a chain of execute
 * strategies that match and backfill data, and emits one BalanceResultInfo per distinct
 * combination of system dimension values, with matched rows merged. queryBalanceDetail starts from
 * one selected report row and finds the detail-control basis of its subject. It queries every row
 * of the same report that shares the row's system dimensions and controlled values, then filters
 * those rows by detail fields. The fields hold only services from FpmServiceFactory; per-call
 * state travels in the ControlContext or the QueryDetailParam.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResultMainInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Keeps no per-call state in fields, so repeated calls only share the services fetched when the
 * instance is created.
 */
public class ControlBizService implements IControlBizService {

    /**
     * Used only by queryBalanceDetail, to load the fund plan system of the selected report.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    /**
     * Serves both flows: queryBalance bulk-loads strategies by system ids, and the detail flow
     * loads one strategy by system, period type and org.
     */
    private IControlRepository controlRepo = FpmServiceFactory.getBizService(IControlRepository.class);

    /**
     * Set in the constructor. Used for the single-row lookup by id and for the report-wide query
     * in queryBalanceDetail.
     */
    private IReportDataQueryService reportDataQueryService;

    /**
     * Used only to load the Report that owns the selected row in queryBalanceDetail.
     */
    private IReportRepository repository = FpmServiceFactory.getBizService(IReportRepository.class);

    private static Log logger = LogFactory.getLog(ControlBizService.class);

    public ControlBizService() {
        reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }

    /**
     * 数据的转换,转换为余额查询的返回
     *
     * @param executeServiceLogParamDTOList
     * @return
     */
    @Override
    public BalanceResult queryBalance(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
        logger.info("执行控制参数转换:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
        // The converted list is the one handed to the post-processors and stored in the context,
        // so any change they make to it is what the later loop iterates.
        List<ControlExecuteParam> controlExecuteParamList = ConverterUtils.convertList(ControlExecuteParam.class, executeServiceLogParamDTOList);

        // Set on the context before the execute strategies are built, so they run with
        // detail-control checking switched on.
        controlContext.setCheckDetailControl(true);

        // The set is empty only when no params came in, since a null system id still adds a null
        // element; an empty input yields a success with no data.
        Set<Long> systemIds = controlExecuteParamList.stream().map(ControlExecuteParam::getSystemId).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(systemIds)) {
            return BalanceResult.success();
        }

        // Loads the strategies of all involved systems in one call and registers them in the
        // context, where the per-param getControlStrategy lookup below finds them.
        List<ControlStrategy> controlStrategies = controlRepo.loadStrategy(systemIds, true);
        controlContext.addControlStrategy(controlStrategies);

        // 调用控制执行参数后置处理
        invokeControlParamProcessor(controlContext, controlExecuteParamList);
        // Post-processors get this same list and may remove entries, so emptiness is checked again
        // after they run.
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            return BalanceResult.success();
        }
        logger.info("符合条件的数据:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
        // Stored in the context before the strategy chain is built, because the chain reads its
        // params from the context.
        controlContext.setControlExecuteParamList(controlExecuteParamList);

        NewMatchInfoBackFillControlExecuteStrategy matchInfoBackFillControlExecuteStrategy =
                getMatchInfoBackFillControlExecuteStrategy(controlContext);
        // beforeDoControl must run before validate so the matching data is filled in before
        // validation reads it.
        matchInfoBackFillControlExecuteStrategy.beforeDoControl();
        FpmOperateResult<ControlResult> validate = matchInfoBackFillControlExecuteStrategy.validate();
        // Failure comes in two layers: the operation result itself fails (its messages are joined
        // with ";"), or it succeeds but carries a ControlResult marked as failed.
        if(!validate.isSuccess()) {
            String errMsg = String.join(";", validate.getMessageList());
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }

        ControlResult controlResult = validate.getData();
        if (controlResult.isFailed()) {
            String errMsg = controlResult.getErrMsg();
            logger.error(errMsg);
            return BalanceResult.fail(errMsg);
        }

        // Deduplication key over system dimensions only. Two params with the same org, subject and
        // period but different detail values produce a single BalanceResultInfo, built from the
        // first of them.
        Set<DimensionInfoBean> dimensionInfoBeans = new HashSet<>(controlExecuteParamList.size());
        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            ReportData reportData = controlExecuteParam.getReportData();
            // Params without report data are skipped and produce no result.
            if (EmptyUtil.isEmpty(reportData)) {
                //脏数据
                continue;
            }
            Long systemId = controlExecuteParam.getSystemId();
            FundPlanSystem system = controlContext.getSystem(systemId);

            ControlTime controlTime = controlContext.getControlTime(systemId);
            // A missing control time is only logged here. getNeedCheckStrategy then returns false,
            // so a virtual strategy is generated if no real one exists.
            if (EmptyUtil.isEmpty(controlTime)) {
                logger.info("体系{}，不存在有效的控制执行时机", system.getName());
            }

            ControlStrategy controlStrategy;
            Long reportOrgId = controlExecuteParam.getReportOrgId();
            Long periodTypeId = controlExecuteParam.getReportTypeId();
            // Looked up per param by system, report type and report org among the strategies
            // already held in the context.
            controlStrategy = controlContext.getControlStrategy(systemId, periodTypeId, reportOrgId);

            //（需要校验控制策略） 需要配置属于那些编报类型的控制及主体
            boolean needCheckStrategy = getNeedCheckStrategy(controlContext, controlExecuteParam);
            //系统维度比对策略
            if (EmptyUtil.isEmpty(controlStrategy) && !needCheckStrategy) {
                logger.info("体系：{}，编报类型：{}，不在执行控制时机配置的受控及预占的编报类型范围内，不存在控制策略，不校验，自动生成虚拟的控制策略", system.getName(), periodTypeId);
                controlStrategy = generateControlStrategy(system, periodTypeId);
                controlContext.addControlStrategy(Collections.singletonList(controlStrategy));
            }

            // Reached when a strategy is required but missing. The whole query fails with a
            // message naming system, org and report type, and remaining params are not processed.
            if (Objects.isNull(controlStrategy)) {
                //   体系【基金计划（支出）】编报主体【XJ编报主体（支出）】没有有效的控制策略。
                Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
                DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId())).findFirst().get();

                ReportPeriodType periodType = system.getReportTypeList().stream().filter(reportPeriodType -> Objects.equals(periodTypeId, reportPeriodType.getReportPeriodId())).findFirst().get();
                String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】编报主体【%2$s】编报类型【%3$s】没有有效的控制策略", "ControlBizService_0",
                        "tmc-fpm-business", new Object[0]), system.getName(), orgMember.getName(), periodType.getName());
                logger.info(errorMessage);
                return BalanceResult.fail(errorMessage);
            }
            // Replaces the param's own row with a row merged from the data the strategy chain
            // matched; it falls back to the param's own row when nothing matched.
            reportData = getReportData(controlContext, controlExecuteParam, controlStrategy);

            // Set.add returns false for an already-seen combination of system dimensions, which is
            // how the duplicates described above are dropped.
            if (dimensionInfoBeans.add(DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> td.getDimType().isSystemDim()))) {
                Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                // Null when the strategy has no detail for this subject, for example for a
                // generated strategy, whose detail list is empty.
                ControlStrategyDetail controlStrategyDetail = controlStrategy.getControlStrategyDetails()
                        .stream().filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId())).findFirst().orElse(null);
                balanceResultInfoList.add(BalanceResultInfo.builder().fundPlanSystem(system).reportData(reportData)
                        .controlStrategyDetail(controlStrategyDetail).periodControlStrategy(controlStrategy.getPeriodControlStrategyType())
                        .dimensionConfig(configMap)
                        .build(new BalanceResultMainInfo())
                );
            }

        }
        return BalanceResult.success(balanceResultInfoList);
    }

    /**
     * Merges the matched rows for one param into one ReportData. Rows are grouped first by
     * main-table flag and then by report id, and non-main rows are preferred. Only the rows of the
     * first report entry in the map are merged.
     */
    private ReportData getReportData(ControlContext controlContext, ControlExecuteParam controlExecuteParam,
                                     ControlStrategy controlStrategy) {
        List<ReportData> list = getReportDataList(controlContext, controlExecuteParam);
        Map<Boolean, Map<Long, List<ReportData>>> mainReportGroupMap =
                list.stream().collect(Collectors.groupingBy(ReportData::isMainTable,Collectors.groupingBy(ReportData::getReportId)));
        Map<Long, List<ReportData>> reportDataMap = mainReportGroupMap.get(Boolean.FALSE);
        // Equivalent to an empty check: main-table rows are used only when there are no non-main
        // rows.
        if(!MapUtils.isNotEmpty(reportDataMap)){
            reportDataMap = mainReportGroupMap.get(Boolean.TRUE);
        }
        list = MapUtils.isEmpty(reportDataMap) ? Collections.emptyList() : reportDataMap.entrySet().iterator().next().getValue();
        // 不控制明细项时, 取数不合并, 可能有多个当前控制数据
        if(EmptyUtil.isEmpty(list)) {
            return controlExecuteParam.getReportData();
        }

        // 合并
        ReportData rd = list.get(0);
        // The merged row copies the first row's dimensions, takes that row's first source id (or
        // its own id when there are no source ids), and has its amounts cleared. Every row,
        // including the first, is then passed to add, so the first row is not counted twice.
        ReportData reportData = new ReportData(rd);
        reportData.setId(EmptyUtil.isEmpty(rd.getSourceIdList()) ? rd.getId() : rd.getSourceIdList().get(0));
        reportData.clearAmt();
        list.forEach(reportData::add);
        return reportData;
    }

    /**
     * Finds the rows that count as current control data for a param. It builds a dimension index
     * over the matched rows, narrows the lookup key to the dimensions that matter for the subject,
     * and then filters by detail field values.
     */
    private List<ReportData> getReportDataList(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {

        QueryIndexInfo<Long, ReportData> queryIndexInfo = getQueryIndexInfo(controlContext, controlExecuteParam);

        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
        Long subjectId = controlExecuteParam.getSubjectId();

        // 计划科目下的必填维度
        Set<Long> optionalDimIds = detailControlInfo.getOptionalDimIds(subjectId);
        DimensionInfoBean copy = controlExecuteParam.getDimensionInfoBean().copy();
        List<Long> dimensionIdList = copy.getDimensionIdList();
        Set<Long> waitDelete = new HashSet<>(4);
        // Positions 0 to 3 of the dimension list are always kept. From position 4 on, a dimension
        // is dropped from the lookup key unless it is optional for the subject. The loop runs from
        // the end, but removal happens afterwards, by dimension id.
        for (int i = dimensionIdList.size() - 1; i >= 4; i--) {
            Long dimensionId = dimensionIdList.get(i);
            if (!optionalDimIds.contains(dimensionId)) {
                waitDelete.add(dimensionId);
            }
        }
        waitDelete.forEach(copy::removeDimensionInfo);

        ReportData reportData = controlExecuteParam.getReportData();
        // 当前控制, 并且维度=当前  需要把期间维度修改为当前期间
        Object periodMemId = reportData.getDimValByDimType(DimensionType.PERIOD);

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        // Under current-period control, a row whose period member differs from its report period
        // is looked up under the report period id. For example, a row on a member other than its
        // report's period is keyed by the report period instead.
        if (detailControlInfo.getControlStrategy().getPeriodControlStrategyType() == PeriodControlStrategyType.CURRENT_CONTROL
                && !Objects.equals(periodMemId, reportData.getReportPeriodId())) {
            copy.replaceValueIfContains(periodDim.getId(), reportData.getReportPeriodId());
        }

        // DimensionInfoBean -> 根据计划科目维度, 过滤不是必填的维度
        List<ReportData> list = queryIndexInfo.findList(copy);

        // 根据数据库明细字段中必填明细真正匹配筛选数据
        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(subjectId);

        // Each found row's id maps in this bitmap to the detail dimension ids it carries.
        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
        Set<Long> allDetailDimIds = list.stream()
                .map(rd -> detailDimBitMap.getKeys(rd.getId()))
                .flatMap(Collection::stream).collect(Collectors.toSet());
        // Detail dimensions that no found row carries are dropped, so a dimension missing from
        // every candidate does not filter everything out. If none remain, the index result is
        // returned unfiltered.
        detailDimIds.removeIf(t-> !allDetailDimIds.contains(t));
        if (EmptyUtil.isNoEmpty(detailDimIds)) {
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, detailDimIds);
            Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
            list = list.stream().filter(detailFieldMatchFilter).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * Indexes the union of three matched lists (matched, same-matched and optional-maybe-needed
     * rows), with duplicates by row id removed so a row appears in the index only once.
     */
    private QueryIndexInfo<Long, ReportData> getQueryIndexInfo(ControlContext controlContext,
                                                               ControlExecuteParam controlExecuteParam) {
        List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());
        matchedReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
        matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);

        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());

        return QueryIndexInfoMapGenerator.buildReportDataIndex(matchedReportDataList, system);
    }

    private NewMatchInfoBackFillControlExecuteStrategy getMatchInfoBackFillControlExecuteStrategy(
            ControlContext controlContext) {

        // The wrapping order sets which strategy is outermost: the balance-query backfill wraps
        // the detail current-control fill, which wraps a bare strategy bound to the context.
        return new NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(
                new DetailCurrentControlDataFillControlExecuteStrategy(new AbstractControlExecuteStrategy(controlContext) {
                    // 仅填充值，不做其他操作
                }));
    }

    /**
     * 调用控制执行参数后置处理
     */
    private void invokeControlParamProcessor(ControlContext controlContext,
                                             List<ControlExecuteParam> controlExecuteParamList) {
        List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList =
                controlContext.getControlExecuteParamPostProcessorList();
        if (EmptyUtil.isEmpty(controlExecuteParamPostProcessorList)) {
            return;
        }

        // Sorts the context's list in place by ascending getOrder. Each processor then sees the
        // param list as left by the ones before it.
        controlExecuteParamPostProcessorList
                .sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));
        for (IControlExecuteParamPostProcessor controlExecuteParamPostProcessor : controlExecuteParamPostProcessorList) {
            controlExecuteParamPostProcessor.postProcess(controlContext, controlExecuteParamList);
        }
    }


    /**
     * Returns the rows behind a detail balance. The steps are: load the selected row and its
     * report, find the subject's detail-control basis, decide which configured columns to show,
     * build dimension conditions from the selected row, query the report, and keep rows whose
     * detail fields match the selected row.
     */
    @Override
    public BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam) {

        //1. 获取当前计划科目的受控明细项维度  DetailControlBasis
        Long reportId = queryDetailParam.getReportId();
        Report report = repository.getReportForControl(Collections.singleton(reportId)).get(reportId);

        // A missing row, or a subject without detail control, yields a successful empty result
        // rather than a failure.
        ReportData reportMainData = getReportData(queryDetailParam);

        if (Objects.isNull(reportMainData)) {
            return BalanceResult.success(Collections.emptyList());
        }

        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
        List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis = getSubjectDetailControlBasis(report, reportMainData, fundPlanSystem);
        if (CollectionUtils.isEmpty(subjectDetailControlBasis)) {
            return BalanceResult.success(Collections.emptyList());
        }


        // 2. 查询所有数据

        //过滤掉前端不显示的维度
        Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionConfig = filterByDetailControlBasis(queryDetailParam, subjectDetailControlBasis, fundPlanSystem);


        Set<Long> dimensionIds = subjectDetailControlBasis.stream().map(ControlStrategyDetail.DetailControlBasis::getDimensionId).collect(Collectors.toSet());
        // The period requested by the caller, keyed by the PERIOD dimension type in the request's
        // value map.
        Object periodMemId = queryDetailParam.getDimensionValMap().get(new BalanceResultInfo.DimensionAndDetailType(DimensionType.PERIOD));
        // Indexes the system's dimensions by id; on a duplicate id the first dimension wins.
        Map<Long, Dimension> dimensionMap = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));

        //选中数据的维度和值
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        List<TemplateDim> dimList = reportMainData.getDimList();
        List<Object> dataDimValList = reportMainData.getDimValList();
        // Builds the query conditions from the selected row. The period is widened to all children
        // of the requested period member when it differs from the row's period, for example a
        // parent period's child members. System dimensions must match exactly, and controlled
        // dimensions match the row's value. Other dimensions add no condition.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            Long dimensionId = templateDim.getDimensionId();
            Dimension dimension = dimensionMap.get(dimensionId);

            // 期间维度
            if (dimType.isPeriodDim() && !Objects.equals(periodMemId, dataDimValList.get(i))) {
                DimMember periodDimMem = dimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(periodMemId, dimMember.getId())).findFirst().get();
                dimValueListInfo.addDimensionListValue(dimension, periodDimMem.getChildren().stream().map(DimMember::getId).collect(Collectors.toList()));
            } else if (dimType.isSystemDim()) {//系统维度肯定是一样的
                dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
            } else if (dimensionIds.contains(dimensionId)) {
                // Extra-field detail dimensions are compared as Strings, so the row's value is
                // converted with String.valueOf before it becomes a condition.
                dimValueListInfo.addDimensionValue(dimension, dimension.getDimType().isDetailDim() && dimension.getDetailDimType().isExtraField() ?
                        String.valueOf(dataDimValList.get(i)) : dataDimValList.get(i));
            }
        }

        // With no conditions collected, nothing is queried and an empty success is returned.
        if (dimValueListInfo.isEmpty()) {
            return BalanceResult.success(Collections.emptyList());
        }

        //2.2 所有数据查出
        List<ReportData> reportDataList = reportDataQueryService.queryReportDataForAllSystem(t -> {
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setReportIdS(Collections.singletonList(report.getId()));
            t.setNeedDimIfValueIsNotEmpty(true);
        });

        // 根据数据库明细字段中必填明细真正匹配筛选数据
        Set<Long> detailDimIds = subjectDetailControlBasis.stream()
                .filter(detailControlBasis -> detailControlBasis.getDimensionType().isDetailDim())
                .map(ControlStrategyDetail.DetailControlBasis::getDimensionId)
                .collect(Collectors.toSet());
        Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportMainData, detailDimIds);
        Predicate<ReportData> detailFieldMatchFilter = DimensionInfoHelper.getDetailFieldMatchFilter(detailDimValueMap);
        reportDataList = reportDataList.stream().filter(detailFieldMatchFilter).collect(Collectors.toList());

        // Loaded once per call and shared by every result row of this system.
        Map<Integer, Long> seqCustomDimMap = new CustomDimSeqServiceImpl().loadSeqCustomDimMap(fundPlanSystem.getId());
        List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            balanceResultInfoList.add(BalanceResultInfo.builder().fundPlanSystem(fundPlanSystem)
                    .reportData(reportData).dimensionConfig(dimensionConfig).seqCustomDimMap(seqCustomDimMap)
                    .build());
        }
        return BalanceResult.success(balanceResultInfoList);
    }


    /**
     * 只显示按明细维度控制的维度，不控制的维度不返回
     * 为了优化:
     * 用银行账号控制：
     * 应该显示 银行账号、开户银行
     * 用银行账号、收款人（名称）控制：
     * 应该显示 银行账号、开户银行、收款人（名称）、收款人（类型）
     * 用收款人（名称）、收款人（类型）控制：应该显示 收款人（名称）、收款人（类型）
     * 如果控制维度有收款人（名称）的时候，控制维度里面添加收款人（类型）
     *
     * @param queryDetailParam
     * @param subjectDetailControlBasis
     * @return
     */
    private Map<String, BalanceResultInfo.DimensionAndDetailType> filterByDetailControlBasis(QueryDetailParam queryDetailParam, List<ControlStrategyDetail.DetailControlBasis> subjectDetailControlBasis, FundPlanSystem fundPlanSystem) {
        // Records whether any basis is a detail dimension. If one is, every non-detail config
        // entry is kept and a detail entry is kept only when it is among the bases. If none is,
        // every config entry is kept.
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Set<BalanceResultInfo.DimensionAndDetailType> detailTypes = subjectDetailControlBasis.stream().map(basis -> {
            if (basis.getDimensionType() != DimensionType.DETAILDIM) {
                return new BalanceResultInfo.DimensionAndDetailType(basis.getDimensionType());
            }
            atomicBoolean.set(true);
            // A detail basis is resolved to its detail type through the system's detail dimension
            // list, so it can be compared with the config entries' DimensionAndDetailType values.
            Optional<Dimension> first = fundPlanSystem.getDetailDimList().stream().filter(detail -> Objects.equals(detail.getId(), basis.getDimensionId())).findFirst();
            return new BalanceResultInfo.DimensionAndDetailType(DimensionType.DETAILDIM, first.get().getDetailDimType());
        }).collect(Collectors.toSet());
        Map<String, BalanceResultInfo.DimensionAndDetailType> map = new HashMap<>(8);
        Map<String, BalanceResultInfo.DimensionAndDetailType> configMap = queryDetailParam.getConfigMap();
        for (Map.Entry<String, BalanceResultInfo.DimensionAndDetailType> entry : configMap.entrySet()) {
            BalanceResultInfo.DimensionAndDetailType detailType = entry.getValue();
            if (atomicBoolean.get() && detailType.getDimensionType() != DimensionType.DETAILDIM) {
                map.put(entry.getKey(), detailType);

                continue;
            }
            if (atomicBoolean.get() && !detailTypes.contains(detailType)) {
                continue;
            }
            // A kept counterparty-name entry also pulls in the first config entry of counterparty
            // type, if there is one, even when that type is not itself a basis.
            if (detailType.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
                Optional<String> first = configMap.entrySet().stream().filter(en -> en.getValue().getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).map(Map.Entry::getKey).findFirst();
                if (first.isPresent()) {
                    String key = first.get();
                    map.put(key, configMap.get(key));
                }
            }
            map.put(entry.getKey(), detailType);
        }
        return map;
    }


    /**
     * 获取计划科目下的受控明细维度
     *
     * @return
     */
    private List<ControlStrategyDetail.DetailControlBasis> getSubjectDetailControlBasis(Report report, ReportData reportMainData, FundPlanSystem fundPlanSystem) {
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Object currPeriodMemberId = reportMainData.getDimValByDimType(DimensionType.PERIOD, null);
        // The row's period value is matched by id against all members of the system's period
        // dimension and cast to PeriodMember for its period type.
        PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList().stream().filter(item -> item.getId().equals(currPeriodMemberId)).findFirst().get();

        Long reportOrgId = (Long) reportMainData.getDimValByDimType(DimensionType.ORG, null);
        ControlStrategy strategy = controlRepo.loadStrategy(report.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId, true);
        if (EmptyUtil.isEmpty(strategy)) {
            ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream().filter(rt ->
                    Objects.equals(rt.getReportPeriodId(), currPeriodMember.getPeriodTypeId())).findFirst().orElseGet(ReportPeriodType::new);
            logger.info("体系【{}】，编报类型【{}】没有对应的控制策略", fundPlanSystem.getName(), reportPeriodType.getName());
            return Collections.emptyList();
        }
        Object dimValByDimType = reportMainData.getDimValByDimType(DimensionType.SUBJECTS, null);

        ControlStrategyDetail controlStrategyDetail = strategy
                .getControlStrategyDetails()
                .stream().filter(detail -> Objects.equals(dimValByDimType, detail.getSubjectId())).findFirst().orElse(null);

        List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList;
        // Returns an empty list when the subject has no strategy detail, detail control is off, or
        // no basis is configured; the basis list is assigned inside the condition.
        if (Objects.isNull(controlStrategyDetail) || !controlStrategyDetail.getDetailControl() || CollectionUtils.isEmpty(detailControlBasisList = controlStrategyDetail.getDetailControlBasisList())) {
            logger.info("计划科目：{},没有开启按明细项控制，或未配置明细控制项", Objects.isNull(controlStrategyDetail) ? "" : controlStrategyDetail.getSubjectName());
            return Collections.emptyList();
        }
        return detailControlBasisList;
    }


    /**
     * Loads the single row with the requested id and converts it to ReportData; returns null when
     * the query finds nothing.
     */
    private ReportData getReportData(QueryDetailParam queryDetailParam) {
        ReportDataQueryObject queryDataObject = new ReportDataQueryObject();
        queryDataObject.setIdList(Collections.singletonList(queryDetailParam.getReportDataId()));
        queryDataObject.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDataObject);
        List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
        return CollectionUtils.isEmpty(reportDataList) ? null : reportDataList.get(0);
    }


    /**
     * Decides whether a missing strategy is an error. No control time means false; a control time
     * without controlled report types means every type is checked; otherwise only the listed types
     * are checked.
     */
    private boolean getNeedCheckStrategy(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {

        Long systemId = controlExecuteParam.getSystemId();

        ControlTime controlTime = controlContext.getControlTime(systemId);
        if (Objects.isNull(controlTime)) {
            return false;
        }
        FundPlanSystem system = controlContext.getSystem(systemId);
        // 是否存在受控及预占
        List<Long> controlledReportTypeIds = controlTime.getControledReportTypeIds();
        if (EmptyUtil.isEmpty(controlledReportTypeIds)) {
            logger.info("体系{}，执行控制时机没有配置受控及预占的编报类型，所有编报类型都校验控制策略", system.getName());
            return true;
        }
        // 判断进行的数据是否需要进行控制
        Long periodTypeId = controlExecuteParam.getReportTypeId();
        return controlledReportTypeIds.contains(periodTypeId);
    }


    /**
     * Builds an in-memory current-control strategy with id 0, empty name and number, and no
     * details or applicable orgs. Because the detail list is empty, the subject lookup in
     * queryBalance gives a null detail for it.
     */
    private ControlStrategy generateControlStrategy(FundPlanSystem fundPlanSystem, Long periodTypeId) {
        ControlStrategy controlStrategy = new ControlStrategy();
        controlStrategy.setId(0L);
        controlStrategy.setSystemId(fundPlanSystem.getId());
        controlStrategy.setName("");
        controlStrategy.setNumber("");
        controlStrategy.setUnAvailableWarn(0);
        controlStrategy.setEnable(Boolean.TRUE);

        ReportType reportType = new ReportType();
        List<ReportPeriodType> reportTypeList = fundPlanSystem.getReportTypeList();
        // The report type is copied from the system's report type whose id equals periodTypeId, so
        // that type must be in the system's list.
        ReportPeriodType reportPeriodType = reportTypeList.stream().filter(rpd -> Objects.equals(rpd.getReportPeriodId(), periodTypeId)).findFirst().get();
        reportType.setId(periodTypeId);
        reportType.setNumber(reportPeriodType.getNumber());
        reportType.setName(reportPeriodType.getName());
        reportType.setPeriodType(reportPeriodType.getPeriodType());
        reportType.setDetailPeriodType(reportPeriodType.getDetailPeriodType());
        controlStrategy.setReportType(Collections.singletonList(reportType));

        controlStrategy.setPeriodControlStrategyType(PeriodControlStrategyType.CURRENT_CONTROL);
        controlStrategy.setControlStrategyDetails(Collections.emptyList());
        controlStrategy.setApplyReportOrgs(Collections.emptyList());
        return controlStrategy;
    }


}

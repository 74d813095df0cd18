/*
 * Computes a control coefficient for each related report data row when plan execution writes a
 * pre-occupation or cancels an occupation. Construction groups all related rows by report, loads
 * those reports, records which rows the execute parameters point at, and builds one query index
 * per report. The function returned by getReportDataControlCoefficientFunction fills a shared
 * id-to-coefficient map on its first call. For each row, doFillControlCoefficient reads the org,
 * subject and period dimension values, finds the control strategy and the subject's strategy
 * detail, and stores either maxValue (not controlled) or the detail's coefficient together with
 * the related control rows. Period members and strategy details are cached per instance.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.control.ControlCoefficientInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections4.MapUtils;

public class ReportDataControlCoefficientHelper {

    private static final Log logger = LogFactory.getLog(ReportDataControlCoefficientHelper.class);

    private ControlContext controlContext;

    private IRelateReportDataManager relateReportDataManager;
    private List<ReportData> allReportData;
    /**
     * Report id to its rows, built in init; its key set decides which reports reportRepository
     * loads into reportMap.
     */
    private Map<Long, List<ReportData>> reportReportDataMap;

    /**
     * One query index per report id, built from that report's rows using the system of the
     * report's first row.
     */
    private Map<Long, QueryIndexInfo<Long, ReportData>> reportQueryIndexInfoMap;

    private ControlRelationReportDataFindHelper controlRelationReportDataFindHelper;

    private Map<Long, Report> reportMap;
    private IReportRepository reportRepository;

    /**
     * System id to period member id to member, filled lazily the first time a row of that system
     * is processed; on duplicate ids the first member wins.
     */
    private Map<Long, Map<Long, PeriodMember>> systemPeriodMap;

    /**
     * 控制策略明细缓存
     */
    private Map<Long, Map<Long, ControlStrategyDetail>> controlStrategyDetailCache;


    /**
     * Coefficient meaning "not controlled", equal to Long.MAX_VALUE; every skip path stores it.
     */
    private static final BigDecimal maxValue = new BigDecimal(Long.MAX_VALUE);

    /**
     * Makes init idempotent; the constructor is the only caller shown.
     */
    private boolean initFlag;

    /**
     * 被校验的编制数据
     */
    private Set<Long> matchedReportIds;

    /**
     * 被校验的编制数据的参数信息
     */
    private final Map<Long, List<ControlExecuteParam>> matchedReportDataIdParamMap;

    /**
     * Set and map capacities follow the parameter count, and init runs here, so the context must
     * already carry its parameters and relate-report-data manager.
     */
    public ReportDataControlCoefficientHelper(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        this.systemPeriodMap = new HashMap<>(16);
        this.controlStrategyDetailCache = new HashMap<>(16);
        this.reportQueryIndexInfoMap = new HashMap<>(16);
        this.controlRelationReportDataFindHelper = ControlRelationReportDataFindHelper.getInstance(controlContext);
        this.matchedReportIds = new HashSet<>(controlContext.getControlExecuteParamList().size());
        this.matchedReportDataIdParamMap = new HashMap<>(controlContext.getControlExecuteParamList().size());
        init();
    }

    public static ReportDataControlCoefficientHelper getInstance(ControlContext controlContext) {
        return new ReportDataControlCoefficientHelper(controlContext);
    }

    /**
     * Order matters: reportReportDataMap must exist before reportMap and buildQueryIndex use it,
     * and the matched ids must be recorded before any coefficient is filled.
     */
    private void init() {
        if (this.initFlag) {
            return;
        }
        this.initFlag = true;

        this.relateReportDataManager = controlContext.getRelateReportDataManager();
        // Without a manager the list is empty, so every later lookup falls back to maxValue.
        this.allReportData = EmptyUtil.isEmpty(relateReportDataManager) ? Collections.emptyList() : relateReportDataManager.getAllReportData();
        this.reportReportDataMap = allReportData.stream().collect(Collectors.groupingBy(ReportData::getReportId));
        this.reportMap = reportRepository.getReportForControl(reportReportDataMap.keySet());
        initMatchedReportDataIds();
        buildQueryIndex();
    }

    /**
     * Parameters without their own report data are skipped entirely. Each matched row is mapped to
     * every parameter that lists it, so one row can collect several parameters, and a parameter
     * listing the same row twice is added twice.
     */
    private void initMatchedReportDataIds() {
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            if (EmptyUtil.isEmpty(controlExecuteParam.getReportData())) {
                continue;
            }
            matchedReportIds.add(controlExecuteParam.getReportData().getId());

            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                continue;
            }
            for (ReportData reportData : matchedReportDataList) {
                List<ControlExecuteParam> controlExecuteParamList = matchedReportDataIdParamMap.computeIfAbsent(reportData.getId(), k -> new ArrayList<>(4));
                controlExecuteParamList.add(controlExecuteParam);
            }
        }
    }

    /**
     * The filter keeps every row. putIfAbsent cannot collide because each report id appears once
     * in the grouping.
     */
    private void buildQueryIndex() {
        for (Map.Entry<Long, List<ReportData>> entry : reportReportDataMap.entrySet()) {
            Long reportId = entry.getKey();
            List<ReportData> reportDataList = entry.getValue();
            if (EmptyUtil.isEmpty(reportDataList)) {
                continue;
            }
            Long systemId = reportDataList.get(0).getSystemId();
            reportQueryIndexInfoMap.putIfAbsent(reportId, QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, controlContext.getSystem(systemId), rd -> true));
        }
    }


    /**
     * Uses every related row loaded in init.
     */
    public Function<Long, ControlCoefficientInfo> getReportDataControlCoefficientFunction() {

        return getReportDataControlCoefficientFunction(allReportData);
    }

    /**
     * Outside PRE_OCCUPY_WRITE and occupy cancel, every id maps to the max value. Otherwise the map is filled on the
     * first call to the returned function and reused after that. If every row returned early, the
     * map stays empty only when the list is empty, so there is no refill loop.
     */
    public Function<Long, ControlCoefficientInfo> getReportDataControlCoefficientFunction(List<ReportData> reportDataList) {
        // Only PRE_OCCUPY_WRITE and occupy-cancel operations are checked; a null operation type
        // also takes the early return.
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        if (planExecuteOpType != PlanExecuteOpType.PRE_OCCUPY_WRITE && (planExecuteOpType == null || !planExecuteOpType.isOccupyCancel())) {
            logger.info("当前操作：{}不是执行数写入和取消，不校验。。。", controlContext.getPlanExecuteOpType());
            return reportDataId -> new ControlCoefficientInfo(reportDataId, maxValue);
        }

        // Captured by the returned lambda, so every call of that one function shares the map: the
        // first call fills it for the whole list, and later calls only look up ids.
        final Map<Long, ControlCoefficientInfo> reportDataControlCoefficient = new HashMap<>(reportDataList.size());
        return reportDataId -> {
            if (MapUtils.isEmpty(reportDataControlCoefficient)) {
                fillControlCoefficient(reportDataList, reportDataControlCoefficient);
            }
            // Ids not in the list get a new maxValue record on each call.
            ControlCoefficientInfo reportDataControlCoefficientVal = reportDataControlCoefficient.getOrDefault(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
            return reportDataControlCoefficientVal;
        };
    }

    private void fillControlCoefficient(List<ReportData> reportDataList, Map<Long, ControlCoefficientInfo> reportDataControlCoefficient) {
        logger.info("开始初始化所有编制数据的控制系数。。。。");
        for (ReportData reportData : reportDataList) {
            doFillControlCoefficient(reportData, reportDataControlCoefficient);
        }
    }

    /**
     * Each early return stores maxValue for the row, so every row in the list ends with an entry.
     */
    private void doFillControlCoefficient(ReportData reportData, Map<Long, ControlCoefficientInfo> reportDataControlCoefficient) {

        final Long reportId = reportData.getReportId();
        final Report report = reportMap.get(reportId);
        ReportTemplate template = report.getTemplate();
        final Long reportDataId = reportData.getId();
        // Rows of summary templates are not controlled unless the row is some parameter's own
        // report data.
        if (template.getTemplateUse() == TemplateUseType.SUMMARY && !matchedReportIds.contains(reportData.getId())) {
            logger.info("编制数据id：{}为汇总编制数据，不校验，直接使用最大值：{}", reportDataId, maxValue.toPlainString());
            //汇总编制的编制数据直接不校验
            reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
            return;
        }
        // A row that no parameter matched is not controlled.
        List<ControlExecuteParam> controlExecuteParamList = matchedReportDataIdParamMap.getOrDefault(reportDataId, Collections.emptyList());
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            logger.warn("编制数据id：{}没有对应的控制参数，不校验，直接使用最大值：{}", reportDataId, maxValue.toPlainString());
            reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
            return;
        }
        // On occupy cancel the row is checked only if some parameter has a related occupy-release
        // record whose bill entity type differs from the parameter's own bill; the assignment
        // inside the if stops the loop at the first such parameter.
        if (controlContext.getPlanExecuteOpType().isOccupyCancel()) {
            boolean needCheck = false;
            //校验有无预占释放对应的记录，如果有 需要进行校验 (否则不校验)
            for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
                // 过滤掉本单据的
                List<PlanExecuteRecord> planExecuteRecordList = controlExecuteParam.getRelatePlanExecuteRecordList().stream().filter(p -> p.getExecuteOpType().isOccupyRelease())
                        .filter(p -> !Objects.equals(p.getBillBizInfo().getEntityType(), controlExecuteParam.getBillBizInfo().getEntityType()))
                        .collect(Collectors.toList());
                if (needCheck = EmptyUtil.isNoEmpty(planExecuteRecordList)) {
                    break;
                }
            }

            if (!needCheck) {
                logger.warn("编制数据id：{}当前未取消预占，当前参数不存在上游的预占释放关联记录，直接使用最大值：{}", reportDataId, maxValue.toPlainString());
                reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
                return;
            }
        }
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // Zero means "not found yet". Example: dims [ORG, SUBJECTS, PERIOD] with values 11, 22, 33
        // stop the loop at i = 2; a missing dimension leaves its id at zero, and that zero is used
        // in the lookups below. Values are cast to Long.
        Long reportOrgId = 0L;
        Long subjectId = 0L;
        Long periodMemberId = 0L;
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (dimType == DimensionType.ORG) {
                reportOrgId = (Long) dimValList.get(i);
            }
            if (dimType == DimensionType.SUBJECTS) {
                subjectId = (Long) dimValList.get(i);
            }
            if (dimType == DimensionType.PERIOD) {
                periodMemberId = (Long) dimValList.get(i);
            }
            if (EmptyUtil.isNoEmpty(reportOrgId) && EmptyUtil.isNoEmpty(subjectId) && EmptyUtil.isNoEmpty(periodMemberId)) {
                break;
            }
        }

        Long systemId = report.getSystemId();
        FundPlanSystem system = controlContext.getSystem(systemId);
        // Collects the period members of the system's main period dimension once per system.
        Map<Long, PeriodMember> periodMemberMap = systemPeriodMap.computeIfAbsent(systemId, k ->
                controlContext.getSystem(k).getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList().stream().map(PeriodMember.class::cast).collect(Collectors.toMap(
                        DimMember::getId, e -> e, (a, b) -> a
                )));
        // reportPeriodId is the report's own period, while periodMemberId is this row's period
        // dimension value; the strategy is chosen by the period type of the report period.
        final Long reportPeriodId = reportData.getReportPeriodId();
        final PeriodMember periodMember = periodMemberMap.get(reportPeriodId);
        final PeriodMember currentPeriodMember = periodMemberMap.get(periodMemberId);
        Long reportTypeId = periodMember.getPeriodTypeId();
        ControlStrategy controlStrategy = controlContext.getControlStrategy(system.getId(), reportTypeId, reportOrgId);

        // A missing strategy is an error rather than a skip; the helper always throws.
        if (Objects.isNull(controlStrategy)) {
            throwErrorWhenStrategyNotExist(reportOrgId, system, currentPeriodMember);
        }

        // Strategy details are keyed by subject id, so a row whose subject has no detail is not
        // controlled.
        ControlStrategyDetail controlStrategyDetail = getControlStrategyDetail(controlStrategy, subjectId);
        if (Objects.isNull(controlStrategyDetail)) {
            logger.info("编制数据id:{},体系：{}，控制策略：{}，计划科目：{}没有对应的明细控制项，不控制。",
                    reportDataId, system.getName(), controlStrategy.getName(), subjectId);
            reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
            return;
        }

        ControlIntensityType controlIntensity = controlStrategyDetail.getControlIntensity();
        if (EmptyUtil.isEmpty(controlIntensity)) {
            logger.info("编制数据id:{},体系：{}，控制策略：{}，计划科目：{}没有设置控制强度，不控制。",
                    reportDataId, system.getName(), controlStrategy.getName(), subjectId);
            reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
            return;
        }

        // Read only after the intensity check, so uncontrolled details never reach the
        // coefficient.
        final BigDecimal controlCoefficient = controlStrategyDetail.getControlCoefficient();

        logger.info("编制数据id:{},体系：{}，控制策略：{}，计划科目：{},控制系数：{}",
                reportDataId, system.getName(), controlStrategy.getName(), subjectId, controlCoefficient.toPlainString());

        // Example with report period 100: a row with period 100 is controlled under
        // CURRENT_CONTROL and skipped under DETAIL_PERIOD_CONTROL; a row with period 101 is the
        // reverse. Other strategy types are always controlled.
        switch (controlStrategy.getPeriodControlStrategyType()) {
            case CURRENT_CONTROL:
                if (!Objects.equals(reportPeriodId, periodMemberId)) {
                    logger.info("编制数据id:{},体系：{}，控制策略：{}，按当期控，当期数据期间成员为明细期间，不控制。",
                            reportDataId, system.getName(), controlStrategy.getName()
                    );
                    reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
                    return;
                }
                break;
            case DETAIL_PERIOD_CONTROL:
                if (Objects.equals(reportPeriodId, periodMemberId)) {
                    reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
                    logger.info("编制数据id:{},体系：{}，控制策略：{}，按明细控，当期期间为大期间，不控制。",
                            reportDataId, system.getName(), controlStrategy.getName()
                    );
                    reportDataControlCoefficient.put(reportDataId, new ControlCoefficientInfo(reportDataId, maxValue));
                    return;
                }
                break;
            default:
                break;
        }

        // A report whose rows were all empty has no index, so its rows are not controlled.
        QueryIndexInfo<Long, ReportData> dataQueryIndexInfo = reportQueryIndexInfoMap.get(reportId);
        if (Objects.isNull(dataQueryIndexInfo)) {
            reportDataControlCoefficient.put(reportData.getId(), new ControlCoefficientInfo(reportDataId, maxValue));
            logger.info("编制数据id:{}对应的编制表QueryIndexInfo为空。", reportDataId);
            return;
        }
        // Copied into a mutable list so the row itself can be appended when the finder did not
        // return it.
        List<ReportData> controlReportDataList = new ArrayList<>(controlRelationReportDataFindHelper.getControlReportDataList(dataQueryIndexInfo,
                controlStrategyDetail, reportData, controlStrategy, currentPeriodMember));
        Set<Long> dataIds = controlReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        if (!dataIds.contains(reportData.getId())) {
            controlReportDataList.add(reportData);
        }
        // Main-table rows are preferred; non-main rows are used only when none exist. Because the
        // row itself is in the list, at least one group is non-empty, so realDataList is never
        // empty here.
        Map<Boolean, List<ReportData>> mainTableReportDataListMap = controlReportDataList.stream().
                collect(Collectors.groupingBy(ReportData::isMainTable));
        List<ReportData> realDataList = mainTableReportDataListMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
        if (EmptyUtil.isEmpty(realDataList)) {
            realDataList = mainTableReportDataListMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        }
        reportDataControlCoefficient.put(reportData.getId(), new ControlCoefficientInfo(reportDataId, controlCoefficient, realDataList));
    }


    /**
     * Looks up the org member by id and the report type matching the row's period type, then
     * throws a KDBizException with the localized message naming the system, org and report type.
     */
    private void throwErrorWhenStrategyNotExist(Long reportOrgId, FundPlanSystem system, PeriodMember currentPeriodMember) {
        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        DimMember orgMember = orgDimension.getAllDimMemberList().stream().filter(dimMember -> Objects.equals(reportOrgId, dimMember.getId())).findFirst().get();
        ReportPeriodType periodType = system.getReportTypeList().stream().filter(reportPeriodType -> ReportPeriodHelper.periodTypeEqual(reportPeriodType, currentPeriodMember.getPeriodType())).findFirst().get();
        String errorMessage = String.format(ResManager.loadKDString("体系【%1$s】编报主体【%2$s】编报类型【%3$s】没有有效的控制策略", "ControlBizService_0", "tmc-fpm-business"),
                system.getName(), orgMember.getName(), periodType.getName());
        throw new KDBizException(errorMessage);
    }

    /**
     * Details are cached per strategy id. An empty cached map is filled from the strategy's
     * details, with the first detail winning for each subject; a strategy with no details is
     * refilled on each call.
     */
    private ControlStrategyDetail getControlStrategyDetail(ControlStrategy controlStrategy, Long subjectId) {
        Map<Long, ControlStrategyDetail> subjectControlStrategyDetailMap = controlStrategyDetailCache.computeIfAbsent(controlStrategy.getId(), k -> new HashMap<>(32));
        if (MapUtils.isEmpty(subjectControlStrategyDetailMap)) {
            subjectControlStrategyDetailMap.putAll(controlStrategy.getControlStrategyDetails().stream().collect(
                    Collectors.toMap(ControlStrategyDetail::getSubjectId, e -> e, (a, b) -> a)
            ));
        }
        return subjectControlStrategyDetailMap.get(subjectId);
    }
}

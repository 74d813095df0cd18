/*
 * Holds the shared state for one funding-plan control run: the operation type, the execution
 * parameters and the ones that failed conversion, and per-system control data (system, control
 * time, strategies and bill match rules) grouped by system ID in SystemControlInfo entries.
 * Callers fill it through the add and set methods, and later steps read it back by system, report
 * type, report org or bill. The relate-report-data manager is built lazily on first request. To
 * build it, the code gathers report data matched by the non-merged parameters and their plan
 * execute records. For occupy-type operations it also queries extra report data that optional
 * dimensions may need, and writes that data back onto the parameters.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.impl.ControlRequestUpdateRecordManager;
import kd.tmc.fpm.business.mvc.service.impl.ControlTraceManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 管控上下文
 */
public class ControlContext {
    /**
     * Used only to log the query conditions built for optional-dimension report data.
     */
    private static final Log logger = LogFactory.getLog(ControlContext.class);
    // 计划执行操作类型
    private PlanExecuteOpType planExecuteOpType;
    // 管控参数
    private List<ControlExecuteParam> controlExecuteParamList;
    // 转换失败的管控参数
    private List<ControlExecuteParam> failedControlExecuteParamList;
    // 管控追溯信息
    private Map<String, List<ControlTraceInfo>> controlTraceInfoMap;
    // 管控数据缓存
    private ControlAmountCache controlAmountCache;
    // 数据库路由KEY
    private String dbRouteKey;
    // 系统管控相关信息
    private Map<Long, SystemControlInfo> systemControlInfoMap;
    // 操作名称
    private String opName;
    // 操作编码
    private String opCode;
    // 实体类型
    private String entityType;
    // 执行参数合并MAP,用于取合并前的原始执行参数
    private Map<String, ControlExecuteParam> controlExecuteParamMergeMap;
    // 请求ID
    private Long requestId;
    // 当前最小请求ID
    private Long currentMinRequestId;
    // 管控执行参数的后置处理器列表
    private List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList;
    // 管控追溯管理器
    private ControlTraceManager controlTraceManager;
    // 关联报表数据管理器
    private IRelateReportDataManager relateReportDataManager;
    // 管控请求更新记录管理器
    private ControlRequestUpdateRecordManager controlRequestUpdateRecordManager;
    // 明细控制策略信息，首次获取时创建
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo;
    /**
     * Only bills registered through registerMultiSource are stored here, always with TRUE, so a
     * missing key means the bill is not multi-source.
     */
    private Map<Long, Boolean> billMultiSourceMap;

    // 是否校验明细控制
    private boolean checkDetailControl;

    /**
     * Sets up the post-processor list, the system map, the multi-source map and the
     * failed-parameter list, so callers can add to them right away. The parameter list, the trace
     * map and the merge map start as null and must be set before use.
     */
    public ControlContext() {
        controlExecuteParamPostProcessorList = new ArrayList<>(8);
        systemControlInfoMap = new HashMap<>(16);
        billMultiSourceMap = new HashMap<>(128);
        failedControlExecuteParamList = new ArrayList<>(64);
    }

    /**
     * 注册控制后处理类
     * @param controlExecuteParamPostProcessor 处理类
     */
    public void addControlExecuteParamPostProcessor(IControlExecuteParamPostProcessor controlExecuteParamPostProcessor) {
        // Duplicates are found through contains, that is by equals, so registering the same
        // processor twice keeps one entry and the first registration order.
        if (!controlExecuteParamPostProcessorList.contains(controlExecuteParamPostProcessor)) {
            controlExecuteParamPostProcessorList.add(controlExecuteParamPostProcessor);
        }
    }

    /***
     * 获取控制后处理类
     * @return List<IControlExecuteParamPostProcessor>
     */
    public List<IControlExecuteParamPostProcessor> getControlExecuteParamPostProcessorList() {
        return this.controlExecuteParamPostProcessorList;
    }

    /**
     * 获取计划执行操作类型
     * @return 计划执行操作类型
     */
    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    /**
     * 获取系统
     * @param systemId 系统ID
     * @return FundPlanSystem
     */
    public FundPlanSystem getSystem(Long systemId) {
        // An unknown system ID falls back to a throwaway entry whose system was never set, so the
        // result is null rather than an exception.
        return this.systemControlInfoMap.getOrDefault(systemId, new SystemControlInfo(0L)).getSystem();
    }

    /**
     * 获取系统的管控策略
     * @param systemId 系统ID
     * @return 控制策略
     */
    public ControlStrategy getControlStrategy(Long systemId, Long reportTypeId, Long reportOrgId) {
        // Unlike getSystem, the system must already be in the map, because the looked-up entry is
        // used directly. The strategy is then picked by report type plus report org, falling back
        // to report type alone.
        return this.systemControlInfoMap.get(systemId).getControlStrategy(reportTypeId, reportOrgId);
    }

    /**
     * 获取系统控制相关信息
     * @return 系统控制相关信息
     */
    public Map<Long, SystemControlInfo> getSystemControlInfoMap() {
        return systemControlInfoMap;
    }

    /**
     * 获取管控时间
     * @param systemId 系统ID
     * @return 管控时间
     */
    public ControlTime getControlTime(Long systemId) {
        // Returns null when no control time, match rule, system or strategy has been added for
        // this system.
        SystemControlInfo systemControlInfo = systemControlInfoMap.get(systemId);
        if (Objects.isNull(systemControlInfo)) {
            return null;
        }
        return systemControlInfo.getControlTime();
    }

    /**
     * 获取单据的匹配规则
     * @param systemId 系统ID
     * @return 单据匹配规则
     */
    public BillMatchRule getBillMatchRule(Long systemId, Long matchRuleId) {
        // The system must already be registered. Returns null if no rule with this ID was added
        // for it.
        return this.systemControlInfoMap.get(systemId).getBillMatchRule(matchRuleId);
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    /**
     * 获取所有的系统ID
     * @return Set<Long> 系统ID
     */
    public Set<Long> getSystemIds() {
        // Derived from the bill match rules, not from the map keys, so a system that only has a
        // control time, system object or strategy is left out. The set also holds whatever system
        // ID each rule reports.
        return this.systemControlInfoMap.values().stream()
                .map(SystemControlInfo::getBillMatchRules)
                .flatMap(Collection::stream)
                .map(BillMatchRule::getSystemId)
                .collect(Collectors.toSet());
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public ControlStrategyDetailControlInfo getControlStrategyDetailControlInfo() {
        // Created on first call and reused after that. It receives this context so it can read the
        // same system and strategy data.
        if (Objects.isNull(controlStrategyDetailControlInfo)) {
            controlStrategyDetailControlInfo = new ControlStrategyDetailControlInfo(this);
        }
        return controlStrategyDetailControlInfo;
    }

    public void addControlTimes(List<ControlTime> controlTimeList) {
        for (ControlTime controlTime : controlTimeList) {
            Long systemId = controlTime.getSystemId();
            // Each time is filed under its own system ID, creating the system entry if needed. A
            // later time for the same system replaces the earlier one.
            SystemControlInfo systemControlInfo = this.systemControlInfoMap.computeIfAbsent(systemId, key -> new SystemControlInfo(systemId));
            systemControlInfo.setControlTime(controlTime);
        }
    }

    public void addBillMatchRule(List<BillMatchRule> billMatchRuleList) {
        // A null or empty list adds nothing.
        if (EmptyUtil.isEmpty(billMatchRuleList)) {
            return;
        }
        for (BillMatchRule billMatchRule : billMatchRuleList) {
            Long systemId = billMatchRule.getSystemId();
            SystemControlInfo systemControlInfo = this.systemControlInfoMap.computeIfAbsent(systemId, key -> new SystemControlInfo(systemId));
            // Rules are keyed by rule ID inside the system entry, and the first rule with a given
            // ID wins.
            systemControlInfo.addBillMatchRule(billMatchRule);
        }
    }

    public void addSystem(FundPlanSystem system) {
        if (Objects.isNull(system)) {
            return;
        }
        Long systemId = system.getId();
        // A null system is ignored. Adding a system with an existing ID replaces the stored system
        // object but keeps the time, rules and strategies already on that entry.
        SystemControlInfo systemControlInfo = this.systemControlInfoMap.computeIfAbsent(systemId, key -> new SystemControlInfo(systemId));
        systemControlInfo.setSystem(system);
    }

    public void addControlStrategy(List<ControlStrategy> controlStrategyList) {
        if (EmptyUtil.isEmpty(controlStrategyList)) {
            return;
        }
        for (ControlStrategy controlStrategy : controlStrategyList) {
            Long systemId = controlStrategy.getSystemId();
            // Call addSystem first: the strategy takes whatever system object the entry holds at
            // this moment, which is null if the system has not been added yet.
            SystemControlInfo systemControlInfo = this.systemControlInfoMap.computeIfAbsent(systemId, key -> new SystemControlInfo(systemId));
            // 策略所属体系，控制校验时取其维度
            controlStrategy.setFundPlanSystem(systemControlInfo.getSystem());
            systemControlInfo.addControlStrategy(controlStrategy);
        }
    }

    public void addFailedControlExecuteParam(ControlExecuteParam controlExecuteParam) {
        // Failed parameters are kept apart from controlExecuteParamList, but isEmpty still counts
        // them.
        this.failedControlExecuteParamList.add(controlExecuteParam);
    }

    public List<ControlExecuteParam> getFailedControlExecuteParamList() {
        return failedControlExecuteParamList;
    }

    public void registerMultiSource(Long billId) {
        this.billMultiSourceMap.put(billId, Boolean.TRUE);
    }

    public boolean isMultiSource(Long billId) {
        Boolean aBoolean = this.billMultiSourceMap.get(billId);
        // Unregistered bill IDs give false instead of a null unboxing.
        return Objects.nonNull(aBoolean) && aBoolean;
    }

    public List<FundPlanSystem> getAllFundPlanSystem() {
        // Entries created only through times, rules or strategies have no system object and are
        // skipped.
        return this.systemControlInfoMap.values().stream()
                .map(SystemControlInfo::getSystem)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<ControlExecuteParam> getControlExecuteParamList() {
        return controlExecuteParamList;
    }

    public void setControlExecuteParamList(List<ControlExecuteParam> controlExecuteParamList) {
        this.controlExecuteParamList = controlExecuteParamList;
    }

    public Map<String, List<ControlTraceInfo>> getControlTraceInfoMap() {
        // When the map was never set, a fresh empty map is returned on each call and not stored,
        // so entries put into it are lost.
        return Objects.isNull(controlTraceInfoMap) ? new HashMap<>(16) : controlTraceInfoMap;
    }

    public void setControlTraceInfoMap(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        this.controlTraceInfoMap = controlTraceInfoMap;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public void setControlAmountCache(ControlAmountCache controlAmountCache) {
        this.controlAmountCache = controlAmountCache;
    }

    public Long getControlTraceId(Long bizBillId) {
        // The trace manager must have been set through setControlTraceManager before this is
        // called.
        return this.controlTraceManager.getControlTraceId(bizBillId);
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Map<String, ControlExecuteParam> getControlExecuteParamMergeMap() {
        return controlExecuteParamMergeMap;
    }

    public void setControlExecuteParamMergeMap(Map<String, ControlExecuteParam> controlExecuteParamMergeMap) {
        this.controlExecuteParamMergeMap = controlExecuteParamMergeMap;
    }

    public ControlExecuteParam getOriginalControlExecuteParam(String mergeKey) {
        // A null merge key is looked up as the empty-string key. The merge map itself must have
        // been set.
        if (Objects.isNull(mergeKey)) {
            mergeKey = "";
        }
        return this.controlExecuteParamMergeMap.get(mergeKey);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getCurrentMinRequestId() {
        return currentMinRequestId;
    }

    public void setCurrentMinRequestId(Long currentMinRequestId) {
        this.currentMinRequestId = currentMinRequestId;
    }

    public ControlTraceManager getControlTraceManager() {
        return controlTraceManager;
    }

    public void setControlTraceManager(ControlTraceManager controlTraceManager) {
        this.controlTraceManager = controlTraceManager;
    }

    public ControlRequestUpdateRecordManager getControlRequestUpdateRecordManager() {
        return controlRequestUpdateRecordManager;
    }

    public void setControlRequestUpdateRecordManager(ControlRequestUpdateRecordManager controlRequestUpdateRecordManager) {
        this.controlRequestUpdateRecordManager = controlRequestUpdateRecordManager;
    }

    public IRelateReportDataManager getRelateReportDataManager() {
        // Built once on the first call. If there are no parameters or no report data is found, the
        // field stays null, null is returned, and the next call tries to build it again.
        if (Objects.nonNull(relateReportDataManager)) {
            return relateReportDataManager;
        }
        initRelateReportDataManager();
        return relateReportDataManager;
    }

    public List<ControlTraceInfo> getControlTraceInfo(Long systemId, Long billId) {
        // Empty IDs give an empty list. Otherwise the key is billId#systemId, for example bill 100
        // in system 3 gives "100#3". Unlike getControlTraceInfoMap, this reads the field directly,
        // so the map must already be set.
        if (EmptyUtil.isEmpty(systemId) || EmptyUtil.isEmpty(billId)) {
            return Collections.emptyList();
        }
        String key = String.join("#", billId.toString(), systemId.toString());
        return this.controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
    }

    public boolean isCheckDetailControl() {
        return checkDetailControl;
    }

    public void setCheckDetailControl(boolean checkDetailControl) {
        this.checkDetailControl = checkDetailControl;
    }

    public boolean isEmpty() {
        // True only when there are no converted parameters and no failed ones either.
        return EmptyUtil.isEmpty(controlExecuteParamList) && EmptyUtil.isEmpty(failedControlExecuteParamList);
    }

    private void initRelateReportDataManager() {
        // The manager's source data is the union, deduplicated by report data ID, of three groups
        // of report data. These are the data matched by each non-merged parameter, by its original
        // execute record, and by its related execute records. Optional-dimension data may be added
        // to them.
        List<ControlExecuteParam> controlExecuteParamList = this.getControlExecuteParamList();
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            return;
        }
        // 收集所有匹配到的报表数据，按报表数据ID去重
        Map<Long, ReportData> sourceReportDataMap = new HashMap<>(64);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 合并的数据不需要考虑关联报表源
            if (EmptyUtil.isNoEmpty(controlExecuteParam.getMergeKey())) {
                continue;
            }
            // 1. 执行参数匹配到的报表数据
            fillSourceReportDataMap(sourceReportDataMap, controlExecuteParam.getMatchedReportDataList());
            // 2. 原始执行记录匹配到的报表数据
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            if (Objects.nonNull(originalPlanExecuteRecord)) {
                fillSourceReportDataMap(sourceReportDataMap, originalPlanExecuteRecord.getMatchedReportDataList());
            }
            // 3. 关联执行记录匹配到的报表数据
            List<PlanExecuteRecord> relatePlanExecuteRecordList = controlExecuteParam.getRelatePlanExecuteRecordList();
            if (EmptyUtil.isEmpty(relatePlanExecuteRecordList)) {
                // A parameter without related records has nothing more to contribute, so the loop
                // moves to the next one.
                continue;
            }
            for (PlanExecuteRecord relatePlanExecuteRecord : relatePlanExecuteRecordList) {
                fillSourceReportDataMap(sourceReportDataMap, relatePlanExecuteRecord.getMatchedReportDataList());
            }
        }

        // 补充可选维度可能需要的报表数据
        this.addOptionalDimMaybeDataIfNeed(sourceReportDataMap);

        if (MapUtils.isEmpty(sourceReportDataMap)) {
            return;
        }
        // The factory gets a new list of the collected values, in hash-map order, along with this
        // context.
        relateReportDataManager = RelateReportDataManagerFactory
                .getRelateReportDataManager(new ArrayList<>(sourceReportDataMap.values()), this);
    }

    private void addOptionalDimMaybeDataIfNeed(Map<Long, ReportData> sourceReportDataMap) {
        // Only occupy-type operations and pre-occupy deletion look for extra report data. Every
        // other operation type returns here unchanged.
        if (!this.planExecuteOpType.isOccupy() && this.planExecuteOpType != PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            return;
        }
        if (MapUtils.isEmpty(sourceReportDataMap)) {
            return;
        }
        // 构造查询条件：系统维度值，期间维度额外加上报表期间
        Map<Long, Dimension> dimensionMap = new HashMap<>(32);
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        List<ControlExecuteParam> needBackFillList = new ArrayList<>(this.controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : this.controlExecuteParamList) {
            // A parameter that already carries its optional-dimension data just adds that data to
            // the source map, with the first entry per ID kept, and is not queried or back-filled
            // again.
            if (EmptyUtil.isNoEmpty(controlExecuteParam.getOptionalMaybeNeedReportDataList())) {
                controlExecuteParam.getOptionalMaybeNeedReportDataList().forEach(rd -> {
                    ReportData data = sourceReportDataMap.putIfAbsent(rd.getId(), rd);
                });
                continue;
            }
            ReportData reportData = controlExecuteParam.getReportData();
            if (Objects.isNull(reportData)) {
                continue;
            }

            // 查找既非明细维度也非系统维度的维度
            FundPlanSystem system = this.getSystem(controlExecuteParam.getSystemId());
            // The system must be registered with a system object here, because its main dimensions
            // are read directly.
            List<Dimension> mainDimList = system.getMainDimList();
            List<TemplateDim> dimList = reportData.getDimList();

            // Only report data having at least one dimension that is neither a detail nor a system
            // dimension needs the extra lookup. Data with only detail and system dimensions is
            // skipped.
            Optional<TemplateDim> any = dimList.stream()
                    .filter(d -> !d.getDimType().isDetailDim())
                    .filter(dimension -> !dimension.getDimType().isSystemDim()).findAny();
            if (!any.isPresent()) {
                continue;
            }
            needBackFillList.add(controlExecuteParam);

            TemplateDim td = any.get();
            if (!dimensionMap.containsKey(td.getId())) {
                // Adds the system's main dimensions keyed by dimension ID, keeping the first on
                // duplicates. These let each template dimension be resolved to its system
                // dimension below.
                dimensionMap.putAll(mainDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a)));
            }
            List<Object> dataDimValList = reportData.getDimValList();
            // dimList and dimValList are read by the same index, so the value at position i
            // belongs to the template dimension at position i. Detail dimensions add no condition.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType().isDetailDim()) {
                    continue;
                }
                Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                if (templateDim.getDimType().isSystemDim()) {
                    dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
                    if (dimension.getDimType().isPeriodDim()) {
                        // For the period dimension both the data's own period value and the report
                        // period ID are added. This lets the query also find data filed under the
                        // report period.
                        dimValueListInfo.addDimensionValue(dimension, reportData.getReportPeriodId());
                    }
                }
            }
        }
        // Nothing to query when no parameter needed back-filling.
        if (dimValueListInfo.isEmpty()) {
            return;
        }
        // The query is limited to the reports that already supplied source data, to plan-type
        // data, and to data with effect set. Values are matched per collected dimension.
        List<Long> reportIds = sourceReportDataMap.values().stream().map(ReportData::getReportId).distinct().collect(Collectors.toList());
        IReportDataQueryService dataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        List<ReportData> reportDataList = dataQueryService.queryReportDataForAllSystem(t -> {
            t.setReportIdS(reportIds);
            t.setReportPlanType(ReportPlanType.REPORTPLAN);
            t.setNeedDimIfValueIsNotEmpty(true);
            t.setDimIdList(dimValueListInfo.getDimensionList());
            t.setDimValList(dimValueListInfo.getDimValueList());
            t.setEffectFlag(true);
        });
        logger.info("查询条件:{},{}", dimValueListInfo.getDimensionList().stream().map(Dimension::getName).collect(Collectors.toList()), dimValueListInfo.getDimValueList());
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // 补录查询到的报表数据
        reportDataList.forEach(rd -> {
            // Queried data is added without replacing source data already held under the same ID.
            ReportData data = sourceReportDataMap.putIfAbsent(rd.getId(), rd);
        });
        // Only the queried data, not the whole source map, is indexed for back-filling.
        backFillControlExecuteParam(reportDataList, needBackFillList);
    }

    private void backFillControlExecuteParam(List<ReportData> reportDataList, List<ControlExecuteParam> needBackFillList) {
        // Groups the queried data by system and builds one lookup index per system from that
        // system's dimensions, so each parameter is matched only against data of its own system.
        Map<Long, QueryIndexInfo<Long, ReportData>> queryIndexInfoMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getSystemId))
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> QueryIndexInfoMapGenerator.buildReportDataIndex(entry.getValue(), this.getSystem(entry.getKey()))));
        Map<String, List<ReportData>> mergeKeyReportDataListMap = new HashMap<>(16);
        for (ControlExecuteParam controlExecuteParam : needBackFillList) {
            // Parameters that share a merge key, or use their unique ID when they have none, and
            // share a report type get the same result. For example, two parameters with merge key
            // "M" and report type 7 both use "M#7", and the second reuses the first one's list.
            String mergeKey = EmptyUtil.isEmpty(controlExecuteParam.getMergeKey())
                    ? controlExecuteParam.getUniqueId() : controlExecuteParam.getMergeKey();
            String cacheKey = String.join("#", mergeKey,
                    controlExecuteParam.getReportTypeId().toString());
            List<ReportData> cacheReportDataList;
            if (EmptyUtil.isNoEmpty(cacheKey)
                    && EmptyUtil.isNoEmpty(cacheReportDataList = mergeKeyReportDataListMap.getOrDefault(cacheKey, Collections.emptyList()))) {
                // Each later parameter gets its own copy of the cached list, so changing one
                // parameter's list does not affect the others.
                controlExecuteParam.setOptionalMaybeNeedReportDataList(new ArrayList<>(cacheReportDataList));
                continue;
            }
            // 取系统的报表数据索引
            QueryIndexInfo<Long, ReportData> queryIndexInfo = queryIndexInfoMap.get(controlExecuteParam.getSystemId());
            if (Objects.isNull(queryIndexInfo)) {
                // No data of this parameter's system came back from the query, so the parameter is
                // left without optional data.
                continue;
            }
            ReportData reportData = controlExecuteParam.getReportData();
            // The lookup key holds only the system-dimension values of the parameter's report
            // data.
            DimensionInfoBean dimensionInfoBeanByFilter = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> td.getDimType().isSystemDim());
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBeanByFilter);
            Dimension periodDim = this.getSystem(controlExecuteParam.getSystemId()).getMainDimensionByDimType(DimensionType.PERIOD);
            // The second lookup replaces the period value with the report period ID. It matches
            // the two period values put into the query, and its hits are appended to the first
            // lookup's hits.
            dimensionInfoBeanByFilter.replaceValueIfContains(periodDim.getId(), controlExecuteParam.getReportData().getReportPeriodId());
            list.addAll(queryIndexInfo.findList(dimensionInfoBeanByFilter));
            controlExecuteParam.setOptionalMaybeNeedReportDataList(list);
            // The list stored for the key is the same one given to this parameter. Later
            // parameters with the key receive copies of it.
            mergeKeyReportDataListMap.put(cacheKey, list);
        }
    }

    /**
     * Adds each matched report data under its ID. An ID already present keeps its first object,
     * and a null or empty list adds nothing.
     */
    private void fillSourceReportDataMap(Map<Long, ReportData> sourceReportDataMap, List<ReportData> matchedReportDataList){
        if (EmptyUtil.isEmpty(matchedReportDataList)) {
            return;
        }
        matchedReportDataList.stream().forEach(rd -> {
            ReportData data = sourceReportDataMap.putIfAbsent(rd.getId(), rd);
        });

    }

    /**
     * 系统控制相关维护信息
     */
    public static class SystemControlInfo {
        // 系统ID
        private  Long systemId;
        // 系统信息
        private  FundPlanSystem system;
        // 管控时间
        private  ControlTime controlTime;
        // 控制策略
        private  Map<String, ControlStrategy> controlStrategyMap;
        // 单据匹配规则
        private  Map<Long, BillMatchRule> billMatchRuleMap;
        /**
         * Created lazily by the context's add methods, so any of its parts may still be null or
         * empty when it is read.
         */
        public SystemControlInfo(Long systemId) {
            this.systemId = systemId;
            this.billMatchRuleMap = new HashMap<>(16);
            this.controlStrategyMap = new HashMap<>(16);
        }

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public FundPlanSystem getSystem() {
            return system;
        }

        public void setSystem(FundPlanSystem system) {
            this.system = system;
        }

        public ControlTime getControlTime() {
            return controlTime;
        }

        public void setControlTime(ControlTime controlTime) {
            this.controlTime = controlTime;
        }

        public Map<String, ControlStrategy> getControlStrategyMap() {
            return controlStrategyMap;
        }

        public void setControlStrategyMap(Map<String, ControlStrategy> controlStrategyMap) {
            this.controlStrategyMap = controlStrategyMap;
        }

        public ControlStrategy getControlStrategy(Long reportTypeId, Long reportOrgId) {
            // The org-specific key reportTypeId_reportOrgId is tried first, then the
            // report-type-only key. For example, type 10 and org 7 tries "10_7" and then "10".
            // Both IDs must be non-null.
            String strategyMapKey = String.join("_", reportTypeId.toString(), reportOrgId.toString());
            ControlStrategy controlStrategy = this.controlStrategyMap.get(strategyMapKey);
            if (Objects.nonNull(controlStrategy)) {
                return controlStrategy;
            }
            return this.controlStrategyMap.get(reportTypeId.toString());
        }

        public void addControlStrategy(ControlStrategy controlStrategy) {
            List<ReportType> reportTypeList = controlStrategy.getReportType();
            List<ApplyReportOrg> applyReportOrgList = controlStrategy.getApplyReportOrgs();
            // Each report type of the strategy is filed under one key per applicable report org.
            // With no orgs it is filed under the report type ID alone.
            for (ReportType reportType : reportTypeList) {
                if (EmptyUtil.isNoEmpty(applyReportOrgList)) {
                    for (ApplyReportOrg applyReportOrg : applyReportOrgList) {
                        String uniqueKey = String.join("_",
                                reportType.getId().toString(), applyReportOrg.getReportOrgId().toString());
                        // Org-specific keys are overwritten, so the last strategy added for a type
                        // and org pair wins.
                        this.controlStrategyMap.put(uniqueKey, controlStrategy);
                    }
                } else {
                    // Type-only keys keep the first strategy added, so a later strategy without
                    // orgs for the same report type is ignored.
                    this.controlStrategyMap.putIfAbsent(reportType.getId().toString(), controlStrategy);
                }
            }
        }

        public BillMatchRule getBillMatchRule(Long matchRuleId) {
            return this.billMatchRuleMap.get(matchRuleId);
        }

        public void addBillMatchRule(BillMatchRule billMatchRule) {
            // The first rule added with a given ID is kept, and later duplicates are dropped.
            this.billMatchRuleMap.putIfAbsent(billMatchRule.getId(), billMatchRule);
        }

        public Collection<BillMatchRule> getBillMatchRules() {
            // Returns a new list of the rules, so callers cannot change the map through it.
            return new ArrayList<>(this.billMatchRuleMap.values());
        }
    }
}

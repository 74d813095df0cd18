/*
 * Checks business bills against plan control data, driven by the inspection configuration in the
 * shared inspect context. doDataInspect turns the pre-occupy and actual-occupy rules into one
 * InspectControlConfig per match rule, each holding condition items keyed by plan operation type.
 * It then pages bill ids through the query service, loads the bills and builds control log
 * parameters, and passes them through the registered parameter post-processors. Each batch is then
 * either compared per condition item with a strategy taken from the factory, or traced for WRITE
 * and PRE_OCCUPY_WRITE with the strategy given to the constructor. Findings end up as
 * BillInspectionDetail entries on the caller's log, and the context's business bill execute
 * records are reset after each batch that reaches the strategy step.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataInspectStrategyFactory;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.BillControlTraceFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamBillNullPropFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamInfoDateFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DataInspectParamInfoFillPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.DateInspectParamReportOrgFilterPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.InspectParamConditionPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.postprocessor.PlanExecuteRecordInfoFillPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.BusinessBillInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.common.enums.ExecutePlanOpTypeEnum;

public class BusinessBillCompareInspectService extends AbstractDataInspectService<BillInspectionLog> {

    /**
     * Yields bill ids in batches; fixed to the business bill query implementation when the service
     * is built.
     */
    private IInspectDataQueryService<Long> inspectDataQueryService;
    /**
     * Run on every batch in list order against the same InspectParam, so each processor sees what
     * the previous one left.
     */
    private List<IDataInspectParamPostProcessor> dataInspectParamPostProcessorList;
    /**
     * Selects the mode: when null, doDataInspect compares per condition item with factory
     * strategies; when set, it runs the trace path with this strategy.
     */
    private IDataInspectStrategy dataInspectStrategy;

    public BusinessBillCompareInspectService(InspectContext inspectContext) {
        // Passes a null strategy, so this instance runs in comparison mode.
        this(inspectContext, null);
    }

    public BusinessBillCompareInspectService(InspectContext inspectContext, IDataInspectStrategy dataInspectStrategy) {
        super(inspectContext);
        this.inspectDataQueryService = new BusinessBillInspectDataQueryService();
        this.dataInspectParamPostProcessorList = new ArrayList<>(16);
        this.dataInspectStrategy = dataInspectStrategy;

        // Must follow creation of the processor list, which registerDefault fills.
        this.registerDefault();
    }

    @Override
    public void doDataInspect(BillInspectionLog billInspectionLog) {
        // 获取巡检配置
        InspectionConfig inspectionConfig = inspectContext.getInspectionConfig();

        // Empty when the context has no control time, which ends the inspection with nothing added
        // to the caller's log.
        List<InspectControlConfig> inspectControlConfigList = this.convert(inspectionConfig);

        if (EmptyUtil.isEmpty(inspectControlConfigList)) {
            return;
        }

        // Separate log that only the trace path fills; its details and exception state are merged
        // into the caller's log after all configs are done.
        BillInspectionLog log = this.getLogInstance();

        for (InspectControlConfig inspectControlConfig : inspectControlConfigList) {
            Set<InspectControlConfig.InspectControlConfigItem> inspectControlConfigItems = inspectControlConfig.getInspectControlConfigItems();

            if (EmptyUtil.isEmpty(inspectControlConfigItems)) {
                continue;
            }

            // Configs whose match rule is missing or disabled are skipped, including those built
            // only from pre-occupy rules, which convert does not filter.
            BillMatchRule matchRule = inspectContext.getMatchRule(inspectControlConfig.getMatchRuleId());

            if (Objects.isNull(matchRule) || !matchRule.isEnable()) {
                continue;
            }

            ControlTime controlTime = inspectContext.getControlTime();

            if (EmptyUtil.isEmpty(controlTime)) {
                continue;
            }

            String entityType = matchRule.getEntityType();

            // 元数据缓存
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);

            // The query receives the entity type and match rule as named parameters;
            // try-with-resources closes the batch data set even when a batch throws.
            try (BatchDataSet<Long> batchDataSet = inspectDataQueryService.query(super.inspectContext, new InspectQueryParam().addParam("entityType", entityType).addParam("matchRule", matchRule));) {
                // Created once per config and shared by all its batches, so each condition item
                // keeps a single detail that gathers errors across batches.
                Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> billInspectionDetailMap = new HashMap<>(inspectControlConfigItems.size());
                while (batchDataSet.hasNext()) {
                    List<Long> batchData = batchDataSet.getBatchData();
                    // 加载业务单据
                    DynamicObject[] load = TmcDataServiceHelper.load(batchData.toArray(), dataEntityType);
                    // 生成业务单据监控日志集合
                    List<ControlExcuteServiceLogParamDTO> paramList = GenerateControlExecLogParamHelper.generateInspectParamList(inspectContext, matchRule, load);

                    // A batch with no generated parameters skips both the strategy step and the
                    // record reset below.
                    if (EmptyUtil.isEmpty(paramList)) {
                        continue;
                    }
                    // Lets the condition filter find each loaded bill by id; if an id appears
                    // twice, the first object is kept.
                    Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));

                    List<BillBizInfo> billBizInfoList = paramList.stream().map(ControlExcuteServiceLogParamDTO::getBillBizInfo).collect(Collectors.toList());
                    // The item carries only the match rule id; comparison mode replaces it per
                    // condition item, and trace mode per operation type.
                    InspectParam inspectParam = new InspectParam(new ArrayList<>(billBizInfoList), new InspectControlConfig.InspectControlConfigItem(matchRule.getId(), null, null));
                    // 前置处理
                    this.invokeInspectParamPostProcessor(dataInspectParamPostProcessorList, inspectParam);

                    if (Objects.isNull(dataInspectStrategy)) {
                        doBusinessInspect(billInspectionLog, inspectControlConfigItems, billInspectionDetailMap, dynamicObjectMap, inspectParam);
                    } else {
                        // Trace mode ignores the configured condition items and writes into the
                        // local log, not the caller's.
                        traceDataInspect(inspectParam, log);
                    }
                    // 重置业务单据执行记录集合
                    super.inspectContext.getBusinessBillExecuteRecordInfo().reset();
                }
            }
        }
        // In comparison mode the local log has no details, because doBusinessInspect writes
        // straight into the caller's log.
        billInspectionLog.getBillInspectionDetailList().addAll(log.getBillInspectionDetailList());
        // Only an exception result is copied, so a trace run never downgrades a result the
        // caller's log already holds.
        if (log.getExecResult() == InspectionExecResult.EXCEPTION) {
            billInspectionLog.setExecResult(log.getExecResult());
            // 待处理
            billInspectionLog.setInspectionRepairResult(InspectionRepairResult.PENDING);
        }
    }

    /**
     * For each condition item, filters a copy of the batch by that item's condition, runs the
     * strategy the factory picks for the item, and records the findings in the item's detail. A
     * detail is created only for items that still have bills after filtering.
     */
    private void doBusinessInspect(BillInspectionLog billInspectionLog, Set<InspectControlConfig.InspectControlConfigItem> inspectControlConfigItems,
                                   Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> billInspectionDetailMap,
                                   Map<Long, DynamicObject> dynamicObjectMap, InspectParam inspectParam) {
        for (InspectControlConfig.InspectControlConfigItem inspectControlConfigItem : inspectControlConfigItems) {
            // 每次循环的时候，需要将上次分组过滤后的单据还原
            InspectParam copy = inspectParam.copy();
            copy.setInspectControlConfigItem(inspectControlConfigItem);

            // 后置处理
            InspectParamConditionPostProcessor inspectParamConditionPostProcessor = new InspectParamConditionPostProcessor(dynamicObjectMap);

            // Filters the copy by the item's condition, using the loaded bill objects from
            // dynamicObjectMap.
            inspectParamConditionPostProcessor.postProcess(inspectContext, copy);

            // No bill in this batch meets the condition, so neither a strategy run nor a detail is
            // created.
            if (copy.isEmpty()) {
                continue;
            }

            IDataInspectStrategy dataInspectStrategy = DataInspectStrategyFactory.getDataInspectStrategy(inspectContext, inspectControlConfigItem);

            InspectControlResult inspectControlResult = dataInspectStrategy.handler(copy);

            // Created on first use and attached to the caller's log, then reused for later batches
            // of the same config.
            BillInspectionDetail billInspectionDetail = getBillInspectionDetail(billInspectionLog, billInspectionDetailMap, inspectControlConfigItem);

            if (inspectControlResult.hasError()) {
                // The repair hint names the operation the strategy reports, looked up by its value
                // in ExecutePlanOpTypeEnum; it is rewritten on each failing batch.
                String repairMethod = String.format(ResManager.loadKDString("确认异常业务单据并重新执行【%1$s】服务",
                        "BusinessBillCompareInspectService_0", "tmc-fpm-business"), ExecutePlanOpTypeEnum.getName(inspectControlResult.getPlanExecuteOpType().getValue()));
                billInspectionDetail.setRepairMethod(repairMethod);
            }

            this.handResult(inspectControlResult, billInspectionDetail);

            // Flips the log to exception only while it still reports success, so one failing item
            // is enough and later items leave it unchanged.
            if (inspectControlResult.hasError() && billInspectionLog.getExecResult().isSuccess()) {
                billInspectionLog.setExecResult(InspectionExecResult.EXCEPTION);
            }
        }
    }

    /**
     * Compares one batch for the match rule in two passes, WRITE then PRE_OCCUPY_WRITE, using the
     * constructor's strategy. The result goes into a single trace detail per match rule kept in
     * the given log.
     */
    private void traceDataInspect(InspectParam inspectParam, BillInspectionLog log) {
        // 巡检追溯
        List<PlanExecuteOpType> planExecuteOpTypeList = new ArrayList<>(2);
        planExecuteOpTypeList.add(PlanExecuteOpType.WRITE);
        planExecuteOpTypeList.add(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        List<BillInspectionDetail> billInspectionDetailList = log.getBillInspectionDetailList();
        // Rebuilt from the log's list on every call. The detail made in the lambda below is also
        // appended to that list, so later batches find and reuse it. Duplicate rule ids keep the
        // first detail.
        Map<Long, BillInspectionDetail> billInspectionDetailMap = billInspectionDetailList.stream().collect(Collectors.toMap(BillInspectionDetail::getMatchRuleId, Function.identity(), (a, b) -> a));
        BillInspectionDetail billInspectionDetail = billInspectionDetailMap.computeIfAbsent(inspectParam.getInspectControlConfigItem().getMatchRuleId(), matchRuleId -> {
            BillInspectionDetail bid = new BillInspectionDetail();
            // Assumes the match rule is still present in the context; doDataInspect checked this
            // before the batch loop.
            bid.setBizBill(inspectContext.getMatchRule(inspectParam.getInspectControlConfigItem().getMatchRuleId()).getEntityType());
            // 巡检对象
            bid.setInspectTarget(InspectionTargetType.INSPECT_BUSINESS_TRACE);
            // 巡检范围
            bid.setInspectRange("-");
            // 被巡检的匹配规则id
            bid.setMatchRuleId(inspectParam.getInspectControlConfigItem().getMatchRuleId());
            billInspectionDetailList.add(bid);
            return bid;
        });
        for (PlanExecuteOpType planExecuteOpType : planExecuteOpTypeList) {
            // Each pass gets its own copy, so the second pass is not affected by anything the
            // first pass changes.
            InspectParam copy = inspectParam.copy();
            copy.setInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(inspectParam.getInspectControlConfigItem().getMatchRuleId(), planExecuteOpType, null));
            InspectControlResult inspectControlResult = dataInspectStrategy.handler(copy);
            // Only the first error sets the repair hint and marks the local log as failed; later
            // errors still add their bills and records through handResult.
            if (EmptyUtil.isEmpty(billInspectionDetail.getRepairMethod()) && inspectControlResult.hasError()) {
                String repairMethod = ResManager.loadKDString("确认异常执行记录并执行额度更新", "BusinessBillCompareInspectService_1", "tmc-fpm-business");
                billInspectionDetail.setRepairMethod(repairMethod);
                log.setExecResult(InspectionExecResult.EXCEPTION);
            }
            this.handResult(inspectControlResult, billInspectionDetail);
        }

    }

    @Override
    protected BillInspectionLog getLogInstance() {
        return new BillInspectionLog();
    }


    /**
     * Returns the detail for a condition item, creating and adding it to the log on first request.
     * The match rule lookup and the condition JSON parse run on every call, even when the detail
     * already exists.
     */
    private BillInspectionDetail getBillInspectionDetail(BillInspectionLog billInspectionLog, Map<InspectControlConfig.InspectControlConfigItem, BillInspectionDetail> billInspectionDetailMap,
                                                         InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        BillMatchRule matchRule = inspectContext.getMatchRule(inspectControlConfigItem.getMatchRuleId());
        String conditionStr = inspectControlConfigItem.getCondition();
        // Parsed from the item's JSON condition so its expression description can fill the
        // detail's inspect range.
        CRCondition condition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);

        return billInspectionDetailMap.computeIfAbsent(inspectControlConfigItem, k -> {
            BillInspectionDetail bid = new BillInspectionDetail();
            bid.setBizBill(matchRule.getEntityType());
            // 巡检对象
            bid.setInspectTarget(ITypeEnum.getByNumber(k.getPlanExecuteOpType().getNumber(), InspectionTargetType.class));
            // 巡检范围
            bid.setInspectRange(condition.getExprDesc());
            // 被巡检的匹配规则id
            bid.setMatchRuleId(inspectControlConfigItem.getMatchRuleId());
            billInspectionLog.addBillInspectionDetail(bid);
            return bid;
        });

    }

    /**
     * Copies a strategy result into a detail: every flagged bill becomes an error bill, and every
     * flagged plan record becomes an error execution record. The detail is marked as exception and
     * pending repair the first time either set is non-empty.
     */
    private void handResult(InspectControlResult inspectControlResult, BillInspectionDetail billInspectionDetail) {
        Set<BillBizInfo> billBizInfos = inspectControlResult.getBillBizInfos();
        // hasError on the detail guards the status change, so a detail that already has errors is
        // not marked again.
        if (EmptyUtil.isNoEmpty(billBizInfos) && !billInspectionDetail.hasError()) {
            // 只处理一次
            billInspectionDetail.setExecResult(InspectionExecResult.EXCEPTION);
            billInspectionDetail.setRepairResult(InspectionRepairResult.PENDING);
        }
        for (BillBizInfo billBizInfo : billBizInfos) {
            // The error type for bills comes from the result's operation type, so every bill in
            // one result shares the same error type.
            billInspectionDetail.addErrorBizBill(new BillInspectionDetail.BillObject(billBizInfo.getBillId(), billBizInfo.getBillNo(), InspectErrorType.getInspectErrorTypeByPlanExecuteOp(inspectControlResult.getPlanExecuteOpType())));
        }

        Set<PlanRecordInfo> planRecordInfos = inspectControlResult.getPlanRecordInfos();
        // Rechecked because the bill set may have been empty while plan records were flagged.
        if (EmptyUtil.isNoEmpty(planRecordInfos) && !billInspectionDetail.hasError()) {
            // 只处理一次
            billInspectionDetail.setExecResult(InspectionExecResult.EXCEPTION);
            billInspectionDetail.setRepairResult(InspectionRepairResult.PENDING);
        }
        for (PlanRecordInfo planRecordInfo : planRecordInfos) {
            // Unlike bills, each plan record carries its own error type.
            billInspectionDetail.addErrorExecRecordList(new BillInspectionDetail.BillObject(planRecordInfo.getId(), planRecordInfo.getRecordNumber(), planRecordInfo.getErrorType()));
        }
    }


    /**
     * Groups the inspection rules by match rule id into configs, one condition item for each
     * non-empty condition. Pre-occupy conditions map to PRE_OCCUPY_WRITE, PRE_OCCUPY_DELETE and
     * PRE_OCCUPY_RELEASE; actual-occupy conditions map to WRITE and CANCEL. The release condition
     * maps to RELEASE or UPDATE depending on the entity's control act times. Returns an empty list
     * when there is no control time.
     */
    private List<InspectControlConfig> convert(InspectionConfig inspectionConfig) {
        ControlTime controlTime = inspectContext.getControlTime();
        if (Objects.isNull(controlTime)) {
            return Collections.emptyList();
        }
        Map<Long, InspectControlConfig> controlConfigMap = new HashMap<>(16);

        // 处理预占规则
        List<InspectionPreOccupyRule> preOccupyRuleList = inspectionConfig.getPreOccupyRuleList();

        if (EmptyUtil.isNoEmpty(preOccupyRuleList)) {
            for (InspectionPreOccupyRule inspectionPreOccupyRule : preOccupyRuleList) {
                Long matchRuleId = inspectionPreOccupyRule.getMatchRuleId();
                // Created on first use, so a rule id with no non-empty condition still gets a
                // config without items, which doDataInspect skips.
                InspectControlConfig inspectControlConfig = controlConfigMap.computeIfAbsent(matchRuleId, k -> new InspectControlConfig(matchRuleId));
                String preOccupyCondition = inspectionPreOccupyRule.getPreOccupyCondition();
                if (EmptyUtil.isNoEmpty(preOccupyCondition)) {
                    inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, PlanExecuteOpType.PRE_OCCUPY_WRITE, preOccupyCondition));
                }
                String cancelPreOccupyCondition = inspectionPreOccupyRule.getCancelPreOccupyCondition();
                if (EmptyUtil.isNoEmpty(cancelPreOccupyCondition)) {
                    inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, PlanExecuteOpType.PRE_OCCUPY_DELETE, cancelPreOccupyCondition));
                }
                String releasePreOccupyCondition = inspectionPreOccupyRule.getReleasePreOccupyCondition();
                if (EmptyUtil.isNoEmpty(releasePreOccupyCondition)) {
                    inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, PlanExecuteOpType.PRE_OCCUPY_RELEASE, releasePreOccupyCondition));
                }
            }
        }

        // 处理实占规则
        List<InspectionActualOccupyRule> actualOccupyRuleList = inspectionConfig.getActualOccupyRuleList();
        // Without actual-occupy rules, only pre-occupy configs are returned.
        if (EmptyUtil.isEmpty(actualOccupyRuleList)) {
            return new ArrayList<>(controlConfigMap.values());
        }

        List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
        // key:业务实体标识; value:该业务实体的控制时点集合
        Map<String, List<ControlActTime>> controlActTimeMap = controlActTimeList.stream().collect(Collectors.groupingBy(ControlActTime::getBizBill));

        for (InspectionActualOccupyRule inspectionActualOccupyRule : actualOccupyRuleList) {
            Long matchRuleId = inspectionActualOccupyRule.getMatchRuleId();
            BillMatchRule matchRule = inspectContext.getMatchRule(matchRuleId);
            // Only actual-occupy rules check that the match rule exists and is enabled here.
            if (Objects.isNull(matchRule) || !matchRule.isEnable()) {
                continue;
            }
            // Shares the config with a pre-occupy rule of the same match rule id, so both kinds of
            // items are inspected in the same pass.
            InspectControlConfig inspectControlConfig = controlConfigMap.computeIfAbsent(matchRuleId, k -> new InspectControlConfig(matchRuleId));
            String actualOccupyCondition = inspectionActualOccupyRule.getActualOccupyCondition();
            if (EmptyUtil.isNoEmpty(actualOccupyCondition)) {
                inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, PlanExecuteOpType.WRITE, actualOccupyCondition));
            }
            String cancelActualOccupyCondition = inspectionActualOccupyRule.getCancelActualOccupyCondition();
            if (EmptyUtil.isNoEmpty(cancelActualOccupyCondition)) {
                inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, PlanExecuteOpType.CANCEL, cancelActualOccupyCondition));
            }
            String releaseActualOccupyCondition = inspectionActualOccupyRule.getReleaseActualOccupyCondition();
            if (EmptyUtil.isNoEmpty(releaseActualOccupyCondition)) {
                String entityType = matchRule.getEntityType();

                // An act time qualifies if it has both a release time and a fact-back amount
                // field, or both an update time and an update amount field, because && binds
                // tighter than ||. findAny gives no ordering guarantee among qualifying entries.
                Optional<ControlActTime> any = controlActTimeMap.getOrDefault(entityType, Collections.emptyList()).stream()
                        .filter(controlActTime1 -> EmptyUtil.isNoEmpty(controlActTime1.getReleaseActTime()) && EmptyUtil.isNoEmpty(controlActTime1.getFactBackAmtField())
                                || EmptyUtil.isNoEmpty(controlActTime1.getActUpdateTime()) && EmptyUtil.isNoEmpty(controlActTime1.getAclUpdateAmtField())).findAny();
                if (any.isPresent()) {
                    ControlActTime controlActTime = any.get();
                    // For example, an entity whose qualifying act time has a release time gets a
                    // RELEASE item, while one with only an update time and amount field gets
                    // UPDATE. An entity with no qualifying act time gets no release item at all.
                    inspectControlConfig.addInspectControlConfigItem(new InspectControlConfig.InspectControlConfigItem(matchRuleId, EmptyUtil.isNoEmpty(controlActTime.getReleaseActTime()) ? PlanExecuteOpType.RELEASE : PlanExecuteOpType.UPDATE, releaseActualOccupyCondition));
                }
            }
        }
        // Order follows the HashMap, not the order of the rules.
        return new ArrayList<>(controlConfigMap.values());
    }

    /**
     * 对巡检单据参数进行前置处理
     *
     * @param dataInspectParamPostProcessorList
     * @param inspectParam
     */
    private void invokeInspectParamPostProcessor(List<IDataInspectParamPostProcessor> dataInspectParamPostProcessorList, InspectParam inspectParam) {
        // All processors change the same param object in place, with no early stop, even if an
        // earlier processor empties it.
        for (IDataInspectParamPostProcessor dataInspectParamPostProcessor : dataInspectParamPostProcessorList) {
            dataInspectParamPostProcessor.postProcess(inspectContext, inspectParam);
        }
    }

    /**
     * Fixes the default processor chain; the add order is the order
     * invokeInspectParamPostProcessor runs them on every batch, so reordering these lines changes
     * what each later processor receives.
     */
    private void registerDefault() {
        dataInspectParamPostProcessorList.add(new DataInspectParamBillNullPropFilterPostProcessor());
        dataInspectParamPostProcessorList.add(new DataInspectParamInfoDateFilterPostProcessor());
        dataInspectParamPostProcessorList.add(new DateInspectParamReportOrgFilterPostProcessor());
        dataInspectParamPostProcessorList.add(new DataInspectParamInfoFillPostProcessor());
        dataInspectParamPostProcessorList.add(new BillControlTraceFilterPostProcessor());
        dataInspectParamPostProcessorList.add(new PlanExecuteRecordInfoFillPostProcessor());
    }
}

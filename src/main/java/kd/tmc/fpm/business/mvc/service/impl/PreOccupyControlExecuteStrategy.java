/*
 * Checks bills that pre-occupy fund plan amounts against their control strategies, then builds the
 * records that the pre-occupation writes. validate fills each control parameter's related report
 * data and checks the parameters in ascending amount order through the control service, working on
 * one copy of the amount cache. Errors go into controlResult, and balance warnings are collected
 * and sent in one batch at the end of the pass. If the update-info helper reports concurrent
 * writers, the warnings are cleared and the whole check runs again. handleRecord turns each
 * parameter into a new execution record and uses a scene type to delete or release the same bill's
 * earlier pre-occupations, or to release upstream ones.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.helper.ControlHelper;
import kd.tmc.fpm.business.helper.ControlMetricCalculateHelper;
import kd.tmc.fpm.business.helper.ControlStrategyUpdateInfoHelper;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MessageHelper;

/**
 * controlResult, controlContext, controlStrategyDelegate and logger are not declared here, so they
 * come from AbstractControlExecuteStrategy. The only state this class adds is the warning list,
 * which validate fills and drains.
 */
public class PreOccupyControlExecuteStrategy extends AbstractControlExecuteStrategy {

    /**
     * Used only by checkControlStrategy, which calls checkByStrategy once for each control
     * parameter in a pass.
     */
    private final IControlService controlService;
    /**
     * Holds one message per parameter whose check passed with a warning. validate sends the list
     * after the final pass, so warnings from a superseded first pass are never sent.
     */
    private final List<MessageParam> warnMessageList;

    public PreOccupyControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
        // The initial capacity is a quarter of the parameter count, so 10 parameters give capacity
        // 2. The list still grows past that when more warnings arrive.
        this.warnMessageList = new ArrayList<>(controlContext.getControlExecuteParamList().size() / 4);
        this.controlService = FpmServiceFactory.getBizService(IControlService.class);
    }

    /**
     * No preparation is needed before control for pre-occupation; all work happens in validate and
     * handleRecord.
     */
    @Override
    public void beforeDoControl() {

    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        // 中途出错，直接返回。
        if (controlResult.hasError()) {
            // An earlier step already failed, so the superclass result is returned without filling
            // data or checking strategies.
            return super.validate();
        }

        try {
            // set() is paired with remove() in the finally block, so the helper is reset even when
            // a check step throws.
            ControlMetricCalculateHelper.set();
            // 填充业务单据关联的其他差异数据
            fillRelateReportData();
            // 校验当前控制参数是否满足控制策略
            checkControlStrategy();
            // 插入控制更新信息，并回填请求Id
            ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(controlContext);

            // 是否需要二次校验
            if (!controlResult.hasError() && ControlStrategyUpdateInfoHelper.needReCheck(controlContext)) {
                // Runs only when the first pass had no error. The list is cleared because the
                // recheck evaluates every parameter again and would otherwise add a second warning
                // for the same bill.
                warnMessageList.clear();
                reCheckControlStrategy();
            }

            // Sending happens once, after the last pass, so only the warnings of the pass whose
            // result is kept are delivered.
            if (EmptyUtil.isNoEmpty(warnMessageList)) {
                // 发送消息
                MessageHelper.batchSendMessageByTemplate(warnMessageList);
            }

            // Success here only means the flow finished. Control failures are carried inside
            // controlResult via addErrMsg, and callers must read them there.
            return FpmOperateResult.success(controlResult);
        } finally {
            ControlMetricCalculateHelper.remove();
        }
    }

    /**
     * Called only after a clean first pass when other writers were detected. The concurrent
     * amounts are filled back first because checkControlStrategy passes each parameter's
     * concurrent write amount to the control service as holdAmount.
     */
    private void reCheckControlStrategy() {
        logger.info("\u5f53\u524d\u6709\u5176\u4ed6\u7ebf\u7a0b\u6b63\u5728\u5199\u5165\uff0c\u91cd\u65b0\u6821\u9a8c\u63a7\u5236\u7b56\u7565\u3002\u3002\u3002");

        // 回填并发金额信息
        ControlStrategyUpdateInfoHelper.fillBackConcurrentAmountInfo(controlContext);

        // 再次进行控制策略校验
        checkControlStrategy();
    }

    /**
     * Gives every control parameter the full report data list that its strategy check must see:
     * the data linked to its matched and optional data by the relate manager, the matched data
     * itself, and the same data. Results are shared between parameters with the same merge key and
     * report type.
     */
    private void fillRelateReportData() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        IRelateReportDataManager relateReportDataManager = controlContext.getRelateReportDataManager();

        // 相同合并key已计算过的数据，不需要重复计算
        Map<String, List<ReportData>> mergeKeyReportDataListMap = new HashMap<>(16);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 合并key
            String mergeKey = EmptyUtil.isEmpty(controlExecuteParam.getMergeKey())
                    ? controlExecuteParam.getUniqueId() : controlExecuteParam.getMergeKey();
            // A parameter without a merge key falls back to its unique id. For example, merge key
            // M1 and report type 42 give key "M1#42", so two parameters with merge key M1 and
            // report type 42 compute the list once.
            String cacheKey = String.join("#", mergeKey, controlExecuteParam.getReportTypeId().toString());
            List<ReportData> cacheReportDataList;
            // A hit requires a non-empty cached list, so a key whose computed list was empty is
            // computed again. Each hit receives its own new ArrayList, so adding to one
            // parameter's list does not change another's.
            if (EmptyUtil.isNoEmpty(cacheKey) && EmptyUtil.isNoEmpty(cacheReportDataList
                    = mergeKeyReportDataListMap.getOrDefault(cacheKey, Collections.emptyList()))) {
                controlExecuteParam.setRelateReportDataList(new ArrayList<>(cacheReportDataList));
                continue;
            }

            // Matched and optional maybe-needed data together form the source set for the relate
            // lookup, and both end up in the result.
            List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
            matchedReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
            // The returned list is appended to with addAll below, so the manager must return a
            // modifiable list.
            List<ReportData> relateReportDataList
                    = relateReportDataManager.getRelateReportDataListBySourceCanDiff(matchedReportDataList);
            // 原始数据一定要包含
            relateReportDataList.addAll(matchedReportDataList);

            // 相同数据也需要被校验
            relateReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());

            // The first parameter for a key keeps the very list instance that is cached. Later
            // parameters with that key get copies of it.
            controlExecuteParam.setRelateReportDataList(relateReportDataList);

            mergeKeyReportDataListMap.put(cacheKey, relateReportDataList);
        }
    }


    /**
     * Builds the persistence changes for a pre-occupation. Error records are dropped first. Then,
     * for each parameter, the method creates the new execution record, handles the bill's earlier
     * records according to the scene type, and queues the new record for consumption and saving.
     * The delegate completes the update info before it is returned.
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();

        // 删除异常的记录
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);

        // Trace information is keyed by "billId#systemId". handleRecord,
        // getCurrentPreWriteNeedRecords and checkControlStrategy all build that same key.
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();

        // 合并key的所属场景。第一次生成，后续复用。
        Map<String, Integer> mergeKeySceneTypeMap = new HashMap<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 执行记录
            PlanExecuteRecord planExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            // For bill 1001 in system 7 the key is "1001#7". A bill with no trace entry gets an
            // empty list, so sortedExecuteRecord sees no history.
            String key = String.join("#", billBizInfo.getBillId().toString(), planExecuteRecord.getSystemId().toString());

            ControlTracePlanRecordSort controlTracePlanRecordSort
                    = controlStrategyDelegate.sortedExecuteRecord(controlTraceInfoMap.getOrDefault(key, Collections.emptyList()), key);

            // Scene 1 deletes the bill's earlier successful pre-occupations, scene 2 releases
            // their remaining amounts, and scene 3 releases upstream pre-occupations. Scene 0 and
            // any other value leave earlier records untouched. In every case the new record is
            // still queued and saved.
            int sceneType = getSceneType(controlExecuteParam, planExecuteRecord, mergeKeySceneTypeMap, controlTracePlanRecordSort);
            switch (sceneType) {
                case 0:
                    break;
                // The delete consumer is built around the new record, so each deleted record is
                // linked to it and gets a PRE_OCCUPY_DELETE entry.
                case 1:
                    // 同一业务单据，删除之前的预占记录
                    sameBillOccupy(planExecuteRecord, controlUpdateInfo, controlTracePlanRecordSort
                            , deletePlanExecuteRecord(planExecuteRecord, controlUpdateInfo));
                    break;
                // The release consumer restores only each record's unreleased remainder, rather
                // than its full actual amount as deletion does.
                case 2:
                    // 同一业务单据，释放之前的预占记录
                    sameBillOccupy(planExecuteRecord, controlUpdateInfo, controlTracePlanRecordSort
                            , releaseOccupyPlanExecuteRecord(planExecuteRecord, controlUpdateInfo));
                    break;
                // Handled by a separate method because the amount released is bounded by the new
                // record's actual amount, not by the earlier records.
                case 3:
                    // 上游减免的情况
                    existsUpperBillOccupy(planExecuteRecord, controlUpdateInfo);
                    break;
                default:
                    break;
            }

            // 将新增记录加入待消费信息中
            controlStrategyDelegate.addWaitConsumeInfo(planExecuteRecord);

            // 设置控制链路信息Id
            planExecuteRecord.setControlTraceId(controlContext.getControlTraceId(planExecuteRecord
                    .getBillBizInfo().getBillId()));
            // 添加记录
            controlUpdateInfo.addSavePlanExecuteRecord(planExecuteRecord);
        }

        // Runs once after all parameters, so it sees every saved and updated record collected in
        // the loop.
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }

    /**
     * A parameter with a merge key reads the map and gets 0 when no entry exists under that key. A
     * parameter without one computes its type from its sorted records and stores the result under
     * its unique id.
     */
    private int getSceneType(ControlExecuteParam controlExecuteParam, PlanExecuteRecord current
            , Map<String, Integer> mergeKeySceneTypeMap, ControlTracePlanRecordSort controlTracePlanRecordSort) {
        String mergeKey = controlExecuteParam.getMergeKey();
        if (EmptyUtil.isNoEmpty(mergeKey)) {
            return mergeKeySceneTypeMap.getOrDefault(mergeKey, 0);
        }

        int sceneType = controlTracePlanRecordSort.getSceneType(current);
        mergeKeySceneTypeMap.put(controlExecuteParam.getUniqueId(), sceneType);
        return sceneType;
    }

    /**
     * 存在上游单据对当前的影响，释放上游的预占金额。
     *
     * @param currentPlanExecuteRecord 当前正在处理的预占单据信息
     */
    private void existsUpperBillOccupy(PlanExecuteRecord currentPlanExecuteRecord, ControlUpdateInfo controlUpdateInfo) {

        // 获取当前单据关联的已排序控制执行记录
        ControlTracePlanRecordSort controlTracePlanRecordSort = getCurrentPreWriteNeedRecords(currentPlanExecuteRecord);
        // The new record's actual amount is the budget to release, spread across upstream records
        // in the order getSuitRecord returns them.
        BigDecimal waitReleaseAmt = currentPlanExecuteRecord.getActAmount();


        // The AtomicBoolean is passed to getSuitRecord on every iteration, so the callee can read
        // and change it between calls within this one release.
        AtomicBoolean sameDim = new AtomicBoolean(false);
        while (waitReleaseAmt.compareTo(BigDecimal.ZERO) != 0) {

            // 符合条件的控制记录
            PlanExecuteRecord suitRecord = controlTracePlanRecordSort.getSuitRecord(currentPlanExecuteRecord, sameDim);
            // When no suitable record remains, the loop ends and any amount still waiting stays
            // unreleased.
            if (suitRecord == null) {
                break;
            }

            BigDecimal unReleaseAmt = suitRecord.getUnReleaseAmt();
            // A record with nothing left to release contributes nothing and is skipped.
            if (BigDecimal.ZERO.compareTo(unReleaseAmt) == 0) {
                continue;
            }
            if (BigDecimal.ZERO.compareTo(waitReleaseAmt) == 0) {
                break;
            }

            // Suppose 100 is waiting. A record holding 60 is released fully: 60 is restored, its
            // remainder becomes zero and 40 is still waiting. A following record holding 150 then
            // releases only 40 and ends the loop. The comparison is decided by the delegate's
            // largeThan.
            if (!controlStrategyDelegate.largeThan(unReleaseAmt, waitReleaseAmt)) {
                releaseOccupyWithHoldingAmt(suitRecord, unReleaseAmt);
                PlanExecuteRecord copy = controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord, suitRecord
                        , PlanExecuteOpType.PRE_OCCUPY_RELEASE, unReleaseAmt);
                controlUpdateInfo.addSavePlanExecuteRecord(copy);
                suitRecord.setUnReleaseAmt(BigDecimal.ZERO);
                // Updating the sort after changing the remainder keeps the next getSuitRecord call
                // consistent with the new amounts.
                controlTracePlanRecordSort.updateRecord(suitRecord);
                waitReleaseAmt = waitReleaseAmt.subtract(unReleaseAmt);
            } else {
                // Only the waiting part is restored and recorded. updateUnReleaseAmt receives that
                // part, so the record keeps the rest of its remainder.
                releaseOccupyWithHoldingAmt(suitRecord, waitReleaseAmt);
                PlanExecuteRecord copy = controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord, suitRecord
                        , PlanExecuteOpType.PRE_OCCUPY_RELEASE, waitReleaseAmt);
                controlUpdateInfo.addSavePlanExecuteRecord(copy);
                suitRecord.updateUnReleaseAmt(waitReleaseAmt);
                controlTracePlanRecordSort.updateRecord(suitRecord);
                break;
            }
        }
    }

    /**
     * 同一个业务单据，处理原有的控制记录信息。
     *
     * @param planExecuteRecord 当前新增的预占执行过程信息
     */
    private void sameBillOccupy(PlanExecuteRecord planExecuteRecord, ControlUpdateInfo controlUpdateInfo
            , ControlTracePlanRecordSort controlTracePlanRecordSort, Consumer<PlanExecuteRecord> callBack) {

        // 历史预占执行记录，按执行状态和操作类型分组，临时消费的不处理。
        Map<PlanExecuteStatus, Map<PlanExecuteOpType, List<PlanExecuteRecord>>> planExecuteStatusMapMap
                = controlTracePlanRecordSort.getCurrentByExecuteOps(planExecuteRecord, PlanExecuteOpType.PRE_OCCUPY_WRITE
                , PlanExecuteOpType.PRE_OCCUPY_RELEASE
                , PlanExecuteOpType.PRE_OCCUPY_DELETE).values().stream().flatMap(Collection::stream)
                .filter(PlanExecuteRecord::isNotTempConsume)
                .collect(Collectors.groupingBy(PlanExecuteRecord::getExecuteStatus
                        , Collectors.groupingBy(PlanExecuteRecord::getExecuteOpType)));

        // 预扣减状态的预占删除记录，需要作废并恢复预扣减金额。
        List<PlanExecuteRecord> withHoldingDeleteRecordList
                = planExecuteStatusMapMap.getOrDefault(PlanExecuteStatus.WITHHOLDING, Collections.emptyMap())
                .getOrDefault(PlanExecuteOpType.PRE_OCCUPY_DELETE, Collections.emptyList());

        // Withholding-state records are cancelled before successful writes are handled. Each one
        // has its full actual amount restored, is marked deleted and is linked to the new record,
        // and updateRecord then refreshes the sort so later lookups see the change.
        if (EmptyUtil.isNoEmpty(withHoldingDeleteRecordList)) {
            logger.info("\u5b58\u5728\u9884\u6263\u51cf\u72b6\u6001\u4e0b\u7684\u9884\u5360\u5220\u9664\uff0c\u4f5c\u5e9f\u9884\u6263\u51cf\u72b6\u6001\u4e0b\u7684\u9884\u5360\u5220\u9664\u8bb0\u5f55\uff1a{}\u3002\u3002\u3002\u3002", withHoldingDeleteRecordList);
            cancelWithHoldingRecordAndAfresh(planExecuteRecord, withHoldingDeleteRecordList, controlUpdateInfo);
            withHoldingDeleteRecordList.forEach(controlTracePlanRecordSort::updateRecord);
        }

        // 预扣减状态的预占释放记录，需要作废并恢复预扣减金额。
        List<PlanExecuteRecord> withHoldingReleaseRecordList
                = planExecuteStatusMapMap.getOrDefault(PlanExecuteStatus.WITHHOLDING, Collections.emptyMap())
                .getOrDefault(PlanExecuteOpType.PRE_OCCUPY_RELEASE, Collections.emptyList());

        // Same cancellation as for delete records, applied to withholding releases.
        if (EmptyUtil.isNoEmpty(withHoldingReleaseRecordList)) {
            logger.info("\u5b58\u5728\u9884\u6263\u51cf\u72b6\u6001\u4e0b\u7684\u9884\u5360\u91ca\u653e\uff0c\u4f5c\u5e9f\u9884\u6263\u51cf\u72b6\u6001\u4e0b\u7684\u9884\u5360\u91ca\u653e\u8bb0\u5f55:{}", withHoldingReleaseRecordList);
            cancelWithHoldingRecordAndAfresh(planExecuteRecord, withHoldingReleaseRecordList, controlUpdateInfo);
            withHoldingReleaseRecordList.forEach(controlTracePlanRecordSort::updateRecord);
        }

        // 预扣减这种状态下的预占写入记录，需要删除记录。且退回相应的额度。
        List<PlanExecuteRecord> withHoldingPlanExecuteRecordList
                = planExecuteStatusMapMap.getOrDefault(PlanExecuteStatus.WITHHOLDING, Collections.emptyMap())
                .getOrDefault(PlanExecuteOpType.PRE_OCCUPY_WRITE, Collections.emptyList());


        // Withholding writes never completed consumption, so cancelling them returns their full
        // actual amount.
        if (EmptyUtil.isNoEmpty(withHoldingPlanExecuteRecordList)) {
            logger.info("\u5b58\u5728\u9884\u6263\u51cf\u72b6\u6001\u4e0b\u7684\u9884\u5360\u5199\u5165\u8bb0\u5f55\uff1a{},\u5c1a\u672a\u6210\u529f\u6d88\u8d39\uff0c\u4f5c\u5e9f", withHoldingPlanExecuteRecordList);
            cancelWithHoldingRecordAndAfresh(planExecuteRecord, withHoldingPlanExecuteRecordList, controlUpdateInfo);
            withHoldingPlanExecuteRecordList.forEach(controlTracePlanRecordSort::updateRecord);
        }

        // 执行成功的历史预占写入记录，处理其中尚未释放完的部分。
        List<PlanExecuteRecord> historyOccupyWriteRecordList
                = planExecuteStatusMapMap.getOrDefault(PlanExecuteStatus.SUCCESSFUL, Collections.emptyMap())
                .getOrDefault(PlanExecuteOpType.PRE_OCCUPY_WRITE, Collections.emptyList());

        // Only successful pre-occupy writes reach the callback. When there are none, the
        // withholding cancellations above are the only effect.
        if (EmptyUtil.isEmpty(historyOccupyWriteRecordList)) {
            return;
        }

        // Deleted records and records already fully released are excluded, so the callback runs
        // only where an amount is still held.
        List<PlanExecuteRecord> unReleasePlanExecuteRecords = historyOccupyWriteRecordList.stream()
                .filter(p -> !p.getDeleteStatus())
                .filter(p -> p.getUnReleaseAmt().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(unReleasePlanExecuteRecords)) {
            return;
        }

        // 按回调处理未释放的记录，并更新排序信息。
        unReleasePlanExecuteRecords.stream().forEach(p -> {
            // The callback is either the delete or the release consumer chosen by scene type.
            // updateRecord runs after it so the sort reflects the new remainder or flags.
            callBack.accept(p);
            controlTracePlanRecordSort.updateRecord(p);
        });
    }


    /**
     * Builds the scene-1 handler. For each earlier record it restores the record's full actual
     * amount, saves a PRE_OCCUPY_DELETE record, links the earlier record to the new one, and
     * queues that earlier record for update. Because of markTempConsume, the isNotTempConsume
     * filter in sameBillOccupy excludes the record afterwards.
     */
    private Consumer<PlanExecuteRecord> deletePlanExecuteRecord(PlanExecuteRecord planExecuteRecord, ControlUpdateInfo controlUpdateInfo) {
        return waitDeleteRecord -> {
            // 未释放占用的恢复。
            releaseOccupyWithHoldingAmt(waitDeleteRecord);

            PlanExecuteRecord releasePlanExecuteRecord = controlStrategyDelegate.getReleasePlanExecuteRecord(planExecuteRecord, waitDeleteRecord, PlanExecuteOpType.PRE_OCCUPY_DELETE);
            controlUpdateInfo.addSavePlanExecuteRecord(releasePlanExecuteRecord);

            waitDeleteRecord.setRelateRecordId(planExecuteRecord.getId());
            // 记录已删除，相关可释放信息已经回滚，设置一个标识，不需要进行二次处理。
            waitDeleteRecord.markTempConsume();

            // 更新原有记录
            controlUpdateInfo.addUpdatePlanExecuteRecord(waitDeleteRecord);
        };
    }

    /**
     * Builds the scene-2 handler. For each earlier record it restores the remaining unreleased
     * amount, for example 30 of an original 100, and saves a PRE_OCCUPY_RELEASE record for exactly
     * that 30.
     */
    private Consumer<PlanExecuteRecord> releaseOccupyPlanExecuteRecord(PlanExecuteRecord planExecuteRecord, ControlUpdateInfo controlUpdateInfo) {
        return waitReleaseRecord -> {
            BigDecimal unReleaseAmt = waitReleaseRecord.getUnReleaseAmt();
            releaseOccupyWithHoldingAmt(waitReleaseRecord, unReleaseAmt);

            PlanExecuteRecord copy
                    = controlStrategyDelegate.getReleasePlanExecuteRecord(planExecuteRecord, waitReleaseRecord, PlanExecuteOpType.PRE_OCCUPY_RELEASE, unReleaseAmt);
            // The unreleased amount drops to zero, since the remaining unreleased amount is the
            // same amount restored just above.
            waitReleaseRecord.setUnReleaseAmt(BigDecimal.ZERO);
            controlUpdateInfo.addSavePlanExecuteRecord(copy);
        };
    }

    /**
     * Restores each record's full actual amount, flags it as deleted and links it to the new
     * record, then queues it for update. The caller refreshes the sort afterwards.
     */
    private void cancelWithHoldingRecordAndAfresh(PlanExecuteRecord planExecuteRecord
            , List<PlanExecuteRecord> withHoldingPlanExecuteRecordList, ControlUpdateInfo controlUpdateInfo) {
        for (PlanExecuteRecord withHoldingRecord : withHoldingPlanExecuteRecordList) {
            releaseOccupyWithHoldingAmt(withHoldingRecord);
            withHoldingRecord.setDeleteStatus(Boolean.TRUE);
            withHoldingRecord.setRelateRecordId(planExecuteRecord.getId());
            // 删除原有记录
            controlUpdateInfo.addUpdatePlanExecuteRecord(withHoldingRecord);
        }
    }

    /**
     * Restores a record's entire actual amount. It is used where the whole record is undone:
     * deletion and withholding cancellation.
     */
    private void releaseOccupyWithHoldingAmt(PlanExecuteRecord withHoldingRecord) {
        releaseOccupyWithHoldingAmt(withHoldingRecord, withHoldingRecord.getActAmount());
    }

    /**
     * Both overloads go through updateWithHoldingAmt with the same two true flags. Their effect is
     * defined by the delegate.
     */
    private void releaseOccupyWithHoldingAmt(PlanExecuteRecord withHoldingRecord, BigDecimal waitReleaseAmt) {
        controlStrategyDelegate.updateWithHoldingAmt(withHoldingRecord, waitReleaseAmt, true, true);
    }

    /**
     * 获取当前待处理预占执行过程的所有关联控制记录的排序信息。
     *
     * @param currentPlanExecuteRecord 当前待处理的预占执行过程
     * @return 排序后的控制记录
     */
    private ControlTracePlanRecordSort getCurrentPreWriteNeedRecords(PlanExecuteRecord currentPlanExecuteRecord) {
        BillBizInfo billBizInfo = currentPlanExecuteRecord.getBillBizInfo();
        // Same "billId#systemId" key as in handleRecord, so the upstream lookup uses the same
        // trace entry as the scene decision.
        String key = String.join("#", billBizInfo.getBillId().toString(), currentPlanExecuteRecord.getSystemId().toString());
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        List<ControlTraceInfo> controlTraceInfoList = controlTraceInfoMap.get(key);
        ControlTracePlanRecordSort controlTracePlanRecordSort
                = controlStrategyDelegate.sortedExecuteRecord(controlTraceInfoList, key);
        return controlTracePlanRecordSort;
    }

    /**
     * Checks every control parameter against its strategy in one pass and stops at the first
     * error. Each parameter's upstream pre-occupations are released into the shared cache copy
     * before the control service is called, and the result of each check is handed to
     * handleCheckResult.
     */
    private void checkControlStrategy() {
        logger.info("\u5f00\u59cb\u6821\u9a8c\u63a7\u5236\u7b56\u7565\u3002\u3002\u3002");
        // Sorting a copy leaves the context's list order unchanged. Amounts 200, 50 and 80 are
        // checked as 50, 80, 200. Comparator.comparing needs a non-null actual amount on every
        // parameter.
        List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>(controlContext.getControlExecuteParamList());
        // 实际占用金额越小，越早处理
        controlExecuteParamList.sort(Comparator.comparing(ControlExecuteParam::getActAmount));
        // 缓存实体
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();

        // One copy serves the whole pass, so lock amounts changed for earlier parameters are
        // visible to later ones. A recheck calls this method again and starts from a fresh copy.
        ControlAmountCache copy = controlAmountCache.copy();
        // 已释放的记录Id
        Set<Long> releasedRecordIds = new HashSet<>(16);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 失败，直接中断校验流程。
            if (controlResult.hasError()) {
                // Once any parameter fails, the remaining ones are not checked.
                break;
            }

            ReportData reportData = controlExecuteParam.getReportData();
            Long reportOrgId = controlExecuteParam.getReportOrgId();
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            FundPlanSystem system = controlContext.getSystem(matchRule.getSystemId());
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            Object currPeriodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD, null);
            // findFirst().get() throws NoSuchElementException if the report data's period id is
            // not among the period dimension's members.
            PeriodMember currPeriodMember = (PeriodMember) periodDim.getAllDimMemberList()
                    .stream()
                    .filter(item -> item.getId().equals(currPeriodMemberId))
                    .findFirst()
                    .get();
            // The strategy is chosen by system, period type and reporting org. It may be null, in
            // which case releaseUpperOccupy does nothing.
            ControlStrategy controlStrategy = controlContext.getControlStrategy(matchRule.getSystemId(), currPeriodMember.getPeriodTypeId(), reportOrgId);
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();

            // 用关联数据初始化金额缓存
            copy.init(relateReportDataList, system.getId());

            // The always-true predicate indexes every related report data entry.
            QueryIndexInfo<Long, ReportData> dataQueryIndexInfo
                    = QueryIndexInfoMapGenerator.buildReportDataIndex(relateReportDataList,
                    controlContext.getSystem(controlExecuteParam.getSystemId()), rd -> true);

            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
            List<ControlTraceInfo> controlTraceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());

            // 上游尚未释放完的预占写入记录，每条记录只处理一次
            List<PlanExecuteRecord> notCompleteReleaseOccupyRecordList
                    = controlTraceInfoList.stream()
                    .map(ControlTraceInfo::getExecuteRecordList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .filter(p -> !p.getDeleteStatus())
                    .filter(p -> Objects.equals(p.getReportTypeId(), controlExecuteParam.getReportTypeId()))
                    .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE)
                    .filter(p -> p.getUnReleaseAmt().compareTo(BigDecimal.ZERO) > 0)
                    .filter(p -> releasedRecordIds.add(p.getId()))
                    .distinct()
                    .collect(Collectors.toList());

            // 释放上游金额（上游因本次操作，可用的金额要增加）
            releaseUpperOccupy(dataQueryIndexInfo, notCompleteReleaseOccupyRecordList, controlStrategy, copy);

            // Only the system dimensions named by the parameter's matched template dims are passed
            // on as matched dimensions.
            Set<Long> dimensionIds
                    = controlExecuteParam.getDetailMatchInfo().keySet().stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
            List<Dimension> dimensionList = system.getDimList().stream()
                    .filter(d -> dimensionIds.contains(d.getId()))
                    .collect(Collectors.toList());

            // realAmount is the execute actual amount and holdAmount is the concurrent write
            // amount. The service receives the same cache copy and index that the upstream release
            // just adjusted.
            FpmOperateResult<ControlParamResultDTO> operateResult = controlService.checkByStrategy(ControlParamDTO.builder()
                    .controlStrategy(controlStrategy)
                    .billBizInfo(billBizInfo)
                    .realAmount(controlExecuteParam.getExecuteActAmount())
                    .holdAmount(controlExecuteParam.getConcurrentWriteAmt())
                    .currPeriodMember(currPeriodMember)
                    .reportData(reportData)
                    .relReportDataList(relateReportDataList)
                    .fundPlanSystem(system)
                    .accurateMatch(controlExecuteParam.isAccurateMatch())
                    .matchedDimensions(dimensionList)
                    .template(controlStrategyDelegate.getReportById(reportData.getReportId()).getTemplate())
                    .controlAmountCache(copy)
                    .relateReportDataQueryIndexInfo(dataQueryIndexInfo)
                    .detailControlInfo(controlContext.getControlStrategyDetailControlInfo().getDetailControlInfo(controlExecuteParam))
                    .controlStrategyDelegate(controlStrategyDelegate)
                    .build());
            handleCheckResult(operateResult, controlExecuteParam);
        }
    }

    /**
     * Adds back amounts still held by upstream pre-occupy writes so they count as available for
     * the current check. It does nothing without a strategy or records.
     */
    private void releaseUpperOccupy(QueryIndexInfo<Long, ReportData> dataQueryIndexInfo
            , List<PlanExecuteRecord> notCompleteReleaseOccupyRecordList, ControlStrategy controlStrategy, ControlAmountCache copy) {
        // 空不需要处理
        if (Objects.isNull(controlStrategy)) {
            return;
        }

        if (EmptyUtil.isEmpty(notCompleteReleaseOccupyRecordList)) {
            return;
        }

        BiConsumer<ReportData, BigDecimal> upperSubjectOccupyAmtConsumer
                = ControlHelper.getUpperSubjectOccupyAmtConsumer(copy, controlStrategy, dataQueryIndexInfo, controlStrategyDelegate);

        // For each record, the remainder is negated and applied to every matched report data
        // entry. For example, a remainder of 30 becomes -30.
        for (PlanExecuteRecord notCompleteReleaseOccupyRecord : notCompleteReleaseOccupyRecordList) {

            // 关联的报表数据
            List<ReportData> matchedReportDataList = notCompleteReleaseOccupyRecord.getMatchedReportDataList();
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                continue;
            }

            // The amount is negative because it reduces the locked amount rather than adding to
            // it.
            BigDecimal waitReleaseAmt = notCompleteReleaseOccupyRecord.getUnReleaseAmt().negate();

            for (ReportData matchedReportData : matchedReportDataList) {
                Long reportId = matchedReportData.getReportId();
                Report report = controlStrategyDelegate.getReportById(reportId);
                ReportTemplate template = report.getTemplate();

                Long reportDataId = matchedReportData.getId();
                // 无论是明细模板还是非明细模板，都需要实时更新锁定金额。
                copy.updateLockAmount(reportDataId, matchedReportData.getReportActAmount(waitReleaseAmt));

                // Detail templates stop after the lock amount update. Only non-detail templates
                // pass the amount to the upper-subject consumer.
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    continue;
                }
                upperSubjectOccupyAmtConsumer.accept(matchedReportData, waitReleaseAmt);
            }
        }
    }


    /**
     * Three outcomes are handled: a failed service call or a failed check adds an error for the
     * bill, and a passed check with a warning queues a message. A plain pass does nothing.
     */
    private void handleCheckResult(FpmOperateResult<ControlParamResultDTO> operateResult, ControlExecuteParam controlExecuteParam) {
        BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
        //非正常执行结果
        if (!operateResult.isSuccess()) {
            // A failed service call has no data, so its messages are joined with ";" and recorded
            // against the bill id.
            String errorMessage = String.join(";", operateResult.getMessageList());
            logger.error(errorMessage);
            controlResult.addErrMsg(controlExecuteParam.getBillBizInfo().getBillId(), errorMessage);
            return;
        }

        ControlParamResultDTO controlParamResultDTO = operateResult.getData();
        // The service ran but the strategy rejected the amount. The rejection reasons become the
        // bill's error, which stops the rest of the pass.
        if (!controlParamResultDTO.isSuccess()) {
            logger.info("\u4e1a\u52a1\u5355\u636e\u7c7b\u578b\uff1a{}\uff0c\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\uff1a{} \u6267\u884c\u63a7\u5236\u68c0\u67e5\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\uff1a{}", billBizInfo.getEntityType(), billBizInfo.getBillNo()
                    , controlParamResultDTO.getErrorMessageList());
            controlResult.addErrMsg(billBizInfo.getBillId(), String.join(";", controlParamResultDTO.getErrorMessageList()));
            return;
        }

        // 是否预警
        if (!controlParamResultDTO.isWarn()) {
            // A clean pass needs no message.
            return;
        }

        logger.info("\u4e1a\u52a1\u5355\u636e\u7c7b\u578b\uff1a{}\uff0c\u4e1a\u52a1\u5355\u636e\u7f16\u53f7\uff1a{} \u4f59\u989d\u9884\u8b66", billBizInfo.getEntityType(), billBizInfo.getBillNo()
                , controlParamResultDTO.getWarnMessageList());

        //预占的报表id
        ReportData reportData = controlExecuteParam.getReportData();
        // Recipients are taken from the report that the pre-occupied data belongs to.
        Set<Long> userIds = getUserIds(reportData.getReportId());
        logger.info("\u53d1\u9001\u6d88\u606f\u4eba\u5458\uff1a{}", userIds);

        // The message is built now but only sent by validate after the final pass. Title and tag
        // come from resource strings, and the content is the warning messages joined with ";".
        warnMessageList.add(MessageParam.builder()
                .userIds(userIds)
                .title(ResManager.loadKDString("\u8d44\u91d1\u8ba1\u5212\u53ef\u7528\u4f59\u989d\u4e0d\u8db3\u63d0\u9192\uff0c\u8bf7\u5c3d\u5feb\u67e5\u770b\u548c\u5904\u7406\u3002",
                        "PreOccupyControlExecuteStrategy_0", "tmc-fpm-business"))
                .tag(ResManager.loadKDString("\u8d44\u91d1\u8ba1\u5212\u63a7\u5236\u7b56\u7565\u6821\u9a8c\u7ed3\u679c", "PreOccupyControlExecuteStrategy_1", "tmc-fpm-business"))
                .tplScene("fpm_control_available_warn")
                .entityName("fpm_report")
                .warpMessage(messageInfo -> messageInfo.setContent(String.join(";", controlParamResultDTO.getWarnMessageList())))
                .build());

    }

    /**
     * Returns the report's auditor and informant ids. A missing report gives an empty set, and
     * when both ids are the same the set holds one entry.
     */
    private Set<Long> getUserIds(Long reportId) {
        Report report = controlStrategyDelegate.getReportById(reportId);
        if (Objects.isNull(report)) {
            return Collections.emptySet();
        }

        Set<Long> userIds = new HashSet<>(2);
        userIds.add(report.getAuditErId());
        userIds.add(report.getInformantErId());
        return userIds;
    }

}

/*
 * Prepares actual-release parameters before control runs by matching each incoming parameter to
 * the write records already saved for its own bill. getControlTraceDetailInfoMap sorts the trace
 * records under each trace key into those of the parameter's own bill (current) and those of other
 * traces (upper). beforeDoControl then, when a detail reports current records, matches the
 * parameter to the current records that share its group key. The first record is filled into the
 * parameter itself and each further record into a copy, which is appended to the context's shared
 * parameter list. Every filled amount becomes a negative release capped by the record's unreleased
 * amount, and parameters left without an original record or amount are removed from that same list
 * in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 实占释放的控制执行策略
 */
public class ActualReleaseControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public ActualReleaseControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    /**
     * 过滤掉不需要执行的数据，将需要冲销的记录修改待冲销的金额
     */
    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Map<String, ControlTraceDetailInfo> controlTraceDetailInfoMap = getControlTraceDetailInfoMap();
        // Copies are gathered here and added only after the loop, because adding to
        // controlExecuteParamList while the for-each iterates it would throw
        // ConcurrentModificationException.
        List<ControlExecuteParam> newParam = new ArrayList<>(4);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String traceKey = controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam);
            // A missing key means no trace list was found for it, so the parameter gets no match
            // here and is dropped by the cleanup below unless it already carries an original
            // record and an amount.
            if (!controlTraceDetailInfoMap.containsKey(traceKey)) {
                continue;
            }
            ControlTraceDetailInfo controlTraceDetailInfo = controlTraceDetailInfoMap.get(traceKey);
            if (controlTraceDetailInfo.hasCurrent()) {
                // 当前单据有执行记录时，按执行记录修改本次释放的金额
                fillAndGenerateReleaseInfoForCurrentIfNeed(newParam, controlExecuteParam, controlTraceDetailInfo);
            }
        }

        controlExecuteParamList.addAll(newParam);

        // Iterator.remove is used because removing through the list during iteration would fail;
        // this pass also checks the copies just appended.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam next = iterator.next();
            PlanExecuteRecord originalPlanExecuteRecord = next.getOriginalPlanExecuteRecord();
            // 删除掉未匹配到原执行记录或金额为空的记录
            if (Objects.isNull(originalPlanExecuteRecord) || EmptyUtil.isEmpty(next.getActAmount())) {
                iterator.remove();
            }
        }
    }

    /**
     * Records are grouped by a key built from each record's own bill info and match rule id, and
     * only the group equal to the parameter's key is used; an empty group leaves the parameter
     * untouched. With three records in the group, the parameter takes record 0 and two copies take
     * records 1 and 2, each capped separately against the same starting amount.
     */
    private void fillAndGenerateReleaseInfoForCurrentIfNeed(List<ControlExecuteParam> newParam,
                                                            ControlExecuteParam controlExecuteParam,
                                                            ControlTraceDetailInfo controlTraceDetailInfo) {
        List<PlanRecordInfo> currentPlanRecordInfo = controlTraceDetailInfo.getCurrentPlanRecordInfo();

        String groupKey = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());

        Map<String, List<PlanRecordInfo>> currentPlanRecordInfoMap = currentPlanRecordInfo.stream()
            .collect(Collectors.groupingBy(planRecordInfo -> {
                PlanExecuteRecord planExecuteRecord = planRecordInfo.getPlanExecuteRecord();
                BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
                // 根据 billBizInfo 和 matchRule 分组
                Long matchRuleId = planExecuteRecord.getMatchRuleId();
                return controlStrategyDelegate.getGroupKey(billBizInfo, matchRuleId);
            }));

        List<PlanRecordInfo> currentRealPlanRecordInfo = currentPlanRecordInfoMap.getOrDefault(groupKey, Collections.emptyList());

        if (EmptyUtil.isEmpty(currentRealPlanRecordInfo)) {
            return;
        }
        // Read before the first fill, because fillMatchInfo replaces the parameter's amount with a
        // negative value and copy() below is taken after that.
        BigDecimal originalActAmount = controlExecuteParam.getExecuteActAmount();
        // 填充第一个
        fillMatchInfo(controlExecuteParam, currentRealPlanRecordInfo.get(0).getPlanExecuteRecord());

        // 新增复制参数，并补充新增参数
        for (int i = 1; i < currentRealPlanRecordInfo.size(); i++) {

            ControlExecuteParam copy = controlExecuteParam.copy();
            // 复制的不能修改成新金额
            copy.setActAmount(originalActAmount, true);
            fillMatchInfo(copy, currentRealPlanRecordInfo.get(i).getPlanExecuteRecord());
            newParam.add(copy);
        }
    }

    /**
     * Builds one detail per distinct trace key of the parameters; the first parameter with a key
     * decides which bill counts as current, and later parameters with the same key reuse that
     * detail. Keys with no traces get no entry at all.
     */
    private Map<String, ControlTraceDetailInfo> getControlTraceDetailInfoMap() {
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();

        Map<String, ControlTraceDetailInfo> controlTraceDetailInfoMap = new HashMap<>(controlTraceInfoMap.size());

        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String key = controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam);
            if (controlTraceDetailInfoMap.containsKey(key)) {
                continue;
            }
            // Copied into a new list so the remove below does not change the list held in the
            // context's map.
            List<ControlTraceInfo> controlTraceInfoList = new ArrayList<>(controlTraceInfoMap.getOrDefault(key, Collections.emptyList()));

            if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            Optional<ControlTraceInfo> first = controlTraceInfoList.stream()
                    .filter(info -> Objects.equals(info.getBillId(), billBizInfo.getBillId()))
                    .filter(info -> Objects.equals(info.getEntityType(), billBizInfo.getEntityType())).findFirst();

            // The detail is stored even when no trace belongs to the bill; it then holds only
            // upper records.
            ControlTraceDetailInfo controlTraceDetailInfo = new ControlTraceDetailInfo();
            controlTraceDetailInfoMap.put(key, controlTraceDetailInfo);
            List<PlanExecuteRecord> executeRecordList = first.isPresent() ? first.get().getExecuteRecordList() : Collections.emptyList();
            if (EmptyUtil.isNoEmpty(executeRecordList)) {
                // Only records not flagged deleted and of WRITE type count as current records; the
                // same filter applies to upper records.
                List<PlanRecordInfo> planRecordInfoList = executeRecordList.stream()
                        .filter(p -> !p.getDeleteStatus())
                        .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.WRITE)
                        .map(PlanRecordInfo::new)
                        .collect(Collectors.toList());
                controlTraceDetailInfo.setCurrentPlanRecordInfo(planRecordInfoList);
            }
            // When no trace matched, remove(null) finds nothing to remove, so every trace in the
            // list becomes an upper record.
            controlTraceInfoList.remove(first.orElse(null));
            for (int i = 0; i < controlTraceInfoList.size(); i++) {
                ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(i);
                List<PlanRecordInfo> upperPlanRecordInfoList = controlTraceInfo.getExecuteRecordList()
                        .stream()
                        .filter(p -> !p.getDeleteStatus())
                        .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.WRITE)
                        .map(PlanRecordInfo::new)
                        .collect(Collectors.toList());
                controlTraceDetailInfo.addUpperPlanRecordInfo(upperPlanRecordInfoList);
            }
        }

        return controlTraceDetailInfoMap;
    }

    /**
     * The amount is read before the delegate fills match info, then capped by what the record has
     * not released yet and stored negated. Example: 100 to release against 60 unreleased gives
     * -60; 40 against 60 gives -40.
     */
    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord) {
        BigDecimal waitReleaseAmt = controlExecuteParam.getExecuteActAmount();
        controlStrategyDelegate.fillMatchInfo(controlExecuteParam, planExecuteRecord);
        BigDecimal unReleaseAmt = planExecuteRecord.getUnReleaseAmt();
        waitReleaseAmt = waitReleaseAmt.compareTo(unReleaseAmt) > 0 ? unReleaseAmt : waitReleaseAmt;
        controlExecuteParam.setActAmount(waitReleaseAmt.negate(), true);
    }


}

/*
 * Release strategy whose beforeDoControl binds each param to a live PRE_OCCUPY_WRITE record with a
 * positive unreleased amount on the param's trace. It fills the param's match info from that
 * record and sets the act amount to the negated, capped release. Params left without an original
 * record or with an empty act amount are then removed in place from the shared context list.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Pre-occupy release: each param is bound to a pre-occupy record of its trace that still has an
 * unreleased amount; the release is capped at that amount and negated.
 */
public class PreOccupyReleaseControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public PreOccupyReleaseControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    public void beforeDoControl() {
        super.beforeDoControl();
        // This is the context's own list, so the removals below change what later steps see.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            List<ControlTraceInfo> traceInfoList = controlContext.getControlTraceInfoMap()
                    .getOrDefault(controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam), Collections.emptyList());
            String groupKey = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
            // Records of the bill's own match rule come first, then any pre-occupation on the trace.
            Optional<PlanExecuteRecord> preOccupyRecord = findPreOccupyRecord(traceInfoList, groupKey);
            if (!preOccupyRecord.isPresent()) {
                // A null group key turns off the group filter in findPreOccupyRecord.
                preOccupyRecord = findPreOccupyRecord(traceInfoList, null);
            }
            // When no record is found nothing is filled, so unless the param already had an
            // original record it is removed below.
            preOccupyRecord.ifPresent(record -> fillMatchInfo(controlExecuteParam, record));
        }
        // drop the params without an original record or amount
        controlExecuteParamList.removeIf(param -> Objects.isNull(param.getOriginalPlanExecuteRecord())
                || EmptyUtil.isEmpty(param.getActAmount()));
    }

    /**
     * Flattens the records of all trace infos in order and returns the first one that is not
     * deleted, is a pre-occupy write, and still has an unreleased amount.
     */
    private Optional<PlanExecuteRecord> findPreOccupyRecord(List<ControlTraceInfo> traceInfoList, String groupKey) {
        return traceInfoList.stream()
                .map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .filter(p -> !Boolean.TRUE.equals(p.getDeleteStatus()))
                .filter(p -> p.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_WRITE)
                .filter(p -> Objects.nonNull(p.getUnReleaseAmt()) && p.getUnReleaseAmt().signum() > 0)
                .filter(p -> groupKey == null || Objects.equals(groupKey, controlStrategyDelegate.getGroupKey(p.getBillBizInfo(), p.getMatchRuleId())))
                .findFirst();
    }

    private void fillMatchInfo(ControlExecuteParam controlExecuteParam, PlanExecuteRecord planExecuteRecord) {
        // The release is capped at the record's unreleased amount and stored negated.
        BigDecimal waitReleaseAmt = controlExecuteParam.getExecuteActAmount();
        controlStrategyDelegate.fillMatchInfo(controlExecuteParam, planExecuteRecord);
        BigDecimal unReleaseAmt = planExecuteRecord.getUnReleaseAmt();
        // For example, a request of 500 against 300 unreleased becomes 300 and is stored as -300,
        // while a request of 200 is stored as -200.
        waitReleaseAmt = waitReleaseAmt.compareTo(unReleaseAmt) > 0 ? unReleaseAmt : waitReleaseAmt;
        controlExecuteParam.setActAmount(waitReleaseAmt.negate(), true);
    }
}

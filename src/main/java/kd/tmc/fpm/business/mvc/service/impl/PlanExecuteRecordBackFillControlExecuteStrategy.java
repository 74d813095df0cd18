/*
 * Decorator whose beforeDoControl first runs the wrapped step. For each param in the context list,
 * it then searches the trace infos under the param's trace map key. It looks for live records of
 * the same bill id and entity type whose op type is the write counterpart of the current cancel
 * operation and whose group key equals the param's. After that the list is trimmed in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Execute record back fill: for cancel operations, the bill's own live write (or pre-occupy) records
 * of the same match rule become the original and related records of each param; params without
 * such a record are dropped.
 */
public class PlanExecuteRecordBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public PlanExecuteRecordBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public void beforeDoControl() {
        super.beforeDoControl();
        // A PRE_OCCUPY_DELETE operation looks for PRE_OCCUPY_WRITE records, and every other
        // operation type looks for WRITE records.
        PlanExecuteOpType writeOpType = controlContext.getPlanExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE
                ? PlanExecuteOpType.PRE_OCCUPY_WRITE : PlanExecuteOpType.WRITE;
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // The param's key comes from its match rule, while each record's key comes from its
            // own match rule id, so records of another rule on the same trace are ignored.
            String groupKey = controlStrategyDelegate.getGroupKey(billBizInfo, controlExecuteParam.getMatchRule());
            // A param whose key has no trace gets an empty list and finds no record.
            List<ControlTraceInfo> traceInfoList = controlContext.getControlTraceInfoMap()
                    .getOrDefault(controlStrategyDelegate.getControlTraceMapKey(controlExecuteParam), Collections.emptyList());
            List<PlanExecuteRecord> writeRecordList = traceInfoList.stream()
                    .filter(info -> Objects.equals(info.getBillId(), billBizInfo.getBillId()))
                    .filter(info -> Objects.equals(info.getEntityType(), billBizInfo.getEntityType()))
                    .map(ControlTraceInfo::getExecuteRecordList)
                    .filter(Objects::nonNull)
                    .flatMap(List::stream)
                    .filter(p -> !Boolean.TRUE.equals(p.getDeleteStatus()))
                    .filter(p -> p.getExecuteOpType() == writeOpType)
                    .filter(p -> Objects.equals(groupKey, controlStrategyDelegate.getGroupKey(p.getBillBizInfo(), p.getMatchRuleId())))
                    .collect(Collectors.toList());
            // Nothing is set here, so unless an original record was set earlier, the param is
            // removed below.
            if (writeRecordList.isEmpty()) {
                continue;
            }
            // The first match, in trace order and then record order, becomes the original; all
            // matches become related.
            controlExecuteParam.setOriginalPlanExecuteRecord(writeRecordList.get(0));
            controlExecuteParam.setRelatePlanExecuteRecordList(writeRecordList);
        }
        // drop the params without an original record
        controlExecuteParamList.removeIf(param -> Objects.isNull(param.getOriginalPlanExecuteRecord()));
    }
}

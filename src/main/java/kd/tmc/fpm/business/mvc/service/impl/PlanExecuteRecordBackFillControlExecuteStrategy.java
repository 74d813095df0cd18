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
 * 执行记录回填：撤销类操作按单据及匹配规则找出单据自身有效的写入（或预占）记录，
 * 回填为执行参数的原执行记录及关联执行记录；找不到记录的执行参数不再处理
 */
public class PlanExecuteRecordBackFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public PlanExecuteRecordBackFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public void beforeDoControl() {
        super.beforeDoControl();
        PlanExecuteOpType writeOpType = controlContext.getPlanExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE
                ? PlanExecuteOpType.PRE_OCCUPY_WRITE : PlanExecuteOpType.WRITE;
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            String groupKey = controlStrategyDelegate.getGroupKey(billBizInfo, controlExecuteParam.getMatchRule());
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
            if (writeRecordList.isEmpty()) {
                continue;
            }
            controlExecuteParam.setOriginalPlanExecuteRecord(writeRecordList.get(0));
            controlExecuteParam.setRelatePlanExecuteRecordList(writeRecordList);
        }
        // 删除未找到原执行记录的执行参数
        controlExecuteParamList.removeIf(param -> Objects.isNull(param.getOriginalPlanExecuteRecord()));
    }
}

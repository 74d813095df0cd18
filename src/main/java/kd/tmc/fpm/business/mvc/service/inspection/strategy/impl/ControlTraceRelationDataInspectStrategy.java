/*
 * Flags duplicate positive execute records. For positive operations only, each bill's records of
 * that operation are grouped by entry id and match rule. Within a group of two or more, every
 * record but the earliest created is added to the result as a repeat occupy/write error.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 业务链路的数据关联检查：同一单据分录在同一匹配规则下只能有一条正向（预占/实占写入）执行记录，
 * 较晚写入的重复记录标记为重复预占/实占
 */
public class ControlTraceRelationDataInspectStrategy extends AbstractDataInspectStrategy {

    public ControlTraceRelationDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        PlanExecuteOpType planExecuteOpType = inspectParam.getInspectControlConfigItem().getPlanExecuteOpType();
        // Negative operations, such as releases, are not checked here, and the base result is
        // returned unchanged.
        if (!planExecuteOpType.isPositiveOp()) {
            return inspectControlResult;
        }
        for (BillBizInfo billBizInfo : inspectParam.getBillBizInfoList()) {
            List<PlanExecuteRecord> recordList = inspectContext.getBusinessBillExecuteRecordInfo().getPlanExecuteRecordByOp(billBizInfo, planExecuteOpType);
            Map<String, List<PlanExecuteRecord>> entryRecordMap = recordList.stream()
                    .collect(Collectors.groupingBy(record -> Objects.toString(record.getBillBizInfo().getEntryId()) + "#" + record.getMatchRuleId()));
            for (List<PlanExecuteRecord> entryRecordList : entryRecordMap.values()) {
                // A single record per entry and rule is the expected case and needs no flag.
                if (entryRecordList.size() < 2) {
                    continue;
                }
                // Sorting by creation time, ascending, makes the first record the one that is
                // kept.
                entryRecordList.sort(Comparator.comparing(PlanExecuteRecord::getCreateTime));
                // Example: records created at t1, t2, t3 in one group leave t1 and flag t2 and t3.
                entryRecordList.stream().skip(1)
                        .map(record -> PlanRecordInfo.getInstance(record, InspectErrorType.REPEAT_OCCUPY_WRITE))
                        .forEach(inspectControlResult::addPlanRecordInfo);
            }
        }
        return inspectControlResult;
    }
}

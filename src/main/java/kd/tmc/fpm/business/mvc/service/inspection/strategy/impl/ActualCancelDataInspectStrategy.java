/*
 * Flags bills whose actual-occupation records are still not fully released after a cancel. The
 * handler starts from the result returned by the parent handler. For each bill not yet marked as
 * an error, it reads that bill's WRITE and UPDATE execute records from the context's
 * BusinessBillExecuteRecordInfo. UPDATE records are grouped by the WRITE record they point back
 * to, and that grouping decides which release test each WRITE record gets.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 实占取消巡检		数据关联检查 巡检策略的实现
 *
 */
public class ActualCancelDataInspectStrategy extends AbstractDataInspectStrategy {


    public ActualCancelDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        // The parent result already carries bills marked by earlier checks, and this loop adds to
        // the same object.
        InspectControlResult inspectControlResult = super.handler(inspectParam);

        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占取消巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Bills already marked as errors are not examined again.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // 查询取消前的实占执行记录
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            // 存为实占数据的不为空
            if(EmptyUtil.isEmpty(actualPlanExecuteRecordList)){
                // A bill with no WRITE records never occupied an actual amount, so it has nothing
                // left to release.
                continue;
            }
            // 当前单据取消实占是否超释
            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.UPDATE);
            // Keyed by original record id, so a WRITE record's id finds the UPDATE records made
            // against it; Collectors.groupingBy throws NullPointerException if any UPDATE record
            // has a null original id.
            Map<Long, List<PlanExecuteRecord>> originalListMap = planExecuteRecordByOp.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
            // A WRITE record with no UPDATE pointing at it is tested with isNotAllRelease, and an
            // updated one with isNotAllReleaseForActual; e.g. WRITE id 10 plus an UPDATE whose
            // original id is 10 takes the second test.
            Optional<PlanExecuteRecord> any = actualPlanExecuteRecordList.stream().filter(p -> EmptyUtil.isEmpty(originalListMap.get(p.getId()))? p.isNotAllRelease(): p.isNotAllReleaseForActual()).findAny();
            if (!any.isPresent()) {
                continue;
            }
            // At least one WRITE record is still not fully released, so the bill is reported.
            inspectControlResult.addBillBizInfo(billBizInfo);
        }
        return inspectControlResult;
    }
}

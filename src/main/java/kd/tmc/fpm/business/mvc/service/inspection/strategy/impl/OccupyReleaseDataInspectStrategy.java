/*
 * Release-occupation check, applied only to bills that have pre-occupy records. Such a bill is
 * reported when it has no release record and at least one of its pre-occupy records is not fully
 * released. A bill with any release record passes, whatever its pre-occupy amounts.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 释放预占巡检：满足释放预占条件且存在预占的单据，必须存在释放记录，否则其预占应已全部释放
 */
public class OccupyReleaseDataInspectStrategy extends AbstractDataInspectStrategy {

    public OccupyReleaseDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("释放预占巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Skips bills already recorded as errors by the starting result.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            List<PlanExecuteRecord> occupyRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.PRE_OCCUPY_WRITE);
            // A bill that never pre-occupied has nothing to release, so it is not checked.
            if (EmptyUtil.isEmpty(occupyRecordList)) {
                continue;
            }
            List<PlanExecuteRecord> releaseRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
            // Example: pre-occupy records A (fully released) and B (partly released) with no
            // release record flag the bill. The same bill with one release record passes. With no
            // release record and every pre-occupy record fully released, it also passes.
            if (EmptyUtil.isEmpty(releaseRecordList) && occupyRecordList.stream().anyMatch(PlanExecuteRecord::isNotAllRelease)) {
                inspectControlResult.addBillBizInfo(billBizInfo);
            }
        }
        return inspectControlResult;
    }
}

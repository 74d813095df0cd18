/*
 * Cancel-occupation check: a bill is reported when any of its pre-occupy write records is not
 * fully released. Bills already in error, and bills with no pre-occupy record, pass.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 取消预占巡检：满足取消预占条件的单据，其预占写入记录应已全部释放
 */
public class OccupyCancelDataInspectStrategy extends AbstractDataInspectStrategy {

    public OccupyCancelDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("取消预占巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Skips bills already recorded as errors by the starting result.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // The list is streamed without a null check, so the record info is expected to return
            // a list, possibly empty.
            List<PlanExecuteRecord> occupyRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.PRE_OCCUPY_WRITE);
            // Example: two pre-occupy records, one fully released and one partly released, flag
            // the bill. With no pre-occupy record, anyMatch is false and the bill passes.
            if (occupyRecordList.stream().anyMatch(PlanExecuteRecord::isNotAllRelease)) {
                inspectControlResult.addBillBizInfo(billBizInfo);
            }
        }
        return inspectControlResult;
    }
}

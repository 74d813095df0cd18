/*
 * Shared logic for checks where a bill must have an execute record of one given operation type.
 * Each bill that the base result does not already mark as an error, and that has no record of that
 * type, is added to the result. Subclasses fix the operation type through the constructor.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 写入类巡检：满足巡检条件的业务单据必须存在对应操作的执行记录，不存在即为异常单据
 */
abstract class MissingRecordDataInspectStrategy extends AbstractDataInspectStrategy {

    /**
     * Operation type whose records must exist for each inspected bill.
     */
    private final PlanExecuteOpType recordOpType;

    MissingRecordDataInspectStrategy(InspectContext inspectContext, PlanExecuteOpType recordOpType) {
        super(inspectContext);
        this.recordOpType = recordOpType;
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);
        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("{}巡检待处理业务单据记录条数：{}", recordOpType, billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Bills already marked as errors in the starting result are skipped, so they are not
            // added a second time.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // A null or empty record list both count as missing.
            if (EmptyUtil.isEmpty(businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, recordOpType))) {
                inspectControlResult.addBillBizInfo(billBizInfo);
            }
        }
        return inspectControlResult;
    }
}

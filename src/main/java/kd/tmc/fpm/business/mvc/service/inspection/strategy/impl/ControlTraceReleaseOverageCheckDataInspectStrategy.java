/*
 * Reports individual execute records, for a bill and for each of its upper bills, whose released
 * amount exceeds what they hold. The InspectContext constructor wraps a new
 * ControlTraceRelationDataInspectStrategy and passes it to the parent. The handler takes the
 * result from the parent handler and returns it untouched for non-positive operation types.
 * Otherwise it feeds the records of every bill, and of every upper bill, into one
 * OverageReleaseCheck. That checker adds a PlanRecordInfo to the shared result for each overage it
 * finds.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.domain.model.inspection.PlanRecordInfo;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 巡检执行记录（含上游单据）是否超额释放的检查
 */
public class ControlTraceReleaseOverageCheckDataInspectStrategy extends AbstractDataInspectStrategy{


    /**
     * Hands the given strategy to the parent constructor; the InspectContext constructor below
     * uses this path with a relation strategy.
     */
    public ControlTraceReleaseOverageCheckDataInspectStrategy(AbstractDataInspectStrategy abstractDataInspectStrategy) {
        super(abstractDataInspectStrategy);

    }

    public ControlTraceReleaseOverageCheckDataInspectStrategy(InspectContext inspectContext) {
        super(new ControlTraceRelationDataInspectStrategy(inspectContext));
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        InspectControlResult inspectControlResult = super.handler(inspectParam);

        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        // The operation type here comes from the parameter's config item, while
        // OverageReleaseCheck reads its own from the result; the records fetched below use this
        // one.
        PlanExecuteOpType planExecuteOpType = inspectParam.getInspectControlConfigItem().getPlanExecuteOpType();

        // 只检查正向的数据落库控制
        if(!planExecuteOpType.isPositiveOp()){
            return inspectControlResult;
        }

        // One checker serves all bills, so every finding lands in the same result object.
        OverageReleaseCheck overageReleaseCheck = new OverageReleaseCheck(inspectContext, inspectControlResult);


        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        // Unlike the other strategies, bills already marked as errors are still checked here.
        for (BillBizInfo billBizInfo : billBizInfoList) {
            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, planExecuteOpType);
            overageReleaseCheck.check(planExecuteRecordByOp);

            // Upper bills are looked up by the current bill's id. Their records with the same
            // operation type go through the same check, so an overage on a source bill is reported
            // while its downstream bill is inspected.
            List<ControlBOTPInfo> upperBillBIzInfoList = businessBillExecuteRecordInfo.getUpperBillBIzInfoList(billBizInfo.getBillId());
            if(EmptyUtil.isEmpty(upperBillBIzInfoList)){
                continue;
            }
            for (ControlBOTPInfo controlBOTPInfo : upperBillBIzInfoList) {
                List<PlanExecuteRecord> upperPlanExecuteRecords = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(controlBOTPInfo, planExecuteOpType);
                overageReleaseCheck.check(upperPlanExecuteRecords);
            }
        }

        return inspectControlResult;
    }

    /**
     * 检查释放的数据
     */
    static class OverageReleaseCheck{
        protected InspectContext inspectContext;
        protected PlanExecuteOpType planExecuteOpType;
        protected InspectControlResult inspectControlResult;
        protected ControlStrategyDelegate controlStrategyDelegate;

        public OverageReleaseCheck(InspectContext inspectContext, InspectControlResult inspectControlResult) {
            this.inspectContext = inspectContext;
            this.inspectControlResult = inspectControlResult;
            this.planExecuteOpType = inspectControlResult.getPlanExecuteOpType();
            // The delegate is built with null and is used in this class only for largeThan.
            this.controlStrategyDelegate = new ControlStrategyDelegate(null);
        }

        public void check(List<PlanExecuteRecord> planExecuteRecordByOp) {
            // Empty or null lists add nothing; this also guarantees get(0) below is safe.
            if(EmptyUtil.isEmpty(planExecuteRecordByOp)){
                return;
            }


            // 查询实占更新记录
            List<PlanExecuteRecord> actualUpdateRecordList = planExecuteOpType.isWrite() ? inspectContext.getBusinessBillExecuteRecordInfo().getPlanExecuteRecordByOp(planExecuteRecordByOp.get(0).getBillBizInfo(), PlanExecuteOpType.UPDATE) : Collections.emptyList();
            // UPDATE records are fetched only for WRITE operations, using the first record's bill,
            // since each list passed in belongs to one bill; grouping by original id then maps
            // WRITE records to their updates.
            Map<Long, List<PlanExecuteRecord>> originalRecordListMap = actualUpdateRecordList.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
            // A record with no UPDATE is an overage when largeThan says its releasedAmt exceeds
            // its actAmount, e.g. actAmount 100 with releasedAmt 120. An updated record is an
            // overage when any of its updates satisfies isOnePlusAndOneMinus on aclRemainAmt and
            // actAmount.
            planExecuteRecordByOp.stream()
                    .filter(p -> EmptyUtil.isEmpty(originalRecordListMap.get(p.getId()))? controlStrategyDelegate.largeThan(p.getReleasedAmt(), p.getActAmount()): originalRecordListMap.get(p.getId()).stream().anyMatch(pp -> NumberUtils.isOnePlusAndOneMinus(pp.getAclRemainAmt(), pp.getActAmount())))
                    .map(p -> PlanRecordInfo.getInstance(p, getInspectErrorType()))
                    .forEach(inspectControlResult::addPlanRecordInfo);
        }


        private InspectErrorType getInspectErrorType() {
            // The operation type is fixed when the checker is built, so every record it reports
            // gets the same error type: occupy operations give OVERAGE_OCCUPY_RELEASE, all others
            // OVERAGE_ACTUAL_RELEASE.
            if (planExecuteOpType.isOccupy()) {
                return InspectErrorType.OVERAGE_OCCUPY_RELEASE;
            }
            return InspectErrorType.OVERAGE_ACTUAL_RELEASE;
        }
    }
}

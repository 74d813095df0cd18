/*
 * Cancels a bill's actual execution. For each control param with an original execute record, it
 * restores the unreleased amount of that record or of its related records and saves a cancel
 * record for each. It then marks each cancelled record deleted and linked to its cancel record.
 * All changes are gathered into one ControlUpdateInfo, which gets the report data amount updates
 * before it is returned.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Actual cancel: deletes the bill's execute records, restores their unreleased amounts and writes
 * the cancel records.
 */
public class ActualCancelControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public ActualCancelControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        ControlUpdateInfo controlUpdateInfo = super.handleRecord();
        logger.info("删除异常数据。。。。。");
        // Runs while the update is still empty, before any record is added to it.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Worked out once from the context's op type and reused for every record.
        boolean isOccupy = controlStrategyDelegate.isOccupy(planExecuteOpType);
        // A record shared by several params is cancelled once.
        Set<Long> cancelledRecordIds = new HashSet<>(16);
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            // A param with no original record has nothing to cancel and adds nothing.
            if (Objects.isNull(originalPlanExecuteRecord)) {
                continue;
            }
            PlanExecuteRecord currentPlanExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            // When related records are present, they are cancelled instead of the original record.
            List<PlanExecuteRecord> waitCancelRecordList = EmptyUtil.isNoEmpty(controlExecuteParam.getRelatePlanExecuteRecordList())
                    ? controlExecuteParam.getRelatePlanExecuteRecordList() : Collections.singletonList(originalPlanExecuteRecord);
            for (PlanExecuteRecord waitCancelRecord : waitCancelRecordList) {
                // Set.add returns false for an id already seen: if params A and B both relate
                // record 7, record 7 is cancelled for A only.
                if (!cancelledRecordIds.add(waitCancelRecord.getId())) {
                    continue;
                }
                // only the unreleased amount is restored
                BigDecimal unReleaseAmt = Objects.isNull(waitCancelRecord.getUnReleaseAmt())
                        ? waitCancelRecord.getActAmount() : waitCancelRecord.getUnReleaseAmt();
                // Restores the amount chosen above: with actAmount 100, an unset unReleaseAmt
                // restores 100, and an unReleaseAmt of 30 restores 30.
                controlStrategyDelegate.updateWithHoldingAmt(waitCancelRecord, unReleaseAmt, true, isOccupy);
                PlanExecuteRecord cancelRecord = controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord,
                        waitCancelRecord, planExecuteOpType, unReleaseAmt);
                controlUpdateInfo.addSavePlanExecuteRecord(cancelRecord);
                // the original record is marked deleted and linked to its cancel record
                waitCancelRecord.setDeleteStatus(Boolean.TRUE);
                // Reads the id of the cancel record as getReleasePlanExecuteRecord built it, so
                // the link holds only if that record already has its id.
                waitCancelRecord.setRelateRecordId(cancelRecord.getId());
                controlUpdateInfo.addUpdatePlanExecuteRecord(waitCancelRecord);
            }
        }
        // fill the report data amount updates
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }
}

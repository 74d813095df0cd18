/*
 * Strategy that turns each control execution parameter that has an original execution record into
 * a new release record linked to that original. handleRecord first takes the parent class's result
 * and returns it unchanged if hasDetail finds any amount updates, saved records or updated
 * records. Otherwise, on a fresh ControlUpdateInfo, the delegate deletes error records, handles
 * holding records for each parameter's sorted trace list and creates the release record. The
 * release amount is then applied to the original record, and at the end the delegate completes the
 * update info.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * @description: 通用释放策略
 */
public class GenericReleaseControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public GenericReleaseControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        // hasDetail treats both a null result and one whose three lists are all empty as producing
        // nothing; only in those cases does this strategy build its own release records.
        ControlUpdateInfo info = super.handleRecord();
        //被装饰的策略已产生更新内容时直接返回
        if (hasDetail(info)) {
            return info;
        }
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        //将执行记录按行分组
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        //删除异常数据
        logger.info("删除异常数据。。。。。");
        // This deletion runs once, before the per-parameter loop, so it goes into the same update
        // info that collects the new release records.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            //没有原始记录
            if (Objects.isNull(originalPlanExecuteRecord)) {
                // A parameter without an original record gets no release record and no
                // holding-record handling.
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            //获取行数据
            String key = String.join("#", billBizInfo.getBillId().toString(), controlExecuteParam.getSystemId().toString());
            List<ControlTraceInfo> traceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlStrategyDelegate.sortedExecuteRecord(traceInfoList, key);
            // Holding records are handled before the release record is created, for each parameter
            // in list order.
            controlStrategyDelegate.processCurrentHoldingRecordIfNeed(controlUpdateInfo, controlTracePlanRecordSort, controlExecuteParam);
            //创建实际释放记录
            PlanExecuteRecord actualReleasePlanExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            // The release record keeps the original record's ID, which links each release to the
            // record it releases.
            actualReleasePlanExecuteRecord.setOriginalRecordId(originalPlanExecuteRecord.getId());
            //更新未释放金额
            originalPlanExecuteRecord.updateUnReleaseAmt(actualReleasePlanExecuteRecord.getActAmount());
            // Only actual-release operation types also update the original's actual remaining
            // amount and copy the new value onto the release record.
            if (controlContext.getPlanExecuteOpType().isActRelease()) {
                //更新实占剩余金额并回写到释放记录
                originalPlanExecuteRecord.updateAclRemainAmt(actualReleasePlanExecuteRecord.getActAmount());
                actualReleasePlanExecuteRecord.setAclRemainAmt(originalPlanExecuteRecord.getAclRemainAmt());
            }
            //添加待保存的执行记录
            controlUpdateInfo.addSavePlanExecuteRecord(actualReleasePlanExecuteRecord);
        }
        //补全执行流程记录
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        return controlUpdateInfo;
    }

    /**
     * Returns true as soon as any of the three lists on the update info is non-empty.
     */
    private boolean hasDetail(ControlUpdateInfo info) {
        if (Objects.isNull(info)) {
            return false;
        }

        if (EmptyUtil.isNoEmpty(info.getUpdateAmountInfoList())) {
            return true;
        }
        if (EmptyUtil.isNoEmpty(info.getSavePlanExecuteRecordList())) {
            return true;
        }
        if (EmptyUtil.isNoEmpty(info.getUpdatePlanExecuteRecordList())) {
            return true;
        }


        return false;
    }
}

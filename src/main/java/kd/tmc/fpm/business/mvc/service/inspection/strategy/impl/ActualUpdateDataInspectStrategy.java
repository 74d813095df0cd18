/*
 * Checks actual-occupation UPDATE records against the update-amount field configured for the bill
 * type. It picks the first ControlActTime entry for the entity type that has an update time, and
 * reads its update field name. If either is absent, it returns the parent result unchanged. For
 * each bill that has WRITE records, a missing UPDATE record marks the bill. Otherwise the newest
 * UPDATE record's remaining amount must equal the bill's field value.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.BusinessBillExecuteRecordInfo;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 实占分录日志 - 更新记录
 *
 */
public class ActualUpdateDataInspectStrategy extends AbstractDataInspectStrategy {


    public ActualUpdateDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        // The parent result is extended in place and returned even when the configuration is
        // missing.
        InspectControlResult inspectControlResult = super.handler(inspectParam);

        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占返还巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();
        ControlTime controlTime = inspectContext.getControlTime();
        // 实占更新的配置
        Optional<ControlActTime> first = controlTime.getControlActTimeList().stream()
                .filter(t -> Objects.equals(t.getBizBill(), inspectParam.getEntityType()))
                .filter(controlActTime -> EmptyUtil.isNoEmpty(controlActTime.getActUpdateTime())).findFirst();
        // Without an entry that has an update time, no bill in the batch is inspected.
        if (!first.isPresent()) {
            logger.warn("业务单据类型：{} 未配置执行时机实占分录实占更新配置", inspectParam.getEntityType());
            return inspectControlResult;
        }
        ControlActTime controlActTime = first.get();
        String updateAmtField = controlActTime.getAclUpdateAmtField();
        // The field name is needed to find the bill value that the remaining amount is checked
        // against.
        if (EmptyUtil.isEmpty(updateAmtField)) {
            logger.warn("业务单据类型：{} 未配置实占更新字段", inspectParam.getEntityType());
            return inspectControlResult;
        }

        for (BillBizInfo billBizInfo : billBizInfoList) {
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // 查询实占写入的记录
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            // Bills without WRITE records are treated as normal and logged, not reported.
            if(EmptyUtil.isEmpty(actualPlanExecuteRecordList)){
                logger.info("{}不存在实占记录，正常。", billBizInfo.getBillNo());
                continue;
            }

            // 该单据是否更新实占
            List<PlanExecuteRecord> actualUpdatePlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.UPDATE);
            // A bill that wrote an actual amount but has no UPDATE record is always reported,
            // before any field lookup.
            if (EmptyUtil.isEmpty(actualUpdatePlanExecuteRecordList)) {
                inspectControlResult.addBillBizInfo(billBizInfo);
                continue;
            }
            // 获取配置的业务字段值
            Optional<BizProps> bizPropsOptional = billBizInfo.getBizProps().stream().
                    filter(bizProps -> Objects.equals(bizProps.getBizProp(), updateAmtField)).findFirst();
            // When the bill carries no value for the configured field, it is skipped rather than
            // reported.
            if (!bizPropsOptional.isPresent()) {
                logger.warn("业务单据:{}业务单据类型类型：{}，执行始终中配置的返还字段：{}未匹配上", billBizInfo.getBillNo(),billBizInfo.getEntityType(), updateAmtField);
                continue;
            }
            // Sorts in place with the latest createTime first, so get(0) is the most recent
            // update; a null createTime would make the comparator throw.
            actualUpdatePlanExecuteRecordList.sort(Comparator.comparing(PlanExecuteRecord::getCreateTime).reversed());
            PlanExecuteRecord planExecuteRecord = actualUpdatePlanExecuteRecordList.get(0);
            // 最新实占剩余金额与单据更新字段不一致即为错误数据
            BigDecimal actAmount = planExecuteRecord.getAclRemainAmt();
            BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(bizPropsOptional.get().getValue());
            if (NumberUtils.equals(actAmount, bigDecimalValue)) {
                continue;
            }
            inspectControlResult.addBillBizInfo(billBizInfo);
        }
        return inspectControlResult;
    }
}

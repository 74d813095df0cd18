/*
 * Checks actual-occupation release records against the release-amount field configured for the
 * bill type. First it finds the first ControlActTime entry for the parameter's entity type that
 * has a release time, and reads its release field name. If either is missing, it returns the
 * parent result unchanged. For each bill with WRITE records, there are two cases. With no RELEASE
 * records, it applies the same not-fully-released test as the cancel check. With RELEASE records,
 * it compares the newest record's negated amount with the bill's field value, and a mismatch marks
 * the bill.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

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
 * 实占分录日志 - 返还记录
 *
 */
public class ActualReleaseDataInspectStrategy extends AbstractDataInspectStrategy {


    public ActualReleaseDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext);
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        // Later steps only add bills to this inherited result, and both early returns hand it back
        // untouched.
        InspectControlResult inspectControlResult = super.handler(inspectParam);

        List<BillBizInfo> billBizInfoList = inspectParam.getBillBizInfoList();
        logger.info("实占返还巡检待处理业务单据记录条数：{}", billBizInfoList.size());
        BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = inspectContext.getBusinessBillExecuteRecordInfo();

        ControlTime controlTime = inspectContext.getControlTime();
        // 实占返还的配置
        Optional<ControlActTime> first = controlTime.getControlActTimeList().stream()
                .filter(t -> Objects.equals(t.getBizBill(), inspectParam.getEntityType()))
                .filter(controlActTime -> EmptyUtil.isNoEmpty(controlActTime.getReleaseActTime())).findFirst();
        // Without a matching configuration, no bill in the batch is examined; only a warning is
        // logged.
        if (!first.isPresent()) {
            logger.warn("业务单据类型：{} 未配置执行时机实占分录配置", inspectParam.getEntityType());
            return inspectControlResult;
        }
        // When several entries match the entity type, only the first one with a release time is
        // used.
        ControlActTime controlActTime = first.get();
        String factBackAmtField = controlActTime.getFactBackAmtField();
        // The field name is what links a bill's BizProps to the released amount; without it no
        // comparison is possible.
        if (EmptyUtil.isEmpty(factBackAmtField)) {
            logger.warn("业务单据类型：{} 未配置实占返还字段", inspectParam.getEntityType());
            return inspectControlResult;
        }
        for (BillBizInfo billBizInfo : billBizInfoList) {
            // Bills already reported by the parent checks are left as they are.
            if (inspectControlResult.isError(billBizInfo)) {
                continue;
            }
            // 查询实占写入的执行记录
            List<PlanExecuteRecord> actualPlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.WRITE);
            // 存为实占数据的不为空
            if(EmptyUtil.isEmpty(actualPlanExecuteRecordList)){
                continue;
            }
            // 当前单据是否存在释放的情况
            List<PlanExecuteRecord> planExecuteRecordByOp = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.RELEASE);
            // No release has happened yet. The bill is then reported only if some WRITE record is
            // still not fully released. A WRITE record with an UPDATE pointing at it is judged by
            // isNotAllReleaseForActual, and any other by isNotAllRelease.
            if (EmptyUtil.isEmpty(planExecuteRecordByOp)) {

                List<PlanExecuteRecord> actualUpdatePlanExecuteRecordList = businessBillExecuteRecordInfo.getPlanExecuteRecordByOp(billBizInfo, PlanExecuteOpType.UPDATE);
                Map<Long, List<PlanExecuteRecord>> originalListMap = actualUpdatePlanExecuteRecordList.stream().collect(Collectors.groupingBy(PlanExecuteRecord::getOriginalRecordId));
                Optional<PlanExecuteRecord> any = actualPlanExecuteRecordList.stream().filter(p -> EmptyUtil.isEmpty(originalListMap.get(p.getId()))? p.isNotAllRelease(): p.isNotAllReleaseForActual()).findAny();
                if (!any.isPresent()) {
                    continue;
                }
                inspectControlResult.addBillBizInfo(billBizInfo);
                // This continue keeps the amount comparison below limited to bills that do have
                // RELEASE records.
                continue;
            }
            // 获取配置的业务字段值
            Optional<BizProps> bizPropsOptional = billBizInfo.getBizProps().stream().
                    filter(bizProps -> Objects.equals(bizProps.getBizProp(), factBackAmtField)).findFirst();
            // A bill lacking the configured field is skipped with a warning, not reported.
            if (!bizPropsOptional.isPresent()) {
                logger.warn("业务单据类型：{}，执行始终中配置的返还字段：{}未匹配上", billBizInfo.getEntityType(), factBackAmtField);
                continue;
            }

            // Sorts the fetched list in place by createTime, newest first, so get(0) is the latest
            // release; a null createTime makes the comparator throw NullPointerException.
            planExecuteRecordByOp.sort(Comparator.comparing(PlanExecuteRecord::getCreateTime).reversed());
            PlanExecuteRecord planExecuteRecord = planExecuteRecordByOp.get(0);
            // 最新返还金额与单据返还字段不一致即为错误数据
            BigDecimal actAmount = planExecuteRecord.getActAmount().negate();
            BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(bizPropsOptional.get().getValue());
            // Equal amounts mean the latest release agrees with the bill, so the bill passes.
            if (NumberUtils.equals(actAmount, bigDecimalValue)) {
                continue;
            }
            inspectControlResult.addBillBizInfo(billBizInfo);
        }
        return inspectControlResult;
    }
}

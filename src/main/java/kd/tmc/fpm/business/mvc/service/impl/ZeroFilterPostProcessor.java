/*
 * Removes zero-amount control execute params from the given list in place, through its iterator,
 * for any operation other than delete, release or update. A zero-amount entry survives only when
 * the context's first trace info for its system and bill is for the same bill id and entity type
 * and holds an execute record of the current operation type. Non-zero entries are never touched.
 * The list size is logged before and after filtering, and getOrder supplies the value used to rank
 * this processor against the others.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 *
 * 过滤匹配到的金额为0的数据
 *
 */
public class ZeroFilterPostProcessor implements IControlExecuteParamPostProcessor{

    private static final Log logger = LogFactory.getLog(ZeroFilterPostProcessor.class);
    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // Delete, release and update operations return at once, so zero-amount entries are kept
        // for them.
        if(controlContext.getPlanExecuteOpType().isDelete() || controlContext.getPlanExecuteOpType().isRelease() || controlContext.getPlanExecuteOpType().isUpdate()){
            return;
        }

        logger.info("过滤匹配到的金额为0的数据，过滤前大小：{}", controlExecuteParamList.size());
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            // compareTo ignores scale, so an amount of 0.00 counts as zero just like 0; any
            // non-zero amount skips the checks below and stays in the list.
            if (BigDecimal.ZERO.compareTo(CommonUtils.getBigDecimalValue((controlExecuteParam.getActAmount()))) != 0) {
                continue;
            }
            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();

            // 金额为0时，只保留第一条追溯信息属于当前单据且有同类型执行记录的数据
            List<ControlTraceInfo> controlTraceInfoList = controlContext.getControlTraceInfo(controlExecuteParam.getSystemId(), billBizInfo.getBillId());
            // A zero-amount entry with no trace info for its system and bill has nothing to match
            // against and is dropped.
            if(EmptyUtil.isEmpty(controlTraceInfoList)){
                iterator.remove();
                continue;
            }

            ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(0);
            // Only the first trace info is checked; a mismatch on bill id or entity type drops the
            // entry even if a later trace info would match.
            if(!Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId()) ||
                !Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType())){
                iterator.remove();
                continue;
            }

            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            // Operation types are compared by identity, so the record must carry exactly the
            // context's operation type.
            Optional<PlanExecuteRecord> first = executeRecordList.stream().filter(p -> p.getExecuteOpType() == controlContext.getPlanExecuteOpType()).findFirst();
            if(!first.isPresent()){
                iterator.remove();
            }
        }
        logger.info("过滤匹配到的金额为0的数据，过滤后大小：{}", controlExecuteParamList.size());
    }

    @Override
    public int getOrder() {
        // Fixed rank of 25 among the control execute param post processors.
        return 25;
    }
}

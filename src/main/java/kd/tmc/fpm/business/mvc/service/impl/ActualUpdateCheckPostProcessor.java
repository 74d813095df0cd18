/*
 * Filters the parameter list after an update, keeping only parameters whose bill still has a write
 * record in its control trace. It does nothing unless the context's op type is an update. A
 * parameter is removed when it has no subject, no trace for its system and bill, a first trace for
 * another bill or entity type, no execute records, or no write record among them. The list is
 * changed in place and its size logged before and after.
 */
package kd.tmc.fpm.business.mvc.service.impl;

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

/**
 * @description 实占更新后校验，校验本次更新的实占是否还处于执行状态
 */
public class ActualUpdateCheckPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ActualUpdateCheckPostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (!controlContext.getPlanExecuteOpType().isUpdate()) {
            return;
        }

        logger.info("ActualUpdateCheckPostProcessor 校验前大小：{}", controlExecuteParamList.size());
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();

            if (EmptyUtil.isEmpty(controlExecuteParam.getSubjectId())) {
                iterator.remove();
                continue;
            }

            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();
            // Only the first trace in this list is compared below; any further traces for the same
            // system and bill are not examined.
            List<ControlTraceInfo> controlTraceInfoList = controlContext.getControlTraceInfo(controlExecuteParam.getSystemId(), billBizInfo.getBillId());
            if (EmptyUtil.isEmpty(controlTraceInfoList)) {
                iterator.remove();
                continue;
            }
            ControlTraceInfo controlTraceInfo = controlTraceInfoList.get(0);
            if (!Objects.equals(controlTraceInfo.getBillId(), billBizInfo.getBillId())
                || !Objects.equals(controlTraceInfo.getEntityType(), billBizInfo.getEntityType())) {
                iterator.remove();
                continue;
            }


            List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
            if (EmptyUtil.isEmpty(executeRecordList)) {
                iterator.remove();
                continue;
            }

            // Any write record keeps the parameter, including one flagged deleted, since the
            // delete status is not checked here.
            Optional<PlanExecuteRecord> first = executeRecordList.stream()
                    .filter(p -> p.getExecuteOpType().isWrite())
                    .findFirst();
            if (!first.isPresent()) {
                iterator.remove();
            }

        }
        logger.info("ActualUpdateCheckPostProcessor 校验后大小：{}", controlExecuteParamList.size());

    }

    @Override
    public int getOrder() {
        // Fixed ordering value that places this processor among the other parameter post
        // processors.
        return 23;
    }
}

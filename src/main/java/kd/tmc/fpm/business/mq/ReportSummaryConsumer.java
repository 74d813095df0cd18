/*
 * Processes queued messages of the report-summary business type. It first reads the tracking row
 * in tmc_mq_record for the message's record id and acks at once unless that row's status is SEND
 * or REP. Otherwise, in a new transaction, it runs the summary for each id in the payload. It then
 * marks the row FIN, or ERR with the stack trace, in which case it rolls back and returns without
 * acking. The ack is sent only after the transaction block has closed without error.
 */
package kd.tmc.fpm.business.mq;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

public class ReportSummaryConsumer extends AbstractMessageConsumer {

    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    @Override
    public boolean canApply(String msgInfo) {
        // Matches only when the incoming business-type string equals the report-summary enum value
        // exactly.
        return MQBusinessTypeEnum.FPM_SUMPLAN_SUM.getValue().equals(msgInfo);
    }

    @Override
    public void onMessage(Object message, String msgId, boolean redeliver, MessageAcker acker) {

        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        long mqRecordId = tmcmqMessage.getMqRecordId();

        // Loads only the id, the two status columns and the two error columns, and this row is
        // what gets passed to updateRecordStatus later.
        String prop = String.join(",", "id", TMCMQRecordProp.HEAD_MSGSTATUS, TMCMQRecordProp.HEAD_BUSINESSSTATUS, TMCMQRecordProp.HEAD_ERRORMSG, TMCMQRecordProp.HEAD_ERRORMSG_TAG);
        DynamicObject record = QueryServiceHelper.queryOne("tmc_mq_record", prop, new QFilter[]{new QFilter("id", "=", mqRecordId)});
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);

        // A status other than SEND or REP, such as FIN after an earlier run, is treated as already
        // handled, so a redelivered message is acked without summing twice.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            //已通知或消费后，返回ack
            acker.ack(msgId);
            return;
        }

        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // The payload is cast without a check, so a non-Long element fails during the loop
                // and takes the ERR path; an empty list skips the loop and marks the row FIN.
                List<Long> sumRecordIdList = (List<Long>) tmcmqMessage.getMessageContent();
                logger.info("[ReportSummaryConsumer] >>>>> 汇总记录生成----MQ消费---{}", sumRecordIdList);
                for (Long sumRecordId : sumRecordIdList) {
                    FpmOperateResult<Void> operateResult = sumPlanBizService.sumReportSumAllData(sumRecordId);
                    // The first failed id stops the loop, leaving the later ids unprocessed, and
                    // its message list becomes JSON exception text.
                    if (!operateResult.isSuccess()) {
                        throw new KDBizException(JSON.toJSONString(operateResult.getMessageList()));
                    }
                }
                updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
            } catch (Exception e) {
                logger.error("[ReportSummaryConsumer] >>>>> MQ消费异常：", e);
                updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
                // Rolls back the summary work already done for earlier ids in this same
                // transaction.
                txHandle.markRollback();
                // Returning before the ack leaves the message unacknowledged.
                return;
            }
        }
        //消费成功后，返回ack
        acker.ack(msgId);
    }

}

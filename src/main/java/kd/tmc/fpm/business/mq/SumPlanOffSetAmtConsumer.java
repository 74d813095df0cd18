/*
 * Processes queued messages of the offset-amount business type, one summary id per message. It
 * loads the full tmc_mq_record row and acks without work unless that row's status is SEND or REP.
 * It then generates the summary organisation offset amount in a new transaction. It marks the row
 * FIN on success. On failure it marks the row ERR with the stack trace, rolls back and returns
 * without acking.
 */
package kd.tmc.fpm.business.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

@Deprecated
public class SumPlanOffSetAmtConsumer extends AbstractMessageConsumer {

    private ISumPlanBizService iSumPlanBizService = new SumPlanBizServiceImpl();

    @Override
    public boolean canApply(String msgInfo) {
        return MQBusinessTypeEnum.SUM_OFFSETAMT.getValue().equals(msgInfo);
    }

    @Override
    public void onMessage(Object message, String msgId, boolean redeliver, MessageAcker acker) {

        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        long mqRecordId = tmcmqMessage.getMqRecordId();

        // Loads the whole record, unlike the report-summary consumer, which selects only the
        // status and error columns.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(mqRecordId, "tmc_mq_record");
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);

        // Rows in any status other than SEND or REP count as already consumed, which keeps a
        // redelivery from generating offset amounts again.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            //已通知或消费后，返回ack
            acker.ack(msgId);
            return;
        }

        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // A single Long is expected here; a list or other payload throws
                // ClassCastException and is recorded as ERR.
                Long sumId = (Long) tmcmqMessage.getMessageContent();
                logger.info("[SumPlanOffSetAmtConsumer] >>>>> 汇总抵销额度生成----MQ消费---{}", sumId);
                FpmOperateResult<Void> operateResult = iSumPlanBizService.genSumOrgOffsetAmt(sumId);
                if (!operateResult.isSuccess()) {
                    throw new KDBizException(JSON.toJSONString(operateResult.getMessageList()));
                }
                updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
            } catch (Exception e) {
                logger.error("[SumPlanOffSetAmtConsumer] >>>>> MQ消费异常：", e);
                updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
                // Undoes any partial offset-amount writes made in this transaction before leaving
                // without an ack.
                txHandle.markRollback();
                return;
            }
        }
        //消费成功后，返回ack
        acker.ack(msgId);
    }


}

package kd.tmc.fpm.business.mq;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

/**
 * Dispatches MQ messages to the consumer matching the business type of their MQ record.
 */
public class FpmMQConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(FpmMQConsumer.class);

    private List<IMessageConsumer> consumerList = new ArrayList<>();

    // Register the consumers that messages are delegated to
    public FpmMQConsumer() {
        // Registration order matters: onMessage hands each message to the first consumer whose
        // canApply accepts the type and skips the rest.
        consumerList.add(new ReportSummaryConsumer());
        consumerList.add(new GenReportConsumer());
        consumerList.add(new SumPlanOffSetAmtConsumer());
        consumerList.add(new LocalSequentTaskConsumer());
        // Fixed frequency report generation
        consumerList.add(new GenFixedFreqReportConsumer());
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        // Id of the MQ record carried by the message
        Long mqRecordId =  tmcmqMessage.getMqRecordId();
        logger.info("[FpmMQConsumer] >>> \u5f00\u59cb\u6d88\u8d39 messageId: " + messageId + ", message: " + message);
        // A message whose MQ record does not exist is logged and discarded.
        boolean exists =TmcDataServiceHelper.exists(mqRecordId,"tmc_mq_record");
        if (!exists) {
            logger.info("[FpmMQConsumer] >>> mq\u8868\u4e2d\u4e0d\u5b58\u5728\u6b64\u6d88\u606f\uff0cmessageId: "
                    + messageId + ", message: " + message);
            messageAcker.discard(messageId);
            return;
        }

        String prop = String.join(",", TMCMQRecordProp.HEAD_MSGSTATUS, TMCMQRecordProp.HEAD_BUSINESSTYPE);
        // Reads just the message status and business type of the MQ record named by the message.
        DynamicObject record = QueryServiceHelper.queryOne("tmc_mq_record", prop, new QFilter[]{new QFilter("id", "=", mqRecordId)});

        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        // Any status other than sent or resent is acknowledged without dispatch, so the message is
        // not delivered again.
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            // Only messages in sent or resent state are consumed
            messageAcker.ack(messageId);
            return;
        }
        String type = record.getString(TMCMQRecordProp.HEAD_BUSINESSTYPE);
        // The first matching consumer owns acknowledging the message; this method returns without
        // acking.
        for (IMessageConsumer consumer : consumerList) {
            if (consumer.canApply(type)) {
                consumer.onMessage(message, messageId, resend, messageAcker);
                return;
            }
        }
        // An unknown business type is discarded rather than acknowledged.
        logger.info("[FpmMQConsumer] >>> \u627e\u4e0d\u5230\u6d88\u8d39\u8005\u7c7b\u578b\uff0c\u4e22\u5f03\u6d88\u606f\uff1amessageId: "
                + messageId + ", message: " + message);
        // No consumer handles this business type
        messageAcker.discard(messageId);
    }
}

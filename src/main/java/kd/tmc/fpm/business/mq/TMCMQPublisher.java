package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgBusinessStatusEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class TMCMQPublisher {

    private static final Log logger = LogFactory.getLog(ReportSummaryConsumer.class);

    private static final String FPM_DEFAULT_TOPIC = "fpm.fpm_queue";

    private static final String APPID = "fpm";

    /**
     * Returns the id of the tracking row created for this message.
     */
    public static Long sendFpmDefaultMsg(MQBusinessTypeEnum businessType, Object msgContent) {
        TMCMQPublisher publisher = new TMCMQPublisher();
        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
        tmcmqSendDTO.setAppId(APPID);
        tmcmqSendDTO.setBusinessType(businessType);
        tmcmqSendDTO.setMsgContent(msgContent);
        tmcmqSendDTO.setTopicName(FPM_DEFAULT_TOPIC);
        return publisher.sendMsg(tmcmqSendDTO);
    }

    public Long sendMsg(TMCMQSendDTO dto) {

        // Created before the transaction starts and closed in the finally block whether publishing
        // succeeds or fails.
        MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher("tmc", dto.getTopicName());
        // TX.required joins the caller's transaction if there is one, so the rollback marked below
        // also affects the caller's work.
        try (TXHandle txHandle = TX.required()) {
            // Stays 0L if saveMQRecord throws before an id is produced, and that value is then
            // passed to the ERR update.
            Long mqRecordId = 0L;
            try {
                //保存mq消息到消息记录表 tmc_mq_record
                mqRecordId = saveMQRecord(dto);
                //发送mq消息
                TMCMQMessage tmcmqMessage = new TMCMQMessage();
                // The record id travels with the message so the consumer can find the tracking row
                // and check its status before processing.
                tmcmqMessage.setMqRecordId(mqRecordId);
                tmcmqMessage.setMessageContent(dto.getMsgContent());
                messagePublisher.publishInDbTranscation("tmc", tmcmqMessage);

                //MQ发送成功后，更新消息记录表 tmc_mq_record 状态
                updateRecordStatus(mqRecordId, MQMsgStatusEnum.SEND, null);

            } catch (Exception e) {
                //更新消息记录表 tmc_mq_record 状态
                updateRecordStatus(mqRecordId, MQMsgStatusEnum.ERR, e);

                txHandle.markRollback();
                // Only the original exception's message is carried into the KDBizException, not
                // its stack trace; the stack trace is stored in the row through the ERR update.
                throw new KDBizException(e.getMessage());
            } finally {
                messagePublisher.close();
            }
            return mqRecordId;
        }
    }

    private Long saveMQRecord(TMCMQSendDTO dto) {

        Object message = dto.getMsgContent();

        // The id is generated before saving so the same value serves as id and billno and can be
        // returned.
        Long recordPk = DB.genLongId(EntityMetadataCache.getDataEntityType("tmc_mq_record").getAlias());
        DynamicObject mqRecord = BusinessDataServiceHelper.newDynamicObject("tmc_mq_record");
        mqRecord.set("id", recordPk);
        mqRecord.set("billno", recordPk);
        mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSTYPE, dto.getBusinessType().getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_MSGSTATUS, MQMsgStatusEnum.INIT.getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, MQMsgBusinessStatusEnum.TODO.getValue());
        mqRecord.set(TMCMQRecordProp.HEAD_TOPICNAME, dto.getTopicName());

        String msgInfoTag;
        // Strings are stored as they are, and any other payload is serialized to JSON first.
        if (message instanceof String) {
            msgInfoTag = (String) message;
        } else {
            msgInfoTag = SerializationUtils.toJsonString(message);
        }

        //超出字段长度时截断，完整内容存入 HEAD_MSGINFO_TAG
        TextProp property = (TextProp) mqRecord.getDataEntityType().getProperties().get(TMCMQRecordProp.HEAD_MSGINFO);
        int maxLength = property.getMaxLenth();
        String msgInfo = msgInfoTag;
        // For example, with a maximum length of 100 and 250 characters of text, msginfo keeps the
        // first 100 while the tag field keeps all 250; null text is stored unchanged.
        if (msgInfoTag != null && msgInfoTag.length() > maxLength) {
            msgInfo = msgInfoTag.substring(0, maxLength);
        }
        mqRecord.set(TMCMQRecordProp.HEAD_MSGINFO, msgInfo);

        mqRecord.set(TMCMQRecordProp.HEAD_MSGINFO_TAG, msgInfoTag);

        // Saving in a separate new transaction commits the row even if sendMsg's transaction is
        // later rolled back.
        try (TXHandle tx = TX.requiresNew()) {
            OperationServiceHelper.executeOperate("save", "tmc_mq_record", new DynamicObject[]{mqRecord}, OperateOption.create());
        }

        return recordPk;
    }

    /**
     * Loads the row by key, sets the new status and, when errInfo is given, stores a serialized
     * error in two fields: a length-limited copy and the full text.
     */
    private void updateRecordStatus(Object recordPk, MQMsgStatusEnum msgStatus, Object errInfo) {
        try {
            DynamicObject recordObj = TmcDataServiceHelper.loadSingle(recordPk, "tmc_mq_record");
            recordObj.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
            if (errInfo != null) {
                String errorMsgTag = FpmSerializeUtil.serialize(errInfo);
                // The length limit comes from the property named "errormsg", and the trimmed text
                // is written to HEAD_ERRORMSG.
                TextProp property = (TextProp) recordObj.getDataEntityType().getProperties().get("errormsg");
                int maxLength = property.getMaxLenth();
                String errorMsg = errorMsgTag;
                if (errorMsgTag != null && errorMsgTag.length() > maxLength) {
                    errorMsg = errorMsgTag.substring(0, maxLength);
                }
                recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG, errorMsg);
                recordObj.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errorMsgTag);
            }

            // The update commits on its own, so an ERR status written just before sendMsg marks
            // its rollback still persists.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.update(recordObj);
            }
        } catch (Exception e) {
            // Failures are logged and rethrown unchanged to the caller.
            logger.error("mqRecord updateStatus error:", e);
            throw e;
        }
    }
}

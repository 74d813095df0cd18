package kd.tmc.fpm.business.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Base of the queue's consumers: records the outcome of a message on its MQ record
 * (tmc_mq_record).
 */
public abstract class AbstractMessageConsumer implements IMessageConsumer {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Sets the message status of the record and, when given, the error (serialized in full into
     * the tag field and cut to the column length for errormsg), then saves the record. The record
     * may hold only some fields (a query row), so the stored record of its id is the one updated.
     */
    protected void updateRecordStatus(DynamicObject mqRecord, MQMsgStatusEnum msgStatus, Object errInfo) {
        DynamicObject record = TmcDataServiceHelper.loadSingle(mqRecord.getPkValue(), "tmc_mq_record");
        record.set(TMCMQRecordProp.HEAD_MSGSTATUS, msgStatus.getValue());
        // Without an error, the error fields keep whatever they held before.
        if (errInfo != null) {
            String errorMsgTag = FpmSerializeUtil.serialize(errInfo);
            TextProp property = (TextProp) record.getDataEntityType().getProperties().get(TMCMQRecordProp.HEAD_ERRORMSG);
            // The limit comes from the errormsg property, so the cut follows that column's
            // configured length.
            int maxLength = property.getMaxLenth();
            // The cut counts characters. For example, a 5000-character error with a limit of 2000
            // keeps its first 2000; the tag field keeps all 5000.
            String errorMsg = errorMsgTag.length() > maxLength ? errorMsgTag.substring(0, maxLength) : errorMsgTag;
            record.set(TMCMQRecordProp.HEAD_ERRORMSG, errorMsg);
            record.set(TMCMQRecordProp.HEAD_ERRORMSG_TAG, errorMsgTag);
        }
        SaveServiceHelper.update(record);
    }
}

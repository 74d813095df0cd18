package kd.tmc.fpm.business.mq;

import java.io.Serializable;

/**
 * The message put on the queue: the id of its MQ record (tmc_mq_record) and its content.
 */
public class TMCMQMessage implements Serializable {

    /**
     * Fixed, so a message serialized earlier can still be read while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private Long mqRecordId;
    private Object messageContent;

    public Long getMqRecordId() {
        return mqRecordId;
    }

    public void setMqRecordId(Long mqRecordId) {
        this.mqRecordId = mqRecordId;
    }

    public Object getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(Object messageContent) {
        this.messageContent = messageContent;
    }

   @Override
   public String toString() {
       // messageContent is written with its own toString. A null prints as "null".
       return "TMCMQMessage{mqRecordId=" + mqRecordId + ", messageContent=" + messageContent + "}";
   }
}

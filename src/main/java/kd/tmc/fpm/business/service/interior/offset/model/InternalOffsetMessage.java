package kd.tmc.fpm.business.service.interior.offset.model;

import kd.bos.form.MessageType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Why an internal offset cannot run: an error, or advice for the user.
 */
public class InternalOffsetMessage {

    private final MessageType messageType;

    private final String message;

    public InternalOffsetMessage(MessageType messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * The result to give back: an error result for an error, a warning for advice.
     */
    public FpmOperateResult<SumPlanRecord> getOpResult() {
        // Every message type other than Error gives a warning, not only advice.
        return messageType == MessageType.Error ? FpmOperateResult.error(message) : FpmOperateResult.warn(message);
    }
}

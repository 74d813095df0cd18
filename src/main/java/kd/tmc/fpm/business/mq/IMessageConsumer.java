package kd.tmc.fpm.business.mq;

import kd.bos.mq.MessageAcker;

/**
 * A consumer of the messages of one business type of the module's queue.
 */
public interface IMessageConsumer {

    /**
     * Whether the consumer handles messages of the business type.
     */
    boolean canApply(String type);

    /**
     * The message is acknowledged through messageAcker.
     */
    void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker);
}

// Stand-in for the host platform.
package kd.bos.mq;

/**
 * Receives the messages of the queue it is registered for.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}

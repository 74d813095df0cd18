// Stand-in for the host platform.
package kd.bos.mq;

/**
 * Makes the publishers of the message queues.
 */
public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }
}

// Stand-in for the host platform.
package kd.bos.mq;

import java.util.UUID;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.launcher.Registrations;

/**
 * Publishes messages on one queue. A message published in a database transaction is delivered
 * when that transaction commits, and dropped when it rolls back.
 */
public class MessagePublisher {

    /** The acker of every delivery, so that a run can see what its consumers acknowledged. */
    public static final MessageAcker ACKER = new MessageAcker();

    private final String queue;

    private boolean closed;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publishInDbTranscation(String region, Object message) {
        if (closed) {
            throw new IllegalStateException("Publisher of " + queue + " is closed");
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                deliver(message);
            }
        });
    }

    /**
     * Hands the message to a new instance of the consumer registered for the queue.
     */
    private void deliver(Object message) {
        MessageConsumer consumer = (MessageConsumer) Registrations.newInstance(Registrations.mqConsumer(queue));
        consumer.onMessage(message, UUID.randomUUID().toString(), false, ACKER);
    }

    public void close() {
        closed = true;
    }
}

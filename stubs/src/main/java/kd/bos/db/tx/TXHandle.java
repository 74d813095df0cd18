// Stand-in for the host platform: a transaction handle.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A handle on a transaction, closed in the reverse order of opening. The handle that began the
 * transaction ends it when closed: rolled back if any of its handles was marked, else committed.
 */
public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Transaction transaction;
    private final boolean outermost;
    private boolean closed;

    private TXHandle(Transaction transaction, boolean outermost) {
        this.transaction = transaction;
        this.outermost = outermost;
    }

    static TXHandle open(Transaction transaction, boolean outermost) {
        TXHandle handle = new TXHandle(transaction, outermost);
        OPEN.get().push(handle);
        return handle;
    }

    static TXHandle current() {
        return OPEN.get().peek();
    }

    /**
     * @return the transaction of this handle; null when it runs outside any
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Marks the transaction to be rolled back when it ends.
     */
    public void markRollback() {
        if (transaction != null) {
            transaction.markRollback();
        }
    }

    /**
     * Ends the transaction now when this handle began it.
     */
    public void commit() {
        if (outermost) {
            transaction.end();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.get().remove(this);
        if (outermost) {
            transaction.end();
        }
    }
}

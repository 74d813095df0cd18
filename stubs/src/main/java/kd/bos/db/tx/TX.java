// Stand-in for the host platform: transactions.
package kd.bos.db.tx;

/**
 * Opens transaction handles on the current thread. required joins the open transaction or begins
 * one; requiresNew always begins one; notSupported runs outside any transaction.
 */
public class TX {

    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        Transaction tx = current == null ? null : current.getTransaction();
        return TXHandle.open(tx != null ? tx : new Transaction(), tx == null);
    }

    public static TXHandle required(String tag) {
        return required();
    }

    public static TXHandle requiresNew() {
        return TXHandle.open(new Transaction(), true);
    }

    public static TXHandle requiresNew(String tag) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return TXHandle.open(null, false);
    }

    /**
     * Calls the listener when the open transaction commits (or rolls back); at once when none is open.
     */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = TXHandle.current();
        Transaction tx = current == null ? null : current.getTransaction();
        if (tx == null) {
            listener.onCommitted();
        } else {
            tx.addListener(listener);
        }
    }

    /**
     * @return the transaction open on this thread, or null
     */
    public static Transaction current() {
        TXHandle current = TXHandle.current();
        return current == null ? null : current.getTransaction();
    }
}

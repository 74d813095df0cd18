// Stand-in for the host platform: told when a transaction ends.
package kd.bos.db.tx;

/**
 * Told when the transaction it was added to commits or rolls back.
 */
public interface CommitListener {

    default void onCommitted() {
    }

    default void onRollbacked() {
    }
}

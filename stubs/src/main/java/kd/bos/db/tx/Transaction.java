// Stand-in for the host platform: one database transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;

/**
 * One transaction: a connection opened on first use, a rollback mark and the listeners to tell.
 */
public class Transaction {

    private Connection connection;
    private boolean rollback;
    private boolean ended;
    private final List<CommitListener> listeners = new ArrayList<>();

    /**
     * @return the connection of this transaction, opened without auto-commit on first use
     */
    public Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DB.openConnection();
            connection.setAutoCommit(false);
        }
        return connection;
    }

    void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    void addListener(CommitListener listener) {
        listeners.add(listener);
    }

    /**
     * Commits or rolls back the database work, then tells the listeners.
     */
    void end() {
        if (ended) {
            return;
        }
        ended = true;
        try {
            if (connection != null) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (CommitListener listener : listeners) {
            if (rollback) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
        }
    }
}

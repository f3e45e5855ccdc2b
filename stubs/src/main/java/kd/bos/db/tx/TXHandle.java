package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

/**
 * Stand-in for a transaction scope. The outermost scope commits or rolls back; an inner "requires new"
 * scope is a savepoint that its own markRollback undoes, and an inner "required" scope marks the whole
 * transaction for rollback.
 */
public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollbackOnly;
    private final boolean requiresNew;
    private final boolean outer;
    private Savepoint savepoint;
    private boolean rollback;

    TXHandle(boolean requiresNew) {
        this.requiresNew = requiresNew;
        Connection conn = DB.getConnection();
        try {
            outer = depth == 0;
            if (outer) {
                conn.setAutoCommit(false);
                rollbackOnly = false;
            } else if (requiresNew) {
                // A savepoint on the shared connection, not the platform's separate transaction,
                // so an outer rollback also undoes it.
                savepoint = conn.setSavepoint();
            }
            depth++;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
        if (!requiresNew) {
            rollbackOnly = true;
        }
    }

    @Override
    public void close() {
        Connection conn = DB.getConnection();
        depth--;
        try {
            if (outer) {
                if (rollback || rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } else if (savepoint != null && rollback) {
                conn.rollback(savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

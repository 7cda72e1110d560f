/*
 * Scopes a call's transaction to its thread: execute puts a unit in a ThreadLocal, getConnection
 * borrows at most one connection per data-source name on first use, and end commits or rolls back
 * and returns them all. Nested execute calls stack, and the outer unit is restored afterwards.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.session.ServerSession;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The transaction of the running call. It binds the call's session and, per data source, one
 * pooled connection to the thread that runs the call; waiters called directly inside the server
 * share it. At the end the connections are committed (mode 1 and 2, unless setRollback() was
 * called) or rolled back (after an exception or setRollback()) and go back to their pools.
 */
public final class TxUnit {
    private static final ThreadLocal<TxUnit> CURRENT = new ThreadLocal<TxUnit>();

    final ServerSession session;
    private final int mode;
    /**
     * Keyed by data-source name; insertion order sets the order in which end settles them.
     */
    private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
    private boolean rollback;

    private TxUnit(ServerSession session, int mode) {
        this.session = session;
        this.mode = mode;
    }

    /**
     * Runs work as one call of the given session in a new TxUnit of the given TxMode on this
     * thread. The server runs every remote call through here; tests use it to call waiters
     * directly.
     */
    public static <T> T execute(ServerSession session, int mode, Callable<T> work) throws Exception {
        TxUnit unit = new TxUnit(session, mode);
        // Saved so that a nested execute gets its own unit and the outer one resumes afterwards.
        TxUnit outer = CURRENT.get();
        CURRENT.set(unit);
        try {
            T result = work.call();
            // If the commit fails, the catch below runs end again, which does nothing because
            // connections were already cleared, and then rethrows.
            unit.end(!unit.rollback);
            return result;
        } catch (Throwable t) {
            try {
                unit.end(false);
            } catch (SQLException e) {
                // Attached rather than thrown, so the work's own exception stays the one the
                // caller sees.
                t.addSuppressed(e);
            }
            throw t;
        } finally {
            // Runs on every path, so a thread reused from a pool never keeps a finished unit.
            CURRENT.set(outer);
        }
    }

    /**
     * Unlike current, this returns null outside a call instead of throwing.
     */
    static TxUnit bound() {
        return CURRENT.get();
    }

    static TxUnit current() {
        TxUnit unit = CURRENT.get();
        if (unit == null) {
            throw new IllegalStateException("No call in progress: TxUnit and the server session exist only while the server runs a call");
        }
        return unit;
    }

    /** The connection of the default data source (settings: default_data_source). */
    public static Connection getConnection() {
        return getConnection(null);
    }

    /** The connection of the named data source (settings: datasource.NAME.*); null or "" is the default one. */
    public static Connection getConnection(String dataSource) {
        TxUnit unit = current();
        // Example: getConnection("") and getConnection(null) both resolve to the owner's default
        // name, so they share one entry with getConnection of that name.
        String name = dataSource == null || dataSource.length() == 0
            ? unit.session.getOwner().getDefaultDataSource() : dataSource;
        Connection connection = unit.connections.get(name);
        if (connection == null) {
            try {
                connection = unit.session.getOwner().getPool(name).borrow();
                unit.connections.put(name, connection);
                // READ connections autocommit, while the others hold one transaction until end.
                // The connection is stored before setAutoCommit, so a failure there still returns
                // it to the pool through end.
                connection.setAutoCommit(unit.mode == TxMode.READ);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Marks the running call's transaction to be rolled back at its end. */
    public static void setRollback() {
        current().rollback = true;
    }

    private void end(boolean commit) throws SQLException {
        SQLException failure = null;
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            Connection connection = entry.getValue();
            try {
                if (!connection.getAutoCommit()) {
                    // After one commit fails, the remaining connections roll back instead of
                    // committing.
                    if (commit && failure == null) {
                        connection.commit();
                    } else {
                        connection.rollback();
                    }
                }
            } catch (SQLException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            } finally {
                // Runs even when commit or rollback threw; release resets autocommit and drops
                // closed connections.
                session.getOwner().getPool(entry.getKey()).release(connection);
            }
        }
        connections.clear();
        if (failure != null) {
            throw failure;
        }
    }
}

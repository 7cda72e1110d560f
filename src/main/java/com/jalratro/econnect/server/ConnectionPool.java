/*
 * Bounds the connections of one data source. borrow reserves a slot under the lock but opens the
 * connection outside it, so a slow connect does not block other borrowers. release gives slots
 * back and wakes any waiters.
 */
package com.jalratro.econnect.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * The connections of one data source (datasource.NAME.url, .user, .password, .pool in the
 * settings). borrow() hands out an idle connection that still answers, or opens a new one while
 * fewer than the pool size are out, or waits for one to come back; release() takes it back.
 */
public class ConnectionPool {
    private static final int VALID_SECONDS = 2;

    private final String url;
    private final String user;
    private final String password;
    private final int size;
    private final ArrayDeque<Connection> idle = new ArrayDeque<Connection>();
    /**
     * Connections counted against size: borrowed plus idle, including reserved slots whose connect
     * is still under way.
     */
    private int open;

    public ConnectionPool(String url, String user, String password, int size) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.size = size;
    }

    /** A new connection of its own (autocommit, unpooled), for work outside the call's transaction; the caller closes it. */
    public Connection open() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    public Connection borrow() throws SQLException {
        synchronized (this) {
            while (true) {
                Connection connection = idle.poll();
                if (connection != null) {
                    // A stale idle connection is closed and its slot freed, and the loop tries
                    // again, possibly opening a fresh one.
                    if (connection.isValid(VALID_SECONDS)) {
                        return connection;
                    }
                    open--;
                    quietClose(connection);
                } else if (open < size) {
                    open++;
                    break;
                } else {
                    try {
                        // Woken by release or by a failed open; the loop checks again because
                        // another thread may have taken the freed slot.
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SQLException("Interrupted while waiting for a connection to " + url);
                    }
                }
            }
        }
        try {
            return open();
        } catch (SQLException e) {
            synchronized (this) {
                // The reserved slot is given back, and waiters are woken so one of them can try.
                open--;
                notifyAll();
            }
            throw e;
        }
    }

    public void release(Connection connection) {
        boolean keep;
        try {
            // Resetting autocommit lets the next borrower start clean; if that throws, the
            // connection is treated as broken and dropped.
            connection.setAutoCommit(true);
            keep = !connection.isClosed();
        } catch (SQLException e) {
            keep = false;
        }
        synchronized (this) {
            if (keep) {
                // Pushed to the front, so the connection returned most recently is handed out
                // first.
                idle.push(connection);
            } else {
                open--;
            }
            notifyAll();
        }
        if (!keep) {
            quietClose(connection);
        }
    }

    private static void quietClose(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // the connection is dropped from the pool either way
        }
    }
}

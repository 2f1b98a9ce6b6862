/*
 * Records every Connection and Statement opened while a statement runs on several shards, so that
 * after a failure all of them can be released together. add and close synchronize on one lock, so
 * resources registered from different threads are not lost while close runs. close shuts the
 * statements first, then hands each connection back to the connection holder under its route with
 * the given rollback flag. clear forgets everything without closing it.
 */
package kd.bos.xdb.mergeengine;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * 在执行出错时，关闭所有打开的Connection和Statement
 **/
public class ErrorClose {
    private final ParallelConnectionHolder connectionHolder;

    private final Object lock = new Object();

    /**
     * 分片route -> 该分片路由下打开的Connection列表/集
     */
    private Map<String, LinkedList<Connection>> conListMap = new ConcurrentHashMap<String, LinkedList<Connection>>();
    /**
     * A set, so a Statement registered twice is closed once.
     */
    private Set<Statement> stmtSet = new HashSet<Statement>();

    public ErrorClose(ExecutionContext executionContext) {
        this.connectionHolder = executionContext.getConnectionHolder();
    }

    public void add(String curRoute, Connection con) {
        synchronized (lock) {
            // Connections are grouped by route because closeConnection needs the route each one
            // came from.
            LinkedList<Connection> conList = conListMap.computeIfAbsent(curRoute, key -> new LinkedList<>());
            conList.add(con);
        }
    }

    public void add(Statement stmt) {
        synchronized (lock) {
            stmtSet.add(stmt);
        }
    }

    public void close(boolean rollback) throws SQLException {
        synchronized (lock) {
            try {
                // Statements that are already closed are skipped.
                for (Statement stmt : stmtSet) {
                    if (!stmt.isClosed()) {
                        stmt.close();
                    }
                }
                stmtSet.clear();
            } finally {
                // A failing connection does not keep the others open; its error is thrown after
                // all are closed.
                SQLException error = null;
                // If connections on two routes both fail to close, the first SQLException is
                // thrown with the second attached as suppressed.
                for (Map.Entry<String, LinkedList<Connection>> entry : conListMap.entrySet()) {
                    String curRoute = entry.getKey();
                    LinkedList<Connection> conList = entry.getValue();
                    for (Connection con : entry.getValue()) {
                        try {
                            connectionHolder.closeConnection(curRoute, con, rollback);
                        } catch (SQLException e) {
                            if (error == null) {
                                error = e;
                            } else {
                                error.addSuppressed(e);
                            }
                        }
                    }
                    conList.clear();
                }
                // Emptied after closing, so a second close call finds nothing left to release.
                conListMap.clear();
                if (error != null) {
                    throw error;
                }
            }
        }
    }

    /**
     * Drops all tracked resources without closing them; a later close then has nothing to release.
     */
    public void clear() {
        stmtSet.clear();
        for (Map.Entry<String, LinkedList<Connection>> entry : conListMap.entrySet()) {
            LinkedList<Connection> conList = entry.getValue();
            conList.clear();
        }
        conListMap.clear();
    }
}

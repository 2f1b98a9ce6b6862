/*
 * Tracks the connections and statements opened for one unit of database work so that they can be
 * closed together. Every connection is tied to one database route: the first add fixes the route,
 * and a later add with a different route is refused. close() can mark the current cache as rolled
 * back, then closes the statements, then hands each connection to the holder captured at
 * construction, with or without rollback.
 */
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.XDBErrorCode;
import kd.bos.util.StringUtils;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.RollbackableCache;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.ext.ExtContext;

public class AutoCloseSet {
    /**
     * Shared counter that gives each instance its own sequence number, starting at 0.
     */
    private static final AtomicInteger parallelSeq = new AtomicInteger();

    private final int parallelId;
    private final ParallelConnectionHolder connectionHolder;
    private final Object lock = new Object();
    private String dbRoute;
    private List<Connection> conList = new ArrayList<>();
    private Set<Statement> stmtSet = new HashSet<>();

    public AutoCloseSet() {
        this.parallelId = parallelSeq.getAndIncrement();
        // The holder is obtained once here, so close() releases connections through this holder
        // and does not look one up again at close time.
        this.connectionHolder = ConnectionProvider.get().getConnectionHolder();
    }

    public int parallelId() {
        return this.parallelId;
    }

    public void add(Connection con) {
        add(ExtContext.get().getDBRoute(), con);
    }

    public void add(String curRoute, Connection con) {
        synchronized (lock) {
            // Routes are compared ignoring case, so "a" then "A" is accepted while "a" then "b"
            // throws. While no route is fixed yet, any route is taken.
            if (StringUtils.isNotEmpty(dbRoute) && !curRoute.equalsIgnoreCase(dbRoute))
                throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, new StringBuilder(1024)
                        .append("Can not write more than one database: ").append(dbRoute).append(" has written,")
                        .append(curRoute).append(" can not write.").toString());
            dbRoute = curRoute;
            conList.add(con);
        }
    }

    public void add(Statement stmt) {
        synchronized (lock) {
            // Because this is a set, a statement added twice is closed only once.
            stmtSet.add(stmt);
        }
    }

    public void close(boolean rollback) throws SQLException {
        synchronized (lock) {
            if (rollback) {
                // 标记缓存为已回滚
                Cache cc = CacheContext.get().getCurrentCache();
                // Only a RollbackableCache is flagged; other caches are left unchanged.
                if (cc instanceof RollbackableCache) {
                    ((RollbackableCache) cc).setRollbacked(true);
                }
            }

            // Statements are closed first, and connections are closed in finally so that they are
            // released even if closing a statement throws.
            try {
                // close statement
                for (Statement stmt : stmtSet) {
                    if (!stmt.isClosed()) {
                        stmt.close();
                    }
                }
                stmtSet.clear();
            } finally {
                // close connection; a failing one does not keep the others open, its error is
                // thrown after all are closed.
                SQLException error = null;
                for (Connection con : conList) {
                    try {
                        // Every connection is closed under the route fixed by the first add.
                        connectionHolder.closeConnection(dbRoute, con, rollback);
                    } catch (SQLException e) {
                        if (error == null) {
                            error = e;
                        } else {
                            error.addSuppressed(e);
                        }
                    }
                }
                conList.clear();
                if (error != null) {
                    throw error;
                }
            }
        }
    }

    public void clear() {
        // Drops the tracked objects without closing them.
        stmtSet.clear();
        conList.clear();
    }
}

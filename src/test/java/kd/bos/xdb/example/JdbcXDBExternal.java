/*
 * Gives the library a helper that runs its own SQL outside the caller's connections, one JDBC
 * connection per route. doRequiresNew or doNotSupported sets the mode and tag. Connections are
 * then opened lazily per route, with auto-commit on only in the not-supported mode. doExecute and
 * doQuery bind the parameters and wrap SQLException in IllegalStateException. close commits, or
 * after markRollback rolls back, each transactional connection, closes it, and then runs the
 * registered close listeners.
 */
package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.util.Closeable;

/**
 * The caller's external-transaction helper: runs SQL on a route in a connection of its own.
 * requiresNew opens a transaction per route that close commits (or rolls back after markRollback);
 * notSupported runs each statement in auto-commit mode.
 */
public class JdbcXDBExternal extends XDBExternal {

    /**
     * Opened on first use per route and kept until close.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    private final List<Closeable> closeListeners = new ArrayList<>();
    /**
     * Must be set before the first statement, because auto-commit is fixed when a connection is
     * opened.
     */
    private boolean transactional;
    private boolean rollback;
    private String tag;

    @Override
    protected void doRequiresNew(String tag) {
        this.tag = tag;
        this.transactional = true;
    }

    @Override
    protected void doNotSupported(String tag) {
        this.tag = tag;
        this.transactional = false;
    }

    @Override
    protected void addCloseableListener(Closeable listener) {
        closeListeners.add(listener);
    }

    @Override
    public void markRollback() {
        rollback = true;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public void close() {
        try {
            for (Connection con : connections.values()) {
                // In auto-commit mode there is nothing to commit, so the connection is only
                // closed.
                if (transactional) {
                    if (rollback) {
                        con.rollback();
                    } else {
                        con.commit();
                    }
                }
                con.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            // The map is cleared and the listeners run even when a commit or close fails.
            connections.clear();
            for (Closeable listener : closeListeners) {
                listener.close();
            }
        }
    }

    private Connection connection(String dbRoute) throws SQLException {
        Connection con = connections.get(dbRoute);
        if (con == null) {
            con = JdbcRoutes.open(dbRoute);
            // Example: after doRequiresNew, auto-commit is false, so the statements wait for close
            // to commit or roll back.
            con.setAutoCommit(!transactional);
            connections.put(dbRoute, con);
        }
        return con;
    }

    private PreparedStatement prepare(String dbRoute, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(dbRoute).prepareStatement(sql);
        // A null array binds nothing; JDBC indexes start at 1, so params[0] binds to the first
        // placeholder.
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    @Override
    protected boolean doExecute(String dbRoute, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(dbRoute, sql, params)) {
            // Returns true only when the first result is a ResultSet, as PreparedStatement.execute
            // defines.
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
        // The result set is closed once the consumer returns, so the consumer must read everything
        // inside accept.
        try (PreparedStatement ps = prepare(dbRoute, sql, params); ResultSet rs = ps.executeQuery()) {
            rsConsumer.accept(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isUseTheSameDatabase(String... dbRoutes) {
        // Routes count as the same database when their JDBC URLs match the first one: "main" and
        // any other non-pg route both give the "test" database, while "archive" gives
        // test_archive. With no routes, the loop never runs and the result is true.
        for (String route : dbRoutes) {
            if (!JdbcRoutes.url(route).equals(JdbcRoutes.url(dbRoutes[0]))) {
                return false;
            }
        }
        return true;
    }
}

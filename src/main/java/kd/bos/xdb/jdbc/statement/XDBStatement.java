package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;

/**
 * Creates the statements XDB runs: sets the query timeout, registers each one for
 * closing with its unit of work, and tells the registered listener (ExtInit hands the statement to
 * the current ExtContext).
 */
public class XDBStatement {

    private static final XDBStatement instance = new XDBStatement();

    private static volatile Consumer<Statement> createdListener;

    public static XDBStatement get() {
        return instance;
    }

    /**
     * Sets the listener told about every statement created here.
     */
    public static void setCreatedListener(Consumer<Statement> listener) {
        createdListener = listener;
    }

    public Statement createStatement(AutoCloseSet autoCloseSet, Connection con, int queryTimeoutSeconds)
            throws SQLException {
        Statement stmt = con.createStatement();
        try {
            setTimeout(stmt, queryTimeoutSeconds);
        } catch (SQLException | RuntimeException e) {
            stmt.close();
            throw e;
        }
        if (autoCloseSet != null) {
            autoCloseSet.add(stmt);
        }
        created(stmt);
        return stmt;
    }

    /**
     * A timeout of 0 or less, or Integer.MAX_VALUE, leaves the statement without a limit.
     */
    static void setTimeout(Statement stmt, int queryTimeoutSeconds) throws SQLException {
        if (queryTimeoutSeconds > 0 && queryTimeoutSeconds != Integer.MAX_VALUE) {
            stmt.setQueryTimeout(queryTimeoutSeconds);
        }
    }

    /**
     * Sets the configured query fetch size. Not on MySQL: its driver then streams the result, which
     * would hold the connection that XDB shares between shard queries once executeQuery returns.
     */
    static void setQueryFetchSize(Statement stmt) throws SQLException {
        int fetchSize = XDBConfig.get().getQueryFetchSize();
        if (fetchSize > 0 && ConnectionProvider.get().getConnectionHolder().getDBType() != DBType.mysql) {
            stmt.setFetchSize(fetchSize);
        }
    }

    static void created(Statement stmt) {
        Consumer<Statement> listener = createdListener;
        if (listener != null) {
            listener.accept(stmt);
        }
    }
}

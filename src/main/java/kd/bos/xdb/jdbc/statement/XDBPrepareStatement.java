/*
 * Prepares each statement on the given connection. When action metrics are on, its SQL is recorded
 * in the collector first. The statement then gets the query timeout and the configured fetch size,
 * which is skipped on MySQL. Finally it is handed to a holder that will close it and reported to
 * XDBStatement's created listener. The two prepareStatement overloads share prepare and differ
 * only in that holder.
 */
package kd.bos.xdb.jdbc.statement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Prepares the statements XDB runs, like XDBStatement, with the configured query fetch size, and collects the SQL into the metrics when
 * action metrics are on.
 */
public class XDBPrepareStatement {

    /**
     * A single shared instance with no fields, so one object can serve every thread.
     */
    private static final XDBPrepareStatement instance = new XDBPrepareStatement();

    public static XDBPrepareStatement get() {
        return instance;
    }

    /**
     * If prepare throws, nothing is added to autoCloseSet and the listener is not told. A null
     * autoCloseSet leaves closing to the caller.
     */
    public PreparedStatement prepareStatement(AutoCloseSet autoCloseSet, Connection con, String sql,
                                              int queryTimeoutSeconds, MetricsCollector mc) throws SQLException {
        PreparedStatement ps = prepare(con, sql, queryTimeoutSeconds, mc);
        if (autoCloseSet != null) {
            autoCloseSet.add(ps);
        }
        XDBStatement.created(ps);
        return ps;
    }

    /**
     * The same steps as the AutoCloseSet overload, but the statement goes to an ErrorClose.
     */
    public PreparedStatement prepareStatement(ErrorClose errorClose, Connection con, String sql,
                                              int queryTimeoutSeconds, MetricsCollector mc) throws SQLException {
        PreparedStatement ps = prepare(con, sql, queryTimeoutSeconds, mc);
        if (errorClose != null) {
            errorClose.add(ps);
        }
        XDBStatement.created(ps);
        return ps;
    }

    private PreparedStatement prepare(Connection con, String sql, int queryTimeoutSeconds, MetricsCollector mc)
            throws SQLException {
        if (mc != null && mc.isActionMetricEnabled()) {
            // Shard statements are prepared on several threads into one collector.
            synchronized (mc) {
                // The SQL is recorded before con.prepareStatement runs, so it is collected even
                // when preparing fails.
                mc.collectSQL(sql);
            }
        }
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            XDBStatement.setTimeout(ps, queryTimeoutSeconds);
            XDBStatement.setQueryFetchSize(ps);
        } catch (SQLException | RuntimeException e) {
            // No holder has the statement yet, so it is closed here before rethrowing, or it would
            // stay open.
            ps.close();
            throw e;
        }
        return ps;
    }
}

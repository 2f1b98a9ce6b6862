/*
 * Static entry points that run XDB operations under a given ExtContext. Most of them install the
 * context on the current thread with setupThread and open a MetricsCollector before calling the
 * shared XDB instance. On any exception they mark the performance metric as an execute error and
 * log the call stack, then rethrow. The try-with-resources blocks close the collector first and
 * then restore the thread's previous context.
 */
package kd.bos.xdb.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public class ExtXDB {
    /**
     * One XDB instance, obtained when the class loads and shared by every method.
     */
    private static XDB xdb = XDB.get();

    public static QueryTimeout timeout(int seconds) {
        return xdb.timeout(seconds);
    }

    private static void logQueryMetricsCallStack(MetricsCollector mc, String msg) {
        // Does nothing unless performance metrics are enabled on the collector. msg is appended
        // after "Execute error: " in the logged call stack.
        if (mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
            pm.setExecuteError(true);
            pm.setMetricFlag(MetricFlagEnum.executeError);
            pm.logCallStack("Execute error: " + msg);
        }
    }

    /**
     * Runs arbitrary work under ctx. The exception from callable is rethrown unchanged after being
     * logged with the label call.
     */
    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return callable.call();
                } catch (Exception e) {
                    // Rethrowing the caught exception keeps its original type, and the enclosing
                    // blocks still close the collector and the context afterwards.
                    logQueryMetricsCallStack(mc, "call");
                    throw e;
                }
            }
        }
    }

    /**
     * Calls XDB directly, without setupThread or a new collector, so it runs under whatever
     * context and collector are already current on the thread. Errors are logged on
     * MetricsCollector.getCurrent().
     */
    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        try {
            return xdb.query(sql, params);
        } catch (Exception e) {
            logQueryMetricsCallStack(MetricsCollector.getCurrent(), sql);
            throw e;
        }
    }

    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.extractSQLs(sql, params);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, sql);
                    throw e;
                }
            }
        }
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.update(sql, params);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, sql);
                    throw e;
                }
            }
        }
    }

    public static boolean execute(ExtContext ctx, String sql, Object... params) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.execute(sql, params);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, sql);
                    throw e;
                }
            }
        }
    }

    /**
     * Each executeBatch overload covers the whole batch with a single context setup and a single
     * collector.
     */
    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.executeBatch(sql, paramsList);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, sql);
                    throw e;
                }
            }
        }
    }

    public static int[] executeBatch(ExtContext ctx, String sql) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.executeBatch(sql);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, sql);
                    throw e;
                }
            }
        }
    }

    public static boolean existTable(ExtContext ctx, String tableName) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.existTable(tableName);
                } catch (Exception e) {
                    // Error messages for table lookups carry the operation name and the table name
                    // instead of SQL.
                    logQueryMetricsCallStack(mc, "existTable " + tableName);
                    throw e;
                }
            }
        }
    }

    public static String[] getExistShardingTables(ExtContext ctx, String tableName) throws SQLException {
        try (ExtContextThreadCloser closer = ctx.setupThread()) {
            try (MetricsCollector mc = MetricsCollector.createCollector()) {
                try {
                    return xdb.getExistShardingTables(tableName);
                } catch (Exception e) {
                    logQueryMetricsCallStack(mc, "getExistShardingTables " + tableName);
                    throw e;
                }
            }
        }
    }
}

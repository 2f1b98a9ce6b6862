/*
 * Gathers SQL execution metrics for nested calls on one thread. `getCurrent` lazily builds a root
 * collector, which fixes the trace id, the id counter and the shared SQL text list.
 * `createCollector` and `subCollector` build children that inherit these, sit one level deeper and
 * become the thread's current collector. Closing a collector restores its parent as current. Only
 * when the root, which is the first entry of the thread list, is closed does the code clear the
 * thread state, compute total times, export metrics of sharding collectors and notify listeners.
 * Children therefore must be closed before the root, or they miss the export.
 */
package kd.bos.xdb.xpm.metrics.collector;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.feature.IgnoredSQLFeature;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.listener.MetricsListenerContext;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 监控统计收集器
 */
public final class MetricsCollector implements AutoCloseable {
    /**
     * Fixed when the root is built, from `XpmConfig.isEnabled`, and copied by every child, so a
     * configuration change mid-request does not alter a running collector tree.
     */
    boolean xpmEnabled;
    // 请求开始时间
    private long beginTime;

    /**
     * Counter shared by the whole tree. For example, the root takes id 0, its first child takes 1
     * with parentId 0, and that child's own child takes 2 with parentId 1.
     */
    private AtomicInteger idSeq;

    private final SQLFeature sqlFeature;

    /**
     * One list shared by the whole tree: it is created only on the root, and each child copies the
     * parent's reference at construction. A child whose parent had no list never collects SQL
     * text.
     */
    private List<String> allSQL;

    private ActionMetric actionMetric;
    private PerformanceMetric performanceMetric;
    private final MetricsCollector parent;

    private MetricsCollector(MetricsCollector parent) {
        this.parent = parent;
        // With XDB off, `sqlFeature` is the shared ignored instance and no metric objects exist.
        // Every collect method is then a no-op, and `close` does not export this collector's
        // metrics.
        if (XDBConfig.isXDBEnabled()) {
            int parentId;
            String traceId;
            int level;
            if (parent == null) {
                parentId = -1;
                idSeq = new AtomicInteger();
                traceId = TraceIdUtil.getCurrentTraceIdString();
                // Reuses the thread's trace id when present; otherwise it creates one and installs
                // it so later code on the thread shares it.
                if(traceId == null || traceId.isEmpty()) {
                    traceId = TraceIdUtil.createTraceIdString();
                    TraceIdUtil.setCurrentTraceId(traceId);
                }
                xpmEnabled = XpmConfig.isEnabled();
                if(xpmEnabled) {
                    allSQL = new LinkedList<>();
                }
                level = 0;
            } else {
                parentId = parent.sqlFeature.getId();
                idSeq = parent.idSeq;
                // The parent's counter can be null when the parent was built with XDB disabled, so
                // the child starts a fresh counter at 0.
                if (idSeq == null) {
                    idSeq = new AtomicInteger();
                }
                allSQL = parent.allSQL;
                traceId = parent.sqlFeature.getTraceId();
                xpmEnabled = parent.xpmEnabled;
                level = parent.sqlFeature.getLevel() + 1;
            }
            beginTime = System.currentTimeMillis();

            // Turning a hint on later creates the matching metric object on demand. Turning it off
            // again leaves an existing metric in place.
            sqlFeature = new SQLFeature(idSeq.getAndIncrement(), parentId, traceId, level) {
                @Override
                public void setWithActionMetricHint(boolean withActionMetricHint) {
                    super.setWithActionMetricHint(withActionMetricHint);
                    if (withActionMetricHint && actionMetric == null) {
                        actionMetric = new ActionMetric();
                        ensureCreateAllSQL();
                    }
                }

                @Override
                public void setWithPerformanceMetricHint(boolean withPerformanceMetricHint) {
                    super.setWithPerformanceMetricHint(withPerformanceMetricHint);
                    if (withPerformanceMetricHint && performanceMetric == null) {
                        performanceMetric = new PerformanceMetric();
                    }
                }

            };
            // Metrics are inherited: when XPM is on or the parent already carries a metric, the
            // child gets its own one up front.
            if (xpmEnabled || (parent != null && parent.actionMetric != null)) {
                actionMetric = new ActionMetric();
                ensureCreateAllSQL();
            }
            if (xpmEnabled || (parent != null && parent.performanceMetric != null)) {
                performanceMetric = new PerformanceMetric();
            }
        } else {
            sqlFeature = IgnoredSQLFeature.INSTANCE;
        }
    }

    private void ensureCreateAllSQL() {
        // Only the root (parentId -1) may allocate the list, because children hold the reference
        // they copied at construction.
        if (allSQL == null && sqlFeature.getParentId() == -1) {
            allSQL = new LinkedList<>();
        }
    }


    /**
     * 收集执行花费时间, 如果没有使能此metric, 返回的是空操作. 不支持多线程并发调用.
     */
    public StatTimeStamp collectExecuteSpent() {
        // The returned closure captures the start time, and each call adds the elapsed time to
        // `executeSpent`. For example, with a start at 1000 ms and a call at 1250 ms, 250 is
        // added; calling it twice adds twice.
        if (isPerformanceMetricEnabled()) {
            long ts = System.currentTimeMillis();
            return () -> {
                performanceMetric.setExecuteSpent(performanceMetric.getExecuteSpent() + (System.currentTimeMillis() - ts));
            };
        }
        return StatTimeStamp.empty;
    }

    /**
     * 收集执行花费时间, 如果没有使能此metric, 返回的是空操作. 支持多线程并发调用.
     */
    public StatTimeStamp collectExecuteSpentSync() {
        if (isPerformanceMetricEnabled()) {
            long ts = System.currentTimeMillis();
            return () -> {
                // Locking on the metric object keeps the read-add-write atomic among closures
                // built by this method. Updates made through `collectExecuteSpent` do not take
                // this lock.
                synchronized (performanceMetric) {
                    performanceMetric.setExecuteSpent(performanceMetric.getExecuteSpent() + (System.currentTimeMillis() - ts));
                }
            };
        }
        return StatTimeStamp.empty;
    }

    public boolean isActionMetricEnabled() {
        return actionMetric != null;
    }

    public boolean isPerformanceMetricEnabled() {
        return performanceMetric != null;
    }

    public SQLFeature sqlFeature() {
        return sqlFeature;
    }

    public ActionMetric actionMetric() {
        return actionMetric;
    }

    public PerformanceMetric performanceMetric() {
        return performanceMetric;
    }

    public List<String> getAllSQL() {
        // Read-only view when collecting, and an empty list otherwise.
        return allSQL == null ? Collections.emptyList() : Collections.unmodifiableList(allSQL);
    }

    /**
     * Writes a header "#id/parentId" and the SQL, both indented by one tab per level, including
     * after each embedded newline. For example, level 2, id 3, parent 1 and "a\nb" become
     * "\t\t#3/1\n\t\ta\n\t\tb".
     */
    public void collectSQL(String sql) {
        if (allSQL != null) {
            StringBuilder sb = new StringBuilder(sql.length() + 20);
            int level = sqlFeature.getLevel();
            for(int i = 0; i < level; i++) {
                sb.append('\t');
            }
            String indent = sb.toString();
            sb.append('#').append(sqlFeature.getId()).append('/').append(sqlFeature.getParentId());
            sb.append('\n').append(indent).append(sql.replaceAll("\n", "\n" + indent));
            allSQL.add(sb.toString());
        }
    }

    public Metrics exportMetrics() {
        return new QueryMetrics(sqlFeature, performanceMetric);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(2048);
        sb.append(sqlFeature);
        if (performanceMetric != null) {
            sb.append("\n").append(performanceMetric);
        }
        if (actionMetric != null) {
            sb.append("\n").append(actionMetric);
        }
        return sb.toString();
    }

    public MetricsCollector subCollector() {
        MetricsCollector mc = new MetricsCollector(this);
        // The child becomes current in any case, but joins the thread list only when this
        // condition holds. A child left out of the list is never timed, exported or passed to
        // listeners.
        if(!XpmConfig.isIgnoreCollectorAll() || xpmEnabled || XpmConfig.isEnabled() || isActionMetricEnabled() || isPerformanceMetricEnabled()) {
            thAll.get().add(mc);
        }
        thCur.set(mc);
        return mc;
    }

    @Override
    public void close() {
        // Any collector's close restores its parent as current, but only the first entry of the
        // list, the root, goes on to finish the tree.
        thCur.set(parent);
        LinkedList<MetricsCollector> list = thAll.get();
        if (list.getFirst() != this) {
            return;
        }
        // Clearing both thread locals means the next `getCurrent` on this thread starts a new root
        // and trace.
        thAll.remove();
        thCur.remove();
        if(xpmEnabled || XpmConfig.isEnabled() || (!list.isEmpty() && (list.getFirst().isActionMetricEnabled() || list.getFirst().isPerformanceMetricEnabled()))) {
            long now = System.currentTimeMillis();
            for (MetricsCollector mc : list) {
                // Time runs from each collector's construction to the root's close. For example, a
                // root built at 0 ms, a child at 100 ms and a close at 500 ms give the child 400.
                if (mc.isPerformanceMetricEnabled()) {
                    mc.performanceMetric.setTotalSpent(now - mc.beginTime);
                }

                // Non-sharding collectors still get their total time but export nothing.
                if(!mc.sqlFeature().isSharding()) {
                    continue;
                }

                if (mc.isActionMetricEnabled()) {
                    ExporterService.exportMetrics(mc.sqlFeature);
                }

                if (mc.isPerformanceMetricEnabled()) {
                    // For example, a total of 6000 ms against the default 5000 ms logs the call
                    // stack and sets the flag before the query metrics are exported.
                    if (mc.performanceMetric.getTotalSpent() > XpmConfig.getAlarmTotalSpent()) {
                        mc.performanceMetric.logCallStack("TotalSpent over limit (" + mc.performanceMetric.getTotalSpent() + ">" + XpmConfig.getAlarmTotalSpent() + "ms)");
                        mc.performanceMetric.setMetricFlag(MetricFlagEnum.totalSpentOverLimit);
                    }
                    ExporterService.exportMetrics(mc.exportMetrics());
                }

                if (mc.isActionMetricEnabled()) {
                    ExporterService.exportMetrics(mc.actionMetric);
                }
            }
            MetricsListenerContext ctx = MetricsListenerContext.get();
            // Listeners receive the root's SQL list, which the whole tree shares, and all listed
            // collectors in creation order.
            if (ctx != null || MetricsListenerContext.getGlobalMetricsListener() != null) {
                MetricsCollector[] mcs = list.toArray(new MetricsCollector[list.size()]);
                if (ctx != null) {
                    ctx.getMetricsListener().onExecuted(mcs[0].getAllSQL(), mcs);
                }
                if (MetricsListenerContext.getGlobalMetricsListener() != null) {
                    MetricsListenerContext.getGlobalMetricsListener().onExecuted(mcs[0].getAllSQL(), mcs);
                }
            }
        }
    }

    /**
     * Per thread: `thAll` holds the root first, then registered children in creation order;
     * `thCur` points at the innermost open collector.
     */
    private static ThreadLocal<LinkedList<MetricsCollector>> thAll = ThreadLocals.create();
    private static ThreadLocal<MetricsCollector> thCur = ThreadLocals.create();

    /**
     * With no current collector this returns the root, not a child. Unlike `subCollector`, whether
     * to register the child depends on the root's metrics, not on the caller's.
     */
    public static MetricsCollector createCollector() {
        MetricsCollector parent = thCur.get();
        if(parent == null) {
            return getCurrent();
        }
        MetricsCollector mc = new MetricsCollector(parent);
        LinkedList<MetricsCollector> list = thAll.get();
        if(!XpmConfig.isIgnoreCollectorAll() || XpmConfig.isEnabled() || (!list.isEmpty() && (list.getFirst().isActionMetricEnabled() || list.getFirst().isPerformanceMetricEnabled()))) {
            thAll.get().add(mc);
        }
        thCur.set(mc);
        return mc;
    }

    public static MetricsCollector getCurrent() {
        MetricsCollector mc = thCur.get();
        if (mc == null) {
            mc = new MetricsCollector(null);
            thCur.set(mc);
            LinkedList<MetricsCollector> list = new LinkedList<>();
            list.add(mc);
            thAll.set(list);
        }
        return mc;
    }

    /**
     * Changes only the current pointer. The thread list is left untouched, so the collector is not
     * registered for export on this thread.
     */
    public static void setCurrent(MetricsCollector cur) {
        thCur.set(cur);
    }

}

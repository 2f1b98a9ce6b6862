package kd.bos.xdb.xpm.exporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.alarm.AlarmService;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * Exports collected metrics. Each exported statement is first checked for alarms. With export
 * type log, metrics wait in a queue of at most xdb.xpm.export.queue entries (more are dropped and
 * counted) and a daemon thread writes them to the log every xdb.xpm.export.interval
 * milliseconds: each metric when xdb.xpm.export.logEachMetrics is on, and always the per-SQL
 * statistics (count, total, max, execute spent, errors) of the SQL met in that interval. The
 * statistics accumulate; when xdb.xpm.clean.enable is on, every xdb.xpm.clean.interval seconds
 * they are cut to the xdb.xpm.clean.topRemain SQL of largest total spent. With export type dummy,
 * metrics are dropped.
 */
public final class ExporterService {
    private static final Logger log = LoggerFactory.getLogger(ExporterService.class);

    private static final ConcurrentLinkedQueue<Metrics> queue = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger queued = new AtomicInteger();
    private static final AtomicLong dropped = new AtomicLong();

    /** Cumulative statistics by SQL; touched by the exporter thread only. */
    private static final Map<String, SQLStat> sqlStats = new HashMap<>();

    private static volatile Thread thread;

    private ExporterService() {
    }

    private static final class SQLStat {
        final String sql;
        long count;
        long totalSpent;
        long maxSpent;
        long executeSpent;
        long errors;

        SQLStat(String sql) {
            this.sql = sql;
        }

        void add(PerformanceMetric pm) {
            count++;
            totalSpent += pm.getTotalSpent();
            maxSpent = Math.max(maxSpent, pm.getTotalSpent());
            executeSpent += pm.getExecuteSpent();
            if (pm.isExecuteError()) {
                errors++;
            }
        }

        @Override
        public String toString() {
            return "count=" + count + ", totalSpent=" + totalSpent + "ms, avgSpent=" + (totalSpent / count)
                    + "ms, maxSpent=" + maxSpent + "ms, executeSpent=" + executeSpent + "ms, errors=" + errors
                    + ", sql=" + sql;
        }
    }

    /**
     * Starts the exporter thread once; later calls do nothing.
     */
    public static void start() {
        if (thread != null) {
            return;
        }
        synchronized (ExporterService.class) {
            if (thread != null) {
                return;
            }
            Thread t = new Thread(ExporterService::run, "XDB-xpm-exporter");
            t.setDaemon(true);
            t.start();
            thread = t;
        }
    }

    public static void exportMetrics(Metrics metrics) {
        if (metrics == null) {
            return;
        }
        if (metrics instanceof QueryMetrics) {
            AlarmService.check((QueryMetrics) metrics);
        }
        if (XpmConfig.getExportType() == ExporterType.dummy) {
            return;
        }
        start();
        if (queued.incrementAndGet() > XpmConfig.getExportQueue()) {
            queued.decrementAndGet();
            dropped.incrementAndGet();
            return;
        }
        queue.offer(metrics);
    }

    private static void run() {
        long lastExport = System.currentTimeMillis();
        long lastClean = lastExport;
        while (true) {
            // Wakes at least every 100 ms, so a changed interval takes effect within 100 ms.
            long interval = XpmConfig.getExportInterval();
            try {
                Thread.sleep(Math.max(1L, Math.min(interval, 100L)));
            } catch (InterruptedException e) {
                return;
            }
            try {
                long now = System.currentTimeMillis();
                if (now - lastExport >= XpmConfig.getExportInterval()) {
                    lastExport = now;
                    export();
                    AlarmService.flush();
                }
                if (XpmConfig.isEnableMetricClean() && now - lastClean >= XpmConfig.getCleanInterval() * 1000L) {
                    lastClean = now;
                    clean(XpmConfig.getTopRemain());
                }
            } catch (Throwable t) {
                log.warn("XPM export failed", t);
            }
        }
    }

    private static void export() {
        List<Metrics> list = new ArrayList<>();
        Metrics m;
        while ((m = queue.poll()) != null) {
            queued.decrementAndGet();
            list.add(m);
        }
        long droppedCount = dropped.getAndSet(0);
        if (list.isEmpty() && droppedCount == 0) {
            return;
        }
        // The type may have changed to dummy since the metrics were queued.
        if (XpmConfig.getExportType() != ExporterType.log) {
            return;
        }
        boolean each = XpmConfig.isExportLogEachMetrics();
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, SQLStat> touched = new LinkedHashMap<>();
        for (Metrics metrics : list) {
            counts.merge(metrics.getMetricsName(), 1, Integer::sum);
            if (each) {
                log.info("XPM metrics: {}", metrics);
            }
            if (metrics instanceof QueryMetrics) {
                QueryMetrics qm = (QueryMetrics) metrics;
                PerformanceMetric pm = qm.getPerformanceMetric();
                if (pm != null) {
                    String sql = String.valueOf(qm.getSqlFeature().getSql());
                    SQLStat stat = sqlStats.computeIfAbsent(sql, SQLStat::new);
                    stat.add(pm);
                    touched.put(sql, stat);
                }
            }
        }
        StringBuilder sb = new StringBuilder(256 + touched.size() * 128);
        sb.append("XPM export: ").append(list.size()).append(" metrics ").append(counts);
        if (droppedCount > 0) {
            sb.append(", dropped (queue full, xdb.xpm.export.queue=").append(XpmConfig.getExportQueue())
                    .append("): ").append(droppedCount);
        }
        List<SQLStat> stats = new ArrayList<>(touched.values());
        stats.sort((a, b) -> Long.compare(b.totalSpent, a.totalSpent));
        for (SQLStat stat : stats) {
            sb.append("\n\t").append(stat.toString().replace("\n", "\n\t"));
        }
        log.info(sb.toString());
    }

    private static void clean(long topRemain) {
        if (sqlStats.size() > topRemain) {
            List<SQLStat> stats = new ArrayList<>(sqlStats.values());
            stats.sort((a, b) -> Long.compare(b.totalSpent, a.totalSpent));
            sqlStats.clear();
            for (int i = 0; i < topRemain && i < stats.size(); i++) {
                SQLStat stat = stats.get(i);
                sqlStats.put(stat.sql, stat);
            }
        }
        AlarmService.clean(topRemain);
    }
}

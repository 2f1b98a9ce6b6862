package kd.bos.xdb.xpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.exporter.alarm.AlarmService;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.listener.MetricsListenerContext;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * The xdb.xpm settings taking effect on the collectors, the exporter and the alarms (no database;
 * what is exported and alarmed is read from the log, slf4j-simple on System.err).
 */
class MetricsTest {

    private static final String[] KEYS = { "xdb.xpm.enable", "xdb.xpm.alarm.totalSpent", "xdb.xpm.alarm.type",
            "xdb.xpm.alarm.enable", "xdb.xpm.alarm.executeError", "xdb.xpm.alarm.distinctSqlMetric",
            "xdb.xpm.export.type", "xdb.xpm.export.queue", "xdb.xpm.export.interval" };

    /** Starts from a clean thread (no collector or listener of another test) and the default settings. */
    @BeforeEach
    void clean() {
        ThreadLocals.release();
        defaults();
    }

    @AfterEach
    void defaults() {
        for (String key : KEYS) {
            ConfigurationUtil.setProperty(key, null);
        }
    }

    /** Runs r and returns what it logged to System.err meanwhile, waiting up to waitMillis for the text until. */
    private static String logged(Runnable r, String until, long waitMillis) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            r.run();
            for (long end = System.currentTimeMillis() + waitMillis; !out.toString().contains(until)
                    && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    private static String logged(Runnable r) {
        return logged(r, "", 0);
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static QueryMetrics metrics(String sql, MetricFlagEnum... flags) {
        SQLFeature sf = new SQLFeature(0, -1, "trace", 0);
        sf.setSql(sql);
        PerformanceMetric pm = new PerformanceMetric();
        for (MetricFlagEnum flag : flags) {
            pm.setMetricFlag(flag);
        }
        return new QueryMetrics(sf, pm);
    }

    /**
     * One sharded statement's collectors as the listener gets them on close: null when xdb.xpm.enable
     * is off, else the root's performance flags (over xdb.xpm.alarm.totalSpent or not).
     */
    private static Set<MetricFlagEnum> collect(String enable, String totalSpent) throws InterruptedException {
        if (XDBConfig.getXDBEnableSupplier() == null) {
            XDBConfig.setupXDBEnable(() -> true);
        }
        ConfigurationUtil.setProperty("xdb.xpm.enable", enable);
        ConfigurationUtil.setProperty("xdb.xpm.alarm.totalSpent", totalSpent);
        ConfigurationUtil.setProperty("xdb.xpm.alarm.enable", "false");
        List<MetricsCollector[]> calls = new ArrayList<>();
        try (MetricsListenerContext ctx = MetricsListenerContext.create((sql, mcs) -> calls.add(mcs))) {
            MetricsCollector mc = MetricsCollector.getCurrent();
            mc.sqlFeature().setSharding(true);
            mc.sqlFeature().setSql("select fid from t_t8");
            Thread.sleep(3);
            mc.close();
        }
        if (calls.isEmpty()) {
            return null;
        }
        assertEquals(1, calls.size());
        return calls.get(0)[0].performanceMetric().getMetricFlags();
    }

    @Test
    void enableSwitchAndTotalSpentThreshold() throws InterruptedException {
        assertNull(collect("false", "0"), "no metrics and no listener call while xpm is off");
        assertTrue(collect("true", "0").contains(MetricFlagEnum.totalSpentOverLimit));
        assertFalse(collect("true", "60000").contains(MetricFlagEnum.totalSpentOverLimit));
    }

    /**
     * With export type log, at most xdb.xpm.export.queue metrics wait for the exporter; the rest are
     * dropped and reported with the next export.
     */
    @Test
    void exporterQueueDropsBeyondItsLimit() throws InterruptedException {
        // What another test left queued is dropped first (type dummy) by an export at once.
        ConfigurationUtil.setProperty("xdb.xpm.export.interval", "1");
        Thread.sleep(300);
        ConfigurationUtil.setProperty("xdb.xpm.alarm.enable", "false");
        ConfigurationUtil.setProperty("xdb.xpm.export.type", "log");
        ConfigurationUtil.setProperty("xdb.xpm.export.queue", "2");
        ConfigurationUtil.setProperty("xdb.xpm.export.interval", "600000");
        String sql = "select fid from t_t8_queue";
        String log = logged(() -> {
            for (int i = 0; i < 5; i++) {
                ExporterService.exportMetrics(metrics(sql));
            }
            ConfigurationUtil.setProperty("xdb.xpm.export.interval", "1");
        }, sql, 5000);
        assertTrue(log.contains("XPM export: 2 metrics"), log);
        assertTrue(log.contains("dropped (queue full, xdb.xpm.export.queue=2): 3"), log);
        assertTrue(log.contains("count=2, ") && log.contains(sql), log);
    }

    /**
     * An alarm is raised for each flagged statement, once per SQL and flag set when
     * xdb.xpm.alarm.distinctSqlMetric is on; a failure alone alarms only with
     * xdb.xpm.alarm.executeError, nothing alarms with xdb.xpm.alarm.enable off.
     */
    @Test
    void alarmOncePerSqlAndItsSwitches() {
        ConfigurationUtil.setProperty("xdb.xpm.alarm.type", "log");
        String a = "select fid from t_t8_a where fid = " + System.nanoTime();
        String b = "select fid from t_t8_b where fid = " + System.nanoTime();
        ConfigurationUtil.setProperty("xdb.xpm.alarm.distinctSqlMetric", "true");
        String log = logged(() -> {
            AlarmService.check(metrics(a, MetricFlagEnum.tooManyShardingTables));
            AlarmService.check(metrics(a, MetricFlagEnum.tooManyShardingTables));
            AlarmService.check(metrics(b, MetricFlagEnum.tooManyShardingTables));
            AlarmService.check(metrics(a, MetricFlagEnum.tooManyShardingTables, MetricFlagEnum.totalSpentOverLimit));
        });
        assertEquals(3, count(log, "XPM alarm "), log);
        assertEquals(2, count(log, "SQL: " + a), log);

        ConfigurationUtil.setProperty("xdb.xpm.alarm.distinctSqlMetric", "false");
        assertEquals(2, count(logged(() -> {
            AlarmService.check(metrics(a, MetricFlagEnum.tooManyShardingTables));
            AlarmService.check(metrics(a, MetricFlagEnum.tooManyShardingTables));
        }), "XPM alarm "));

        String failed = logged(() -> AlarmService.check(metrics(a, MetricFlagEnum.executeError)));
        ConfigurationUtil.setProperty("xdb.xpm.alarm.executeError", "true");
        String failedOn = logged(() -> AlarmService.check(metrics(a, MetricFlagEnum.executeError)));
        ConfigurationUtil.setProperty("xdb.xpm.alarm.enable", "false");
        String off = logged(() -> AlarmService.check(metrics(a, MetricFlagEnum.updateSharingField)));
        assertEquals(List.of(0, 1, 0), List.of(count(failed, "XPM alarm "), count(failedOn, "XPM alarm "),
                count(off, "XPM alarm ")));
    }
}

/*
 * Holds the XPM monitoring and alarm settings as static fields that the rest of the code reads
 * through static getters. The static initializer registers each field's configuration key with
 * `ConfigurationUtil`, passing the field's current value alongside the key and a callback that
 * overwrites the field when a value arrives. Integer, long and boolean keys are stored as given.
 * The two enum-typed keys are parsed by constant name, and any parse failure resets them to a
 * fixed constant.
 */
package kd.bos.xdb.xpm.config;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.xpm.exporter.ExporterType;
import kd.bos.xdb.xpm.exporter.alarm.AlarmType;

/**
 * Not instantiable in practice: every member is static and callers read values through the
 * getters, so a value set by a configuration callback is seen on the next getter call.
 */
public final class XpmConfig {
    private static boolean enabled = false;
    private static boolean ignoreCollectorAll = true;
    private static boolean filterShardingQuery = true;
    private static boolean alarmEnabled = true;
    private static int alarmShardingTableCount = 5;
    /**
     * Threshold in milliseconds that `MetricsCollector.close` compares each collector's total
     * spent time against. Above it, the collector is flagged and its call stack is logged.
     */
    private static int alarmTotalSpent = 5000;
    private static boolean executeError = false;
    private static boolean updateShardingField = true;
    private static boolean distinctSqlMetric = false;
    private static boolean exportLogEachMetrics = false;
    private static int exportQueue = 10000;
    /**
     * Read back through `getExportInterval`, which widens this int to long.
     */
    private static int exportInterval = 60000;
    private static ExporterType exportType = ExporterType.dummy;
    private static AlarmType alarmType = AlarmType.bill;
    private static boolean enableMetricClean = true;
    /**
     * Long rather than int because it is registered with `observeLong`.
     */
    private static long topRemain = 100_000L;
    private static int cleanInterval = 60;

    static {
        ConfigurationUtil.observeBoolean("xdb.xpm.enable", enabled, v -> enabled = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.ignoreCollectorAll", ignoreCollectorAll, v -> ignoreCollectorAll = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.filter.onlyShardingQuery", filterShardingQuery, v -> filterShardingQuery = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.enable", alarmEnabled, v -> alarmEnabled = v);
        ConfigurationUtil.observeInteger("xdb.xpm.alarm.shardingTableCount", alarmShardingTableCount, v -> alarmShardingTableCount = v);
        ConfigurationUtil.observeInteger("xdb.xpm.alarm.totalSpent", alarmTotalSpent, v -> alarmTotalSpent = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.executeError", executeError, v -> executeError = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.updateShardingField", updateShardingField, v -> updateShardingField = v);
        ConfigurationUtil.observeBoolean("xdb.xpm.alarm.distinctSqlMetric", distinctSqlMetric, v -> distinctSqlMetric = v);
        // `valueOf` is case-sensitive and exact, so any value that is not a constant name falls
        // back to `bill`. A null value does the same, because `valueOf` throws on null and the
        // catch takes any exception. For example, "Bill" or "bill " both end as `bill`.
        ConfigurationUtil.observeString("xdb.xpm.alarm.type", alarmType.name(), v -> {
            try {
                alarmType = AlarmType.valueOf(v);
            } catch(Exception e) {
                alarmType = AlarmType.bill;
            }
        });
        ConfigurationUtil.observeBoolean("xdb.xpm.export.logEachMetrics", exportLogEachMetrics, v -> exportLogEachMetrics = v);
        ConfigurationUtil.observeInteger("xdb.xpm.export.queue", exportQueue, v -> exportQueue = v);
        ConfigurationUtil.observeInteger("xdb.xpm.export.interval", exportInterval, v -> exportInterval = v);
        // Same parsing rule as the alarm type: an unknown or null export type name yields `dummy`.
        ConfigurationUtil.observeString("xdb.xpm.export.type", exportType.name(), v -> {
            try {
                exportType = ExporterType.valueOf(v);
            } catch(Exception e) {
                exportType = ExporterType.dummy;
            }
        });
        ConfigurationUtil.observeBoolean("xdb.xpm.clean.enable", enableMetricClean, v -> enableMetricClean = v);
        ConfigurationUtil.observeLong("xdb.xpm.clean.topRemain", topRemain, v -> topRemain = v);
        ConfigurationUtil.observeInteger("xdb.xpm.clean.interval", cleanInterval, v -> cleanInterval = v);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isIgnoreCollectorAll() {
        return ignoreCollectorAll;
    }

    public static boolean isFilterShardingQuery() {
        return filterShardingQuery;
    }

    public static boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public static int getAlarmShardingTableCount() {
        return alarmShardingTableCount;
    }

    public static int getAlarmTotalSpent() {
        return alarmTotalSpent;
    }

    public static boolean isAlarmExecuteError() {
        return executeError;
    }

    public static boolean isAlarmupdateShardingField() {
        return updateShardingField;
    }

    public static boolean isAlarmDistinctSqlMetric() {
        return distinctSqlMetric;
    }

    public static boolean isExportLogEachMetrics() {
        return exportLogEachMetrics;
    }

    public static int getExportQueue() {
        return exportQueue;
    }

    public static long getExportInterval() {
        return exportInterval;
    }

    public static ExporterType getExportType() {
        return exportType;
    }

    public static AlarmType getAlarmType() {
        return alarmType;
    }

    /**
     * Overwrites the alarm type directly, without touching the configuration. A later change
     * notification for "xdb.xpm.alarm.type" replaces it again.
     */
    public static void setAlarmType(AlarmType alarmType) {
        XpmConfig.alarmType = alarmType;
    }

    public static boolean isEnableMetricClean() {
        return enableMetricClean;
    }

    public static long getTopRemain() {
        return topRemain;
    }

    public static int getCleanInterval() {
        return cleanInterval;
    }
}

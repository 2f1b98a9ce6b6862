package kd.bos.xdb.xpm.exporter.alarm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.export.QueryMetrics;
import kd.bos.xdb.xpm.metrics.feature.SQLFeature;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * Raises an alarm for each exported statement whose performance metric carries a flag, following
 * XpmConfig: xdb.xpm.alarm.enable turns alarms on, xdb.xpm.alarm.executeError decides whether a
 * failed statement alarms, xdb.xpm.alarm.distinctSqlMetric alarms once per SQL and flag set
 * (until the next clean), and xdb.xpm.alarm.type picks how the alarm is raised. The thresholds
 * themselves are applied where the flags are set.
 */
public final class AlarmService {
    private static final Logger log = LoggerFactory.getLogger(AlarmService.class);

    private static final Set<String> alarmedKeys = ConcurrentHashMap.newKeySet();

    /** Bill alarms waiting for the next flush, by bill number; guarded by itself. */
    private static final Map<String, List<String>> billAlarms = new LinkedHashMap<>();
    private static int pendingBillAlarms;
    private static long droppedBillAlarms;

    private AlarmService() {
    }

    public static void check(QueryMetrics qm) {
        PerformanceMetric pm = qm.getPerformanceMetric();
        if (pm == null || !XpmConfig.isAlarmEnabled()) {
            return;
        }
        Set<MetricFlagEnum> flags = pm.getMetricFlags();
        if (flags.isEmpty()) {
            return;
        }
        if (!XpmConfig.isAlarmExecuteError() && flags.contains(MetricFlagEnum.executeError)) {
            flags = EnumSet.copyOf(flags);
            flags.remove(MetricFlagEnum.executeError);
            if (flags.isEmpty()) {
                return;
            }
        }
        SQLFeature sf = qm.getSqlFeature();
        if (XpmConfig.isAlarmDistinctSqlMetric() && !alarmedKeys.add(flags + "\n" + sf.getSql())) {
            return;
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("XPM alarm ").append(flags)
                .append(" bill=").append(pm.getBillNumber())
                .append(" traceId=").append(sf.getTraceId())
                .append(" totalSpent=").append(pm.getTotalSpent()).append("ms")
                .append("\n\tSQL: ").append(sf.getSql());
        for (String callStack : pm.getCallStacks()) {
            sb.append("\n\t").append(callStack.replace("\n", "\n\t"));
        }
        String msg = sb.toString();
        if (XpmConfig.getAlarmType() == AlarmType.log) {
            log.warn(msg);
            return;
        }
        String bill = pm.getBillNumber() == null ? "-" : pm.getBillNumber();
        synchronized (billAlarms) {
            if (pendingBillAlarms >= XpmConfig.getExportQueue()) {
                droppedBillAlarms++;
                return;
            }
            billAlarms.computeIfAbsent(bill, k -> new ArrayList<>()).add(msg);
            pendingBillAlarms++;
        }
    }

    /**
     * Writes the gathered bill alarms to the log, one entry per bill.
     */
    public static void flush() {
        Map<String, List<String>> alarms;
        long dropped;
        synchronized (billAlarms) {
            if (billAlarms.isEmpty() && droppedBillAlarms == 0) {
                return;
            }
            alarms = new LinkedHashMap<>(billAlarms);
            dropped = droppedBillAlarms;
            billAlarms.clear();
            pendingBillAlarms = 0;
            droppedBillAlarms = 0;
        }
        for (Map.Entry<String, List<String>> e : alarms.entrySet()) {
            StringBuilder sb = new StringBuilder(2048);
            sb.append("XPM alarms of bill ").append(e.getKey()).append(": ").append(e.getValue().size());
            for (String msg : e.getValue()) {
                sb.append("\n").append(msg);
            }
            log.warn(sb.toString());
        }
        if (dropped > 0) {
            log.warn("XPM alarms dropped (queue full, xdb.xpm.export.queue={}): {}", XpmConfig.getExportQueue(), dropped);
        }
    }

    /**
     * Forgets the SQL already alarmed once they are more than topRemain.
     */
    public static void clean(long topRemain) {
        if (alarmedKeys.size() > topRemain) {
            alarmedKeys.clear();
        }
    }
}

package kd.bos.xdb.xpm.exporter.alarm;

/**
 * How an alarm is raised (xdb.xpm.alarm.type).
 */
public enum AlarmType {
    /** Alarms are gathered per bill (the sharding config a statement worked on) and written to the log, grouped by bill, at each export interval. */
    bill,
    /** Each alarm is written to the log at once. */
    log
}

package kd.bos.xdb.xpm.exporter;

/**
 * Where ExporterService sends collected metrics (xdb.xpm.export.type).
 */
public enum ExporterType {
    /** Metrics are dropped. */
    dummy,
    /** Metrics are queued and written to the log at each export interval. */
    log
}

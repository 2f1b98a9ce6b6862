package kd.bos.xdb.xpm.metrics;

/**
 * A piece of collected metrics that ExporterService can export. Each kind renders itself through
 * toString for the log.
 */
public interface Metrics {

    /**
     * Short name of the metrics kind, used to count exports by kind.
     */
    default String getMetricsName() {
        Class<?> c = getClass();
        // An anonymous subclass (as MetricsCollector makes of SQLFeature) has no simple name.
        while (c.isAnonymousClass()) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
    }
}

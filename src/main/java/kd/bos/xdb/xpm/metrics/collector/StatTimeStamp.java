package kd.bos.xdb.xpm.metrics.collector;

/**
 * A started time measurement; closing it adds the elapsed time to the metric it was taken for.
 * Used with try-with-resources.
 */
@FunctionalInterface
public interface StatTimeStamp extends AutoCloseable {

    /**
     * Measures nothing, for collectors whose metric is off.
     */
    StatTimeStamp empty = () -> {
    };

    @Override
    void close();
}

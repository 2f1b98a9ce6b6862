package kd.bos.xdb.xpm.metrics.listener;

import java.util.List;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Told when a root collector closes.
 */
@FunctionalInterface
public interface MetricsListener {

    /**
     * @param allSQL     the SQL collected under the root, indented by level
     * @param collectors every registered collector of the call, the root at index 0
     */
    void onExecuted(List<String> allSQL, MetricsCollector[] collectors);
}

package kd.bos.xdb.xpm.metrics.listener;

import kd.bos.util.ThreadLocals;

/**
 * Binds a metrics listener to the current thread until closed; a global listener, when set, is
 * told about every thread's calls as well. Contexts nest: closing one restores the one it
 * replaced.
 */
public final class MetricsListenerContext implements AutoCloseable {

    private static final ThreadLocal<MetricsListenerContext> current = ThreadLocals.create();

    private static volatile MetricsListener globalMetricsListener;

    private final MetricsListener metricsListener;
    private final MetricsListenerContext previous;

    private MetricsListenerContext(MetricsListener metricsListener, MetricsListenerContext previous) {
        this.metricsListener = metricsListener;
        this.previous = previous;
    }

    public static MetricsListenerContext create(MetricsListener metricsListener) {
        MetricsListenerContext ctx = new MetricsListenerContext(metricsListener, current.get());
        current.set(ctx);
        return ctx;
    }

    /**
     * The context bound to this thread, or null.
     */
    public static MetricsListenerContext get() {
        return current.get();
    }

    public MetricsListener getMetricsListener() {
        return metricsListener;
    }

    public static MetricsListener getGlobalMetricsListener() {
        return globalMetricsListener;
    }

    @Override
    public void close() {
        if (previous == null) {
            current.remove();
        } else {
            current.set(previous);
        }
    }
}

/* Stand-in for the platform's kd.bos.trace.util.TraceIdUtil (not served by any registry): only the members this project calls. */
package kd.bos.trace.util;

import java.util.UUID;

import kd.bos.util.ThreadLocals;

/**
 * The current thread's trace id. It is kept in a {@link ThreadLocals} thread local, so a pooled
 * thread drops it on ThreadLocals.release().
 */
public final class TraceIdUtil {

    private static final ThreadLocal<String> current = ThreadLocals.create();

    private TraceIdUtil() {
    }

    /**
     * The current thread's trace id, or null when none is set.
     */
    public static String getCurrentTraceIdString() {
        return current.get();
    }

    public static void setCurrentTraceId(String traceId) {
        if (traceId == null) {
            current.remove();
        } else {
            current.set(traceId);
        }
    }

    /**
     * A new trace id (32 hex digits); it is not made current.
     */
    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

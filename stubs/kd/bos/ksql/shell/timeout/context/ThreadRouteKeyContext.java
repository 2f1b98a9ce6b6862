/* Stand-in for the platform's kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext (not served by any registry): only the members this project calls. */
package kd.bos.ksql.shell.timeout.context;

/**
 * The route key bound to the current thread. create() binds a new context over the current one;
 * close() puts the previous one back (close in reverse order of creation).
 */
public class ThreadRouteKeyContext implements AutoCloseable {

    private static final ThreadLocal<ThreadRouteKeyContext> current = new ThreadLocal<>();

    private final String routeKey;
    private final ThreadRouteKeyContext parent;

    private ThreadRouteKeyContext(String routeKey, ThreadRouteKeyContext parent) {
        this.routeKey = routeKey;
        this.parent = parent;
    }

    public static ThreadRouteKeyContext create(String routeKey) {
        ThreadRouteKeyContext ctx = new ThreadRouteKeyContext(routeKey, current.get());
        current.set(ctx);
        return ctx;
    }

    /**
     * The current thread's context, or null.
     */
    public static ThreadRouteKeyContext get() {
        return current.get();
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void close() {
        if (current.get() == this) {
            if (parent == null) {
                current.remove();
            } else {
                current.set(parent);
            }
        }
    }
}

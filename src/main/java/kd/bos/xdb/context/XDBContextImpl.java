/*
 * Keeps a per-thread chain of listener scopes: create makes a new context current with the
 * previous one as its parent, fireOnSharding notifies listeners from the innermost context
 * outward, and close clears the listeners and restores the parent.
 */
package kd.bos.xdb.context;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.engine.ShardingResult;

public final class XDBContextImpl implements XDBContext {

    private static final ThreadLocal<XDBContextImpl> th = ThreadLocals.create();

    private final XDBContextImpl parent;
    /**
     * Remembered so that close only changes the thread-local of the thread that created this
     * context.
     */
    private final Thread thread;
    private final List<ShardingListener> listeners = new ArrayList<>(2);
    private boolean closed;

    private XDBContextImpl(XDBContextImpl parent) {
        this.parent = parent;
        this.thread = Thread.currentThread();
    }

    static XDBContextImpl create() {
        XDBContextImpl ctx = new XDBContextImpl(th.get());
        th.set(ctx);
        return ctx;
    }

    /**
     * @return the innermost open context of the current thread, or null
     */
    public static XDBContextImpl get() {
        return th.get();
    }

    @Override
    public void addShardingListener(ShardingListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells this context's listeners, then those of the enclosing contexts.
     */
    public void fireOnSharding(ShardingResult... srs) {
        for (XDBContextImpl ctx = this; ctx != null; ctx = ctx.parent) {
            // Iterates over a copy, so a listener that adds listeners during its callback does not
            // break the loop.
            for (ShardingListener listener : new ArrayList<>(ctx.listeners)) {
                listener.onSharding(srs);
            }
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        listeners.clear();
        // A close from another thread, or of a context that is no longer innermost, leaves the
        // current binding untouched.
        if (Thread.currentThread() == thread && th.get() == this) {
            if (parent != null) {
                th.set(parent);
            } else {
                th.remove();
            }
        }
    }
}

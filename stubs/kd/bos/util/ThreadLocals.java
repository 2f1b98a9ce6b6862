/* Stand-in for the platform's kd.bos.util.ThreadLocals (not served by any registry): only the members this project calls. */
package kd.bos.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry of thread locals. Every thread local made by {@link #create()} is cleared for the
 * current thread by {@link #release()}, which pooled worker threads call when a task ends.
 */
public final class ThreadLocals {

    private static final List<WeakReference<ThreadLocal<?>>> all = new ArrayList<>();

    private ThreadLocals() {
    }

    public static <T> ThreadLocal<T> create() {
        ThreadLocal<T> th = new ThreadLocal<>();
        synchronized (all) {
            all.add(new WeakReference<>(th));
        }
        return th;
    }

    /**
     * Removes the current thread's value of every registered thread local.
     */
    public static void release() {
        List<ThreadLocal<?>> live = new ArrayList<>();
        synchronized (all) {
            Iterator<WeakReference<ThreadLocal<?>>> it = all.iterator();
            while (it.hasNext()) {
                ThreadLocal<?> th = it.next().get();
                if (th == null) {
                    it.remove();
                } else {
                    live.add(th);
                }
            }
        }
        for (ThreadLocal<?> th : live) {
            th.remove();
        }
    }
}

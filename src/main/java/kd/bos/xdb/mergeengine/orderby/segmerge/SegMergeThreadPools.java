package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads that build and merge the stores of a segmented merge. Threads are made as tasks come and
 * end after a minute idle; they are daemons, so they never keep the JVM alive.
 */
public final class SegMergeThreadPools {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    private static final ThreadFactory THREAD_FACTORY = r -> {
        Thread t = new Thread(r, "xdb-segmerge-" + THREAD_NO.incrementAndGet());
        t.setDaemon(true);
        return t;
    };

    private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), THREAD_FACTORY);

    private SegMergeThreadPools() {
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return POOL.submit(task);
    }
}

/*
 * Runs callables for sharded parallel work on a shared daemon thread pool. When parallel execution
 * is turned off, each callable runs right away in the caller's thread instead. The setup and clear
 * methods bracket each parallel thread's work: setup counts the query in the metrics, stamps the
 * start time and installs the execution context, and clear removes the context and logs the
 * elapsed time.
 */
package kd.bos.xdb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.thread.SetThreadName;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * 功能描述：分表分库并行时的线程池
 */
public class ParallelExecutor implements XDBLogable {
    private static final ThreadFactory tf = new ThreadFactory() {
        @SuppressWarnings("NullableProblems")
        private final ThreadGroup g = new ThreadGroup(ParallelExecutor.class.getSimpleName());

        @Override
        public Thread newThread(Runnable r) {
            return new ParallelThread(g, r);
        }
    };
    /**
     * The pool has no queue and no upper bound, so each task goes to an idle thread or to a new
     * one. Threads above the processor count end after 60 seconds idle.
     */
    private static final ExecutorService es = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            tf);

    public static <V> Future<V> submit(Callable<V> callable) {
        // When parallel execution is off, the result or any Throwable is stored in an already
        // completed Future. get() then rethrows the Throwable wrapped in ExecutionException, and
        // cancel always returns false.
        if (!XDBConfig.get().isEnableParallelExecute()) {
            Object value;
            try {
                value = callable.call();
            } catch (Throwable e) {
                value = e;
            }

            final Object ret = value;
            return new Future<V>() {
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                public boolean isCancelled() {
                    return false;
                }

                public boolean isDone() {
                    return true;
                }

                @SuppressWarnings("unchecked")
                public V get() throws InterruptedException, ExecutionException {
                    if (ret instanceof Throwable) {
                        throw new ExecutionException((Throwable) ret);
                    }
                    return (V) ret;
                }

                public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    // The task is already done, so the timeout is not used.
                    return get();
                }
            };
        }

        // The trace id is read in the caller's thread and set again inside the task, because the
        // pool thread keeps its own thread-local value.
        String traceId = TraceIdUtil.getCurrentTraceIdString();

        return es.submit(() -> {
            try {
                SetThreadName.start();
                if (StringUtils.isNotEmpty(traceId))
                    TraceIdUtil.setCurrentTraceId(traceId);
                return callable.call();
            } finally {
                SetThreadName.end();
                // Runs after every task, including a failing one, before the pool thread takes its
                // next task.
                ThreadLocals.release();
            }
        });

    }

    public static class ParallelThread extends Thread {
        private static AtomicInteger seq = new AtomicInteger();

        public ParallelThread(ThreadGroup g, Runnable r) {
            super(g, r);
            // Threads are named XDB-ParallelThread-1, -2 and so on, and as daemon threads they do
            // not keep the JVM alive.
            setName("XDB-" + ParallelThread.class.getSimpleName() + '-' + seq.incrementAndGet());
            setDaemon(true);
        }
    }

    public static void setupParallelThreadContext(ParallelTag tag, ParallelExecuteContext pec, MetricsCollector mc) {
        if (mc.isPerformanceMetricEnabled()) {
            PerformanceMetric pm = mc.performanceMetric();
            // The lock keeps increments from being lost when several threads report into the same
            // metric object.
            synchronized (pm) {
                pm.setParallelQuery(pm.getParallelQuery() + 1);
            }
        }
        parallelTimestampTH.set(System.currentTimeMillis());
        if (pec != null)
            pec.setup();
    }

    /**
     * Per-thread start time in milliseconds, set in setupParallelThreadContext and read in
     * clearParallelThreadContext.
     */
    private static final ThreadLocal<Long> parallelTimestampTH = new ThreadLocal<>();

    public static void clearParallelThreadContext(ParallelTag tag) {
        // Takes the current thread's execution context from ExtContext.
        ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
        clearParallelThreadContext(tag, pec);
    }

    public static void clearParallelThreadContext(ParallelTag tag, ParallelExecuteContext pec) {
        if (pec != null)
            pec.clear();

        // Only tags that carry SQL info are logged, with the thread, the tag, a localized
        // completion message and the tag's percentage.
        if (tag.getSqlInfo() != null) {
            String percent = tag.completeAndGetPercent();
            // This is the elapsed time since setup on the same thread; for example, a start at
            // 1000 and a clear at 1250 give 250 ms.
            long ts = System.currentTimeMillis() - parallelTimestampTH.get();
            String appendMsg = Thread.currentThread() + tag.toString()
                    + BosRes.get("bos-xdb", "ParallelExecutor_0", "\u6267\u884c\u5b8c\u6bd5", new Object[0]) + percent;
            XDBLog.logSharding(tag.getSqlInfo(), false, appendMsg, ts);
        }
    }
}

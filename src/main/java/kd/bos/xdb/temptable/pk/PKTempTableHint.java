package kd.bos.xdb.temptable.pk;

import kd.bos.util.ThreadLocals;

/**
 * Asks that primary-key IN lists longer than the threshold be passed through a temp table. The
 * hint holds on the thread that opened it until it is closed; ExtContext opens the same hint on
 * each of its parallel worker threads.
 */
public final class PKTempTableHint implements AutoCloseable {

    private static final ThreadLocal<PKTempTableHint> th = ThreadLocals.create();

    private final int threshold;
    private final PKTempTableHint previous;
    private final Thread thread;
    private boolean closed;

    private PKTempTableHint(int threshold, PKTempTableHint previous) {
        this.threshold = threshold;
        this.previous = previous;
        this.thread = Thread.currentThread();
    }

    /**
     * Opens the hint on the current thread.
     */
    public static PKTempTableHint threshold(int threshold) {
        PKTempTableHint hint = new PKTempTableHint(threshold, th.get());
        th.set(hint);
        return hint;
    }

    /**
     * @return the hint open on the current thread, or null
     */
    public static PKTempTableHint get() {
        return th.get();
    }

    public int getThreshold() {
        return threshold;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (Thread.currentThread() == thread && th.get() == this) {
            if (previous != null) {
                th.set(previous);
            } else {
                th.remove();
            }
        }
    }
}

package kd.bos.xdb.id;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for XDB's own objects: execution tags and the names of the indexes it creates. Without an
 * IDGenner from the caller, ids are built from the time in milliseconds, a random node number
 * drawn once per JVM and a per-millisecond sequence, so they rise and do not repeat across
 * restarts.
 */
public final class IDUtil {

    /** 2020-01-01T00:00:00Z, the start of the time part. */
    private static final long EPOCH = 1577836800000L;
    private static final int NODE_BITS = 10;
    private static final int SEQ_BITS = 12;
    private static final long NODE = new SecureRandom().nextInt(1 << NODE_BITS);

    private static volatile IDGenner genner;

    /** The last id handed out by the built-in generator. */
    private static final AtomicLong last = new AtomicLong();

    private IDUtil() {
    }

    public static void setIDGenner(IDGenner idGenner) {
        genner = idGenner;
    }

    public static long id() {
        IDGenner g = genner;
        return g != null ? g.genLongId() : nextLocalId();
    }

    /**
     * The id in base 36, usable inside SQL identifiers.
     */
    public static String stringId() {
        return Long.toString(id(), 36);
    }

    private static long nextLocalId() {
        while (true) {
            long prev = last.get();
            long now = System.currentTimeMillis() - EPOCH;
            long prevTime = prev >>> (NODE_BITS + SEQ_BITS);
            long next;
            if (now > prevTime) {
                next = (now << (NODE_BITS + SEQ_BITS)) | (NODE << SEQ_BITS);
            } else {
                long seq = (prev & ((1L << SEQ_BITS) - 1)) + 1;
                if (seq >= (1L << SEQ_BITS)) {
                    // The sequence of this millisecond is used up: borrow the next millisecond.
                    next = ((prevTime + 1) << (NODE_BITS + SEQ_BITS)) | (NODE << SEQ_BITS);
                } else {
                    next = (prevTime << (NODE_BITS + SEQ_BITS)) | (NODE << SEQ_BITS) | seq;
                }
            }
            if (last.compareAndSet(prev, next)) {
                return next;
            }
        }
    }
}

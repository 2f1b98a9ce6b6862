package kd.bos.xdb.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the lock XDB uses (get). Unless XDBConfig.setupDLock hands one in, that is this lock, which
 * locks within this JVM only: enough for a single node.
 */
public final class DLockImpl implements DLock {

    private static final DLockImpl local = new DLockImpl();

    private static volatile DLock dlock = local;

    private final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private DLockImpl() {
    }

    /**
     * A null dlock goes back to the in-JVM lock.
     */
    public static void setupDLock(DLock dlock) {
        DLockImpl.dlock = dlock == null ? local : dlock;
    }

    public static DLock get() {
        return dlock;
    }

    @Override
    public boolean tryLock(String key, long timeoutMillis) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public void unlock(String key) {
        ReentrantLock lock = locks.get(key);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}

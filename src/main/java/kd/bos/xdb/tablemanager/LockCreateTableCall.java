package kd.bos.xdb.tablemanager;

import java.util.Locale;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Runs a table creation under the XDB lock (DLockImpl.get(), shared by the nodes when the caller
 * set one up through XDBConfig.setupDLock) held on the table's name, so that of several concurrent
 * creators of one table only one builds it at a time; the callers re-check existence inside the
 * call.
 */
public final class LockCreateTableCall {

    /**
     * The creation to run under the lock.
     */
    @FunctionalInterface
    public interface Call {
        void call() throws Exception;
    }

    /**
     * How long a creator waits for another one to finish the same table.
     */
    private static final long LOCK_TIMEOUT_MILLIS = 120_000L;

    private LockCreateTableCall() {
    }

    /**
     * Runs call while holding the lock of name (case ignored). A checked exception thrown by call
     * reaches the caller wrapped as a runtime exception, as does a lock that cannot be taken in
     * time.
     */
    public static void lockAndCall(String name, Call call) {
        String key = "xdb.createTable#" + name.toLowerCase(Locale.ENGLISH);
        DLock lock = DLockImpl.get();
        if (!lock.tryLock(key, LOCK_TIMEOUT_MILLIS)) {
            throw ExceptionUtil.wrap("Timed out waiting for the lock to create table " + name);
        }
        try {
            call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        } finally {
            lock.unlock(key);
        }
    }
}

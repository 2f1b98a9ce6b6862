package kd.bos.xdb.dlock;

/**
 * A lock on a key shared by every node that runs XDB, such as the name of a table being created.
 * The caller hands one in through XDBConfig.setupDLock; DLockImpl is used otherwise.
 */
public interface DLock {

    /**
     * Waits up to timeoutMillis for the lock on key.
     *
     * @return true when the lock was taken
     */
    boolean tryLock(String key, long timeoutMillis);

    /**
     * Releases the lock on key taken by this thread.
     */
    void unlock(String key);
}

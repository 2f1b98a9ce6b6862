package kd.bos.xdb.cache;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;

/**
 * The caches open on a thread. The one opened last and not yet closed is the current cache.
 */
public final class CacheContext {

    private static final ThreadLocal<CacheContext> th = ThreadLocals.create();

    private final Deque<Cache> caches = new ArrayDeque<>(4);

    private CacheContext() {
    }

    public static CacheContext get() {
        CacheContext ctx = th.get();
        if (ctx == null) {
            ctx = new CacheContext();
            th.set(ctx);
        }
        return ctx;
    }

    /**
     * @return the current cache, or null when none is open
     */
    public synchronized Cache getCurrentCache() {
        return caches.peekLast();
    }

    /**
     * Opens the cache of one execution scope and makes it current until it closes.
     */
    public synchronized Cache createExecutorCache() {
        Cache cache = new RollbackableCache(this);
        caches.addLast(cache);
        return cache;
    }

    /**
     * Opens the cache of a sharding data move and makes it current until it closes.
     */
    public synchronized MoveShardingDataTempCache createTempCache() {
        MoveShardingDataTempCache cache = new MoveShardingDataTempCache(this);
        caches.addLast(cache);
        return cache;
    }

    /**
     * Caches may close out of order (a move's cache outlives the scope it was opened in), so the
     * cache is taken out wherever it stands.
     */
    synchronized void remove(Cache cache) {
        caches.removeLastOccurrence(cache);
    }
}

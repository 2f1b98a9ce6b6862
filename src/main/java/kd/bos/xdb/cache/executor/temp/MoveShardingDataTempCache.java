package kd.bos.xdb.cache.executor.temp;

import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.RollbackableCache;

/**
 * The cache current while rows move between sharding tables in a transaction. It stays open until
 * the transaction ends; the mover then marks whether it was rolled back and closes it.
 */
public class MoveShardingDataTempCache extends RollbackableCache {

    public MoveShardingDataTempCache(CacheContext context) {
        super(context);
    }
}

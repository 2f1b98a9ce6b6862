package kd.bos.xdb.cache.global;

/**
 * Supplies the parse cache the sharding engine uses. A null cache turns sharding off: every
 * statement then runs as written.
 */
public interface ShardingSQLCacheFactory {

    ShardingSQLCache getShardingSQLCache();
}

package kd.bos.xdb.engine;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * Holds the one sharding engine of this JVM.
 */
public final class ShardingEngineFactory {

    private static final ShardingEngineImpl engine = new ShardingEngineImpl();

    private ShardingEngineFactory() {
    }

    public static ShardingEngine get() {
        return engine;
    }

    /**
     * A null argument keeps the engine's current factory or provider.
     */
    public static void setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
        engine.setup(ssf, scp);
    }

    public static ShardingSQLCache getShardingSQLCache() {
        return engine.getShardingSQLCache();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return engine.getShardingConfigProvider();
    }
}

package kd.bos.xdb.engine;

import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * Routes SQL to sharding tables.
 */
public interface ShardingEngine {

    /**
     * Routes one statement with its parameters.
     */
    ShardingResult sharding(String sql, Object[] params);

    /**
     * Routes one statement for every parameter row of a batch. Returns null when the first row
     * needs no sharding, and an empty array for an empty batch.
     */
    ShardingResult[] batchSharding(String sql, List<Object[]> paramsList);

    ShardingConfigProvider getShardingConfigProvider();
}

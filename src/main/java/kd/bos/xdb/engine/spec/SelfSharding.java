package kd.bos.xdb.engine.spec;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;

/**
 * Routes a whole statement by itself instead of the engine's generic table-by-table routing.
 */
public interface SelfSharding {

    /**
     * @param engine routes the parts of the statement
     * @param ctx    the sharding context of the current statement
     */
    ShardingResult sharding(StatementShardingEngine engine, ShardingContext ctx);
}

package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * Routes an already parsed statement by the sharding tables it uses.
 */
public interface StatementShardingEngine {

    /**
     * @param stmtInfo        parsed statement
     * @param shardingSubStmt true for a part of a larger statement: when no sharding table
     *                        matches, nothing is returned instead of the statement on the
     *                        prototype tables
     * @return one entry per statement to run
     */
    ShardingSQL[] sharding(StatementInfo stmtInfo, boolean shardingSubStmt);
}

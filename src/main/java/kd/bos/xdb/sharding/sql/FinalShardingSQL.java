package kd.bos.xdb.sharding.sql;

import java.util.List;

import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * A statement whose text is final: it is not split again by later sharded tables.
 */
public class FinalShardingSQL extends ShardingSQL {
    private final SQLInfo sqlInfo;

    /**
     * Freezes the current text of the (already rewritten) statement.
     */
    public FinalShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
        this.sqlInfo = stmtInfo.getSQLInfo();
        this.sqlInfo.setSql(stmtInfo.getSQLStatement().toString());
    }

    public FinalShardingSQL(SQLInfo sqlInfo, String shardingTable) {
        super(null);
        this.sqlInfo = sqlInfo;
        addShardingTable(shardingTable);
    }

    public FinalShardingSQL(SQLInfo sqlInfo, List<String> shardingTables) {
        super(null);
        this.sqlInfo = sqlInfo;
        addShardingTables(shardingTables);
    }

    @Override
    public SQLInfo getSQLInfo() {
        return sqlInfo;
    }

    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
        return new ShardingSQL[] { this };
    }

    @Override
    public boolean canSharding() {
        return false;
    }

    /**
     * The SQL to run for a sharded statement.
     */
    public static SQLInfo finallyShardingSQL(ShardingSQL ss) {
        return ss.getSQLInfo();
    }
}

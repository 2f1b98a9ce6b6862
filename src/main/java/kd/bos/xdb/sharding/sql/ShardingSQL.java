package kd.bos.xdb.sharding.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * One statement on its way through sharding: the parsed statement, and the sharding tables it has
 * already been routed to (one per sharded table source handled so far).
 */
public abstract class ShardingSQL {
    protected final StatementInfo stmtInfo;
    private final List<String> shardingTables = new ArrayList<>(2);

    public ShardingSQL(StatementInfo stmtInfo) {
        this.stmtInfo = stmtInfo;
    }

    public StatementInfo getStatementInfo() {
        return stmtInfo;
    }

    public SQLInfo getSQLInfo() {
        return stmtInfo.getSQLInfo();
    }

    /**
     * Splits this statement into one statement per sharding table of the given table source.
     */
    public abstract ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy);

    /**
     * @return true if a later sharded table of the statement can still split this one further
     */
    public boolean canSharding() {
        return true;
    }

    /**
     * @return the sharding tables this statement was routed to, in routing order (the live list)
     */
    public List<String> getShardingTables() {
        return shardingTables;
    }

    public void addShardingTable(String shardingTable) {
        shardingTables.add(shardingTable);
    }

    public void addShardingTables(List<String> shardingTables) {
        if (shardingTables != null) {
            this.shardingTables.addAll(shardingTables);
        }
    }
}

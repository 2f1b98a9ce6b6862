package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.dml.update.PrepareUpdate;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * UPDATE语句分表对象
 * <p>
 * Before the updated table is routed, {@link PrepareUpdate} brings the sharding index table up to
 * date for updated index fields, and moves the rows whose sharding fields change to their new
 * sharding tables, so the UPDATE itself then reaches them there.
 */
public class UpdateShardingSQL extends DMLShardingSQL {

    public UpdateShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    @Override
    public ShardingSQL[] sharding(TableInfo shardingSourceTable, ShardingStrategy strategy) {
        // Only the statement as written prepares, when its first sharded table is routed; the
        // statements split from it (which already carry sharding tables) do not prepare again.
        if (getShardingTables().isEmpty() && isShardingUpdateTable()) {
            new PrepareUpdate(this).prepare();
        }
        return super.sharding(shardingSourceTable, strategy);
    }

    /**
     * True when the updated table has an enabled sharding config.
     */
    private boolean isShardingUpdateTable() {
        SQLUpdateStatement stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
        if (stmt.getTableName() == null) {
            return false;
        }
        String updateTable = stmt.getTableName().toString();
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
        return config != null && config.isEnabled();
    }

    @Override
    protected ConditionExprList collectConditionExprs() {
        ConditionExprList ce = new ConditionExprList();
        SQLUpdateStatement stmt = (SQLUpdateStatement) stmtInfo.getSQLStatement();
        collectTableSourceConditions(stmt.getTableSource(), ce);
        collectTableSourceConditions(stmt.getFrom(), ce);
        if (stmt.getWhere() != null) {
            ce.add(stmt.getWhere());
        }
        return ce;
    }

    @Override
    protected boolean isFullShardingValueRequired() {
        return false;
    }
}

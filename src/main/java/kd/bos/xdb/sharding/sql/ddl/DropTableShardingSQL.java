package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * DROP TABLE of a sharded table. The engine refuses such a statement when it is run directly
 * (the sharding config must be removed first); when routed, it drops the prototype table, the
 * original snapshot table, every sharding table and the map and PK tables of the strategy.
 */
public class DropTableShardingSQL extends DDLShardingSQL {

    public DropTableShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    /**
     * Only the routed table is dropped by each statement, whatever else the original listed.
     */
    @Override
    protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
        SQLDropTableStatement dropStmt = (SQLDropTableStatement) stmt;
        SQLExprTableSource first = dropStmt.getTableSources().get(0);
        dropStmt.getTableSources().clear();
        first.setExpr(SQLUtil.wrapSQLTableName(shardingTable));
        dropStmt.addTableSource(first);
        return dropStmt.toString();
    }
}

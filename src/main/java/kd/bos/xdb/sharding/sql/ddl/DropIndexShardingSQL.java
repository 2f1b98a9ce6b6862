package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLDropIndexStatement;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * DROP INDEX on a sharded table: the index is dropped from the prototype table, the original
 * snapshot table and every sharding table, each under the index name AliasManager gave it.
 */
public class DropIndexShardingSQL extends DDLShardingSQL {

    public DropIndexShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    @Override
    protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
        SQLDropIndexStatement dropStmt = (SQLDropIndexStatement) stmt;
        if (dropStmt.getTableName() != null) {
            dropStmt.getTableName().setExpr(SQLUtil.wrapSQLTableName(shardingTable));
        }
        SQLName originalName = dropStmt.getIndexName();
        String alias = AliasManager.get().getIndexAliasName(shardingTable,
                SQLUtil.unWrapSQLTableName(originalName.getSimpleName()));
        dropStmt.setIndexName(new SQLIdentifierExpr(alias));
        try {
            return dropStmt.toString();
        } finally {
            dropStmt.setIndexName(originalName);
        }
    }
}

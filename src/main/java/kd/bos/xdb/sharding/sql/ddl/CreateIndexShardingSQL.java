package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLCreateIndexStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * CREATE INDEX on a sharded table: the index is created on the prototype table, the original
 * snapshot table and every sharding table, each under the index name AliasManager gives it.
 */
public class CreateIndexShardingSQL extends DDLShardingSQL {

    public CreateIndexShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    @Override
    protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
        SQLCreateIndexStatement createStmt = (SQLCreateIndexStatement) stmt;
        ((SQLExprTableSource) createStmt.getTable()).setExpr(SQLUtil.wrapSQLTableName(shardingTable));
        SQLName originalName = createStmt.getName();
        String alias = AliasManager.get().getIndexAliasName(shardingTable,
                SQLUtil.unWrapSQLTableName(originalName.getSimpleName()));
        createStmt.setName(new SQLIdentifierExpr(alias));
        try {
            return createStmt.toString();
        } finally {
            // The next table derives its alias from the original name again.
            createStmt.setName(originalName);
        }
    }
}

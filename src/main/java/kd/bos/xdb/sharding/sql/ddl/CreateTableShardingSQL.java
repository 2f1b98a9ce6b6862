package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLConstraintImpl;
import com.alibaba.druid.sql.ast.statement.SQLCreateTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableElement;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * CREATE TABLE of a sharded table: the same table is created as the prototype table, the
 * original snapshot table and every sharding table that already exists.
 */
public class CreateTableShardingSQL extends DDLShardingSQL {

    public CreateTableShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
    }

    /**
     * Renames the table and the named constraints (which must be unique in the schema on most
     * databases), renders the statement and puts the constraint names back, so every table
     * derives its names from the original ones.
     */
    @Override
    protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
        SQLCreateTableStatement createStmt = (SQLCreateTableStatement) stmt;
        createStmt.getTableSource().setExpr(SQLUtil.wrapSQLTableName(shardingTable));

        List<SQLConstraintImpl> constraints = new ArrayList<>();
        List<SQLName> originalNames = new ArrayList<>();
        for (SQLTableElement element : createStmt.getTableElementList()) {
            if (element instanceof SQLConstraintImpl && ((SQLConstraintImpl) element).getName() != null) {
                SQLConstraintImpl constraint = (SQLConstraintImpl) element;
                SQLName name = constraint.getName();
                constraints.add(constraint);
                originalNames.add(name);
                String alias = AliasManager.get().getIndexAliasName(shardingTable,
                        SQLUtil.unWrapSQLTableName(name.getSimpleName()));
                constraint.setName(new SQLIdentifierExpr(alias));
            }
        }
        try {
            return createStmt.toString();
        } finally {
            for (int i = 0; i < constraints.size(); i++) {
                constraints.get(i).setName(originalNames.get(i));
            }
        }
    }
}

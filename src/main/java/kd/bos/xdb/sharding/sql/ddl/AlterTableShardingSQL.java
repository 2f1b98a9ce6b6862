/*
 * Checks and renders ALTER TABLE for a sharded table. The constructor refuses the statement before
 * any DDL is made if it drops or renames a sharding field. genDDL is given one target table at a
 * time and renders the same shared statement tree for it: it points the tree at that table, swaps
 * every index, key or constraint name for an alias derived from that table, renders the text and
 * then puts the names back. Because the names are put back, each call starts from the original
 * names.
 */
package kd.bos.xdb.sharding.sql.ddl;

import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableAddConstraint;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableAddIndex;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropColumnItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropConstraint;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropIndex;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableDropKey;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableItem;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableRenameColumn;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLConstraint;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * ALTER TABLE of a sharded table: the change is made to the prototype table, the original
 * snapshot table and every sharding table, so they keep one structure. Dropping or renaming a
 * sharding field is refused.
 */
public class AlterTableShardingSQL extends DDLShardingSQL {

    public AlterTableShardingSQL(StatementInfo stmtInfo) {
        super(stmtInfo);
        // Runs during construction, so a refused statement throws before any DDL is generated.
        limitChangeShardingField((SQLAlterTableStatement) stmtInfo.getSQLStatement());
    }

    private void limitChangeShardingField(SQLAlterTableStatement stmt) {
        // Without a table name, or without a sharding config for the table (an unsharded table),
        // nothing is restricted.
        if (stmt.getName() == null) {
            return;
        }
        ShardingConfig config = ShardingEngineFactory.get().getShardingConfigProvider()
                .getConfig(stmt.getName().toString());
        if (config == null) {
            return;
        }
        // Each column is unquoted and lower-cased before the lookup, so both `FID` and FID are
        // looked up as fid.
        Set<String> fields = new HashSet<>(Arrays.asList(config.getShardingFields()));
        for (SQLAlterTableItem item : stmt.getItems()) {
            List<SQLName> columns = new ArrayList<>(1);
            // Only DROP COLUMN and RENAME COLUMN items are checked; other items, such as adding a
            // column, pass.
            if (item instanceof SQLAlterTableDropColumnItem) {
                columns.addAll(((SQLAlterTableDropColumnItem) item).getColumns());
            } else if (item instanceof SQLAlterTableRenameColumn) {
                columns.add(((SQLAlterTableRenameColumn) item).getColumn());
            }
            for (SQLName column : columns) {
                PropertyInfo pi = PropertyInfo.of(column, true);
                if (fields.contains(pi.getField())) {
                    // The message gets the column as written in the statement appended to it.
                    throw new LimitedSQLException(XDBErrorCode.xdbDeleteShardingColumn,
                            BosRes.get("bos-xdb", "AlterTableShardingSQL_0", "不允许删除分片属性: ", new Object[0])
                                    + column);
                }
            }
        }
    }

    /**
     * Renames the table and every index or constraint the items name (index names must be
     * unique in the schema on most databases), renders the statement and puts the names back, so
     * every table derives its names from the original ones.
     */
    @Override
    protected String genDDL(String shardingTable, SQLDDLStatement stmt) {
        SQLAlterTableStatement alterStmt = (SQLAlterTableStatement) stmt;
        // The table name is not put back: each call sets it again for its own table.
        alterStmt.getTableSource().setExpr(SQLUtil.wrapSQLTableName(shardingTable));
        // Holds one undo step for each name swapped below; the steps run in the finally block.
        List<Runnable> restores = new ArrayList<>(2);
        for (SQLAlterTableItem item : alterStmt.getItems()) {
            if (item instanceof SQLAlterTableAddIndex) {
                SQLAlterTableAddIndex addIndex = (SQLAlterTableAddIndex) item;
                SQLName name = addIndex.getName();
                if (name != null) {
                    // The restore step captures the original name, not the alias, so the next
                    // table's alias is derived from the same source name.
                    addIndex.setName(alias(shardingTable, name));
                    restores.add(() -> addIndex.setName(name));
                }
            } else if (item instanceof SQLAlterTableAddConstraint) {
                SQLConstraint constraint = ((SQLAlterTableAddConstraint) item).getConstraint();
                SQLName name = constraint == null ? null : constraint.getName();
                if (name != null) {
                    constraint.setName(alias(shardingTable, name));
                    restores.add(() -> constraint.setName(name));
                }
            } else if (item instanceof SQLAlterTableDropIndex) {
                SQLAlterTableDropIndex dropIndex = (SQLAlterTableDropIndex) item;
                SQLName name = dropIndex.getIndexName();
                if (name != null) {
                    dropIndex.setIndexName(alias(shardingTable, name));
                    restores.add(() -> dropIndex.setIndexName(name));
                }
            } else if (item instanceof SQLAlterTableDropConstraint) {
                SQLAlterTableDropConstraint dropConstraint = (SQLAlterTableDropConstraint) item;
                SQLName name = dropConstraint.getConstraintName();
                if (name != null) {
                    dropConstraint.setConstraintName(alias(shardingTable, name));
                    restores.add(() -> dropConstraint.setConstraintName(name));
                }
            } else if (item instanceof SQLAlterTableDropKey) {
                SQLAlterTableDropKey dropKey = (SQLAlterTableDropKey) item;
                SQLName name = dropKey.getKeyName();
                if (name != null) {
                    dropKey.setKeyName(alias(shardingTable, name));
                    restores.add(() -> dropKey.setKeyName(name));
                }
            }
        }
        // Restoring in finally keeps the tree usable even if rendering throws; otherwise the next
        // call would derive an alias from an alias.
        try {
            return alterStmt.toString();
        } finally {
            for (Runnable r : restores) {
                r.run();
            }
        }
    }

    /**
     * The simple name is unquoted before it is passed on, and the alias comes back as an unquoted
     * plain identifier.
     */
    private static SQLName alias(String shardingTable, SQLName indexName) {
        return new SQLIdentifierExpr(AliasManager.get().getIndexAliasName(shardingTable,
                SQLUtil.unWrapSQLTableName(indexName.getSimpleName())));
    }
}

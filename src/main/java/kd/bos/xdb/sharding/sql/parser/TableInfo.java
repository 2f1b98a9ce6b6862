package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLCommentStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;

/**
 * One table source of a statement, with its position among the statement's recorded table sources.
 * The name is taken when the info is built (unquoted, lower case); the table source itself may be
 * renamed later while sharding SQL is generated.
 */
public class TableInfo {
    private final SQLExprTableSource tableSource;
    private final int posIndex;
    private final String name;

    public TableInfo(SQLExprTableSource tableSource, int posIndex) {
        this.tableSource = tableSource;
        this.posIndex = posIndex;
        this.name = SQLUtil.unWrapSQLTableName(tableName(tableSource)).toLowerCase();
    }

    /**
     * For {@code COMMENT ON COLUMN t.c} the source names the column, so its owner is the table.
     */
    private static String tableName(SQLExprTableSource tableSource) {
        if (tableSource.getParent() instanceof SQLCommentStatement
                && ((SQLCommentStatement) tableSource.getParent()).getType() == SQLCommentStatement.Type.COLUMN
                && tableSource.getExpr() instanceof SQLPropertyExpr) {
            return ((SQLPropertyExpr) tableSource.getExpr()).getOwnerName();
        }
        return tableSource.getTableName();
    }

    public SQLExprTableSource getSQLTableSource() {
        return tableSource;
    }

    public int getPosIndex() {
        return posIndex;
    }

    /**
     * @return the table name as written when the info was built, unquoted and in lower case
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

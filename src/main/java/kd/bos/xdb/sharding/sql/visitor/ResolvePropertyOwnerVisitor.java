package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * Points qualified columns at the current name of their table: a column written as
 * {@code T_X.fid} follows its table source when that is renamed (e.g. to {@code T_X$1}), so the
 * printed SQL stays valid. Columns qualified by an alias are left alone.
 */
public class ResolvePropertyOwnerVisitor extends SQLASTVisitorAdapter {
    @Override
    public boolean visit(SQLPropertyExpr x) {
        SQLTableSource ts = x.getResolvedTableSource();
        if (!(ts instanceof SQLExprTableSource) || x.getOwner() == null) {
            return true;
        }
        SQLExprTableSource ets = (SQLExprTableSource) ts;
        if (ets.getExpr() == null) {
            return true;
        }
        String alias = ets.getAlias();
        if (alias != null && !alias.isEmpty()) {
            String owner = x.getOwnerName();
            if (owner != null && SQLUtil.unWrapSQLTableName(alias).equalsIgnoreCase(SQLUtil.unWrapSQLTableName(owner))) {
                return true;
            }
        }
        if (x.getOwner().toString().equals(ets.getExpr().toString())) {
            return true;
        }
        x.setOwner(ets.getExpr().clone());
        return true;
    }
}

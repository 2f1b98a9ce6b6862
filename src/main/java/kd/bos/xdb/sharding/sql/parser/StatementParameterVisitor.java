package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Base of the visitors that rewrite a statement's parameters: the first statement visited is the
 * one rewritten, and finish() runs when its visit ends.
 */
abstract class StatementParameterVisitor extends MySqlASTVisitorAdapter {
    protected final Object[] params;
    protected SQLStatement stmt;
    protected SQLInfo sqlInfo;
    protected int newCount;

    StatementParameterVisitor(Object[] params) {
        this.params = params == null ? new Object[0] : params;
    }

    @Override
    public void preVisit(SQLObject x) {
        if (stmt == null && x instanceof SQLStatement) {
            stmt = (SQLStatement) x;
        }
    }

    @Override
    public void postVisit(SQLObject x) {
        if (x == stmt) {
            finish();
        }
    }

    protected abstract void finish();

    static boolean isField(SQLExpr e) {
        return e instanceof SQLIdentifierExpr || e instanceof SQLPropertyExpr;
    }

    /**
     * @return how many placeholders were added
     */
    public int getExtractNewParameterCount() {
        return newCount;
    }

    /**
     * @return the statement's text (rewritten where parameters were) and its parameters
     */
    public SQLInfo getSQLInfo() {
        return sqlInfo;
    }
}

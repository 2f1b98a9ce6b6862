package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition expressions of a statement that decide its sharding (e.g. its WHERE), in statement
 * order, so their placeholders come in the order of the statement's parameters.
 */
public class ConditionExprList {
    private final List<SQLExpr> exprList = new ArrayList<>(2);

    public void add(SQLExpr expr) {
        exprList.add(expr);
    }

    public List<SQLExpr> getExprList() {
        return exprList;
    }
}

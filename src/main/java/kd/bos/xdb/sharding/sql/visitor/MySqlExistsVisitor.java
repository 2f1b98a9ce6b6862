package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the [NOT] EXISTS expressions of a statement in the order they are visited.
 */
public class MySqlExistsVisitor extends MySqlASTVisitorAdapter {
    private final List<SQLExistsExpr> existList = new ArrayList<>();

    @Override
    public boolean visit(SQLExistsExpr x) {
        existList.add(x);
        return true;
    }

    public List<SQLExistsExpr> getExistList() {
        return existList;
    }
}

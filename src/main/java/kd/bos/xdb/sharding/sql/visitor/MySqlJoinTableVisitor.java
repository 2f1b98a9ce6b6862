package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the join table sources of a statement in the order they are visited.
 */
public class MySqlJoinTableVisitor extends MySqlASTVisitorAdapter {
    private final List<SQLJoinTableSource> joinTableSources = new ArrayList<>();

    @Override
    public boolean visit(SQLJoinTableSource x) {
        joinTableSources.add(x);
        return true;
    }

    public List<SQLJoinTableSource> getJoinTableSources() {
        return joinTableSources;
    }
}

/*
 * Appends every SQLExprTableSource reached, in traversal order. Returning true keeps visiting
 * children, so sources nested in subqueries are collected too.
 */
package kd.bos.xdb.sharding.sql.visitor.mysql;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

/**
 * Collects the table sources of a MySQL-dialect statement in the order they are visited.
 */
public class MySqlTableVisitor extends MySqlASTVisitorAdapter implements TableVisitor {
    private final List<SQLExprTableSource> tableSources = new ArrayList<>();

    @Override
    public boolean visit(SQLExprTableSource x) {
        tableSources.add(x);
        return true;
    }

    @Override
    public List<SQLExprTableSource> getTableSources() {
        // Returns the live list, which keeps growing with every further statement this visitor
        // accepts.
        return tableSources;
    }
}

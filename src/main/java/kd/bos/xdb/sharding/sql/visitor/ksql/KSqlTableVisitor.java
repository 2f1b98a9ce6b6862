package kd.bos.xdb.sharding.sql.visitor.ksql;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.visitor.TableVisitor;

/**
 * Collects the table sources of a KSQL statement (parsed with the MySQL dialect, see SQLParser) in
 * the order they are visited.
 */
public class KSqlTableVisitor extends MySqlASTVisitorAdapter implements TableVisitor {
    private final List<SQLExprTableSource> tableSources = new ArrayList<>();

    @Override
    public boolean visit(SQLExprTableSource x) {
        tableSources.add(x);
        return true;
    }

    @Override
    public List<SQLExprTableSource> getTableSources() {
        return tableSources;
    }
}

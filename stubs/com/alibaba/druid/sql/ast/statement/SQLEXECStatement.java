/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/**
 * A KSQL EXEC statement working on one table.
 */
public class SQLEXECStatement extends SQLStatementImpl {
    protected SQLExprTableSource tableSource;

    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        // druid's visitors have no visit method for this node: its table is visited directly
        if (tableSource != null) {
            tableSource.accept(visitor);
        }
    }
}

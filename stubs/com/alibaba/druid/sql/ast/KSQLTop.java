/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/**
 * The TOP clause of a KSQL query: a row count and an optional offset.
 */
public class KSQLTop extends SQLObjectImpl {
    private SQLExpr rowCount;
    private SQLExpr offset;

    public SQLExpr getRowCount() {
        return rowCount;
    }

    public SQLExpr getOffset() {
        return offset;
    }

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        // druid's visitors have no visit method for this node: its parts are visited directly
        if (rowCount != null) {
            rowCount.accept(visitor);
        }
        if (offset != null) {
            offset.accept(visitor);
        }
    }
}

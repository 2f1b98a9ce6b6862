/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;

/**
 * KSQL EXEC statement altering a column of a table.
 */
public class KSQLPAlterColumnStatement extends SQLEXECStatement {
    private SQLExpr column;

    public SQLExpr getColumn() {
        return column;
    }
}

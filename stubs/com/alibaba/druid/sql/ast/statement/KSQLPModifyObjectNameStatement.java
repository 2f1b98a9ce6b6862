/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;

/**
 * KSQL EXEC statement renaming a table or one of its columns.
 */
public class KSQLPModifyObjectNameStatement extends SQLEXECStatement {
    private boolean alterTable;
    private SQLExpr column;

    /**
     * @return true if the table itself is renamed
     */
    public boolean isAlterTable() {
        return alterTable;
    }

    /**
     * @return the renamed column, null when the table is renamed
     */
    public SQLExpr getColumn() {
        return column;
    }
}

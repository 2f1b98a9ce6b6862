/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLName;

/**
 * KSQL EXEC statement dropping an index of a table.
 */
public class KSQLPDropIdxStatement extends SQLEXECStatement implements SQLEXECIndex {
    private SQLName indexName;

    @Override
    public SQLName getIndexName() {
        return indexName;
    }

    @Override
    public void setIndexName(SQLName indexName) {
        if (indexName != null) {
            indexName.setParent(this);
        }
        this.indexName = indexName;
    }
}

/* Stand-in for a KSQL grammar node of the druid build the code was written for (not served by any registry): only the members this project calls. The served druid 1.2.28 parser never produces it, so code that tests for it simply never matches. */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLName;

/**
 * A KSQL EXEC statement that names an index.
 */
public interface SQLEXECIndex {
    SQLName getIndexName();

    void setIndexName(SQLName indexName);
}

package kd.bos.xdb.engine;

import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;

/**
 * How a UNION branch is joined to the branch before it.
 */
public enum UnionType {
    /** UNION (duplicate rows removed) */
    union,
    /** UNION ALL (all rows kept) */
    union_all;

    /**
     * UNION ALL gives union_all; every other operator (UNION, UNION DISTINCT) gives union.
     */
    public static UnionType of(SQLUnionOperator operator) {
        return operator == SQLUnionOperator.UNION_ALL ? union_all : union;
    }
}

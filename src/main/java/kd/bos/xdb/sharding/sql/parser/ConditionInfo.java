package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * One placeholder of a field condition, e.g. the {@code ?} of {@code t.fid = ?}. An IN list or a
 * BETWEEN gives one info per placeholder, all with the same condition expression.
 */
public class ConditionInfo {
    private final String field;
    private final FilterType filterType;
    private final SQLExpr sqlExpr;
    private final SQLObject owner;
    private final int posIndex;
    private final int varIndex;

    /**
     * @param field      field name, unquoted and in lower case
     * @param filterType how the field is compared
     * @param sqlExpr    the whole condition expression (binary, IN list or BETWEEN)
     * @param owner      the table source the field belongs to, null when it cannot be resolved
     * @param posIndex   position of the placeholder among the placeholders of the visited conditions
     * @param varIndex   position of the placeholder in the whole statement, as the parser numbered it
     */
    public ConditionInfo(String field, FilterType filterType, SQLExpr sqlExpr, SQLObject owner, int posIndex,
            int varIndex) {
        this.field = field;
        this.filterType = filterType;
        this.sqlExpr = sqlExpr;
        this.owner = owner;
        this.posIndex = posIndex;
        this.varIndex = varIndex;
    }

    public String getField() {
        return field;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public SQLExpr getSQLExpr() {
        return sqlExpr;
    }

    public SQLObject getOwner() {
        return owner;
    }

    public int getPosIndex() {
        return posIndex;
    }

    public int getVarIndex() {
        return varIndex;
    }
}

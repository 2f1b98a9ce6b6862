package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * A column reference split into owner and field, quotes removed: {@code t.`FID`} gives owner
 * {@code t} and field {@code FID} ({@code fid} in lower case).
 */
public class PropertyInfo {
    private final String owner;
    private final String field;

    private PropertyInfo(String owner, String field) {
        this.owner = owner;
        this.field = field;
    }

    /**
     * @param expr      a column, plain or qualified; anything else is taken by its text
     * @param lowerCase whether owner and field are turned to lower case
     */
    public static PropertyInfo of(SQLExpr expr, boolean lowerCase) {
        String owner = null;
        String field;
        if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr pe = (SQLPropertyExpr) expr;
            owner = pe.getOwner() == null ? null : unwrap(pe.getOwner().toString());
            field = unwrap(pe.getName());
        } else if (expr instanceof SQLIdentifierExpr) {
            field = unwrap(((SQLIdentifierExpr) expr).getName());
        } else {
            field = expr.toString();
        }
        if (lowerCase) {
            owner = owner == null ? null : owner.toLowerCase();
            field = field.toLowerCase();
        }
        return new PropertyInfo(owner, field);
    }

    private static String unwrap(String name) {
        return name == null || name.isEmpty() ? name : SQLUtil.unWrapSQLTableName(name);
    }

    public String getField() {
        return field;
    }
}

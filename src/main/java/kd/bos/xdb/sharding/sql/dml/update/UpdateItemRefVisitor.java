package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the values of the SET items of an UPDATE, in order: each call takes the parameters of the
 * placeholders of one item, continuing where the previous item stopped (SET placeholders come first
 * in the statement's parameters).
 */
public class UpdateItemRefVisitor extends SQLASTVisitorAdapter {
    private final Object[] params;
    private int paramIndex;
    private List<Object> current;

    public UpdateItemRefVisitor(Object[] params) {
        this.params = params == null ? new Object[0] : params;
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        if ("?".equals(x.getName())) {
            current.add(paramIndex < params.length ? params[paramIndex] : null);
            paramIndex++;
        }
        return false;
    }

    public UpdateItemValue visitUpdateItemValue(SQLExpr value) {
        current = new ArrayList<>(2);
        value.accept(this);
        String text = value.toString();
        int n = current.size();
        if (n == 0) {
            Object literal = value instanceof SQLValuableExpr ? ((SQLValuableExpr) value).getValue() : null;
            return new UpdateItemValue(text, UpdateItemValue.ValueType.NONE, literal, 0, false);
        }
        if (n == 1) {
            return new UpdateItemValue(text, UpdateItemValue.ValueType.SINGLE, current.get(0), 1,
                    value instanceof SQLVariantRefExpr);
        }
        return new UpdateItemValue(text, UpdateItemValue.ValueType.MULTI, current.toArray(), n, false);
    }
}

package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Merges the values of a parameter that holds several of them (an array or a collection) into the
 * parameters, one placeholder each, where the placeholder is an IN list item or the right side of
 * {@code f = ?}: {@code f IN (?)} with {@code [{1, 2, 3}]} becomes {@code f IN (?, ?, ?)} with
 * {@code [1, 2, 3]}, {@code f = ?} with {@code [{1, 2}]} becomes {@code f IN (?, ?)}. So sharding
 * sees each value and the placeholders stay in step with the parameters.
 */
public class SQLMergeParameterVisitor extends StatementParameterVisitor {
    private final List<SQLVariantRefExpr> refs = new ArrayList<>();
    private boolean merged;

    public SQLMergeParameterVisitor(Object[] params) {
        super(params);
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        if ("?".equals(x.getName())) {
            refs.add(x);
        }
        return false;
    }

    private static Object[] values(Object p) {
        if (p == null || p instanceof byte[] || p instanceof char[]) {
            return null;
        }
        if (p.getClass().isArray()) {
            int n = Array.getLength(p);
            Object[] vs = new Object[n];
            for (int i = 0; i < n; i++) {
                vs[i] = Array.get(p, i);
            }
            return vs;
        }
        if (p instanceof Collection) {
            return ((Collection<?>) p).toArray();
        }
        return null;
    }

    @Override
    protected void finish() {
        List<Object> newParams = new ArrayList<>(params.length + 8);
        boolean changed = false;
        int n = Math.min(refs.size(), params.length);
        for (int i = 0; i < n; i++) {
            SQLVariantRefExpr ref = refs.get(i);
            Object[] vs = values(params[i]);
            SQLObject parent = ref.getParent();
            boolean inItem = parent instanceof SQLInListExpr && isField(((SQLInListExpr) parent).getExpr());
            boolean eqItem = parent instanceof SQLBinaryOpExpr
                    && ((SQLBinaryOpExpr) parent).getOperator() == SQLBinaryOperator.Equality
                    && ((SQLBinaryOpExpr) parent).getRight() == ref && isField(((SQLBinaryOpExpr) parent).getLeft());
            if (vs == null || vs.length == 0 || !(inItem || eqItem)) {
                newParams.add(params[i]);
                continue;
            }
            changed = true;
            for (Object v : vs) {
                newParams.add(v);
            }
            if (vs.length == 1) {
                continue;
            }
            newCount += vs.length - 1;
            if (inItem) {
                SQLInListExpr in = (SQLInListExpr) parent;
                List<SQLExpr> targets = in.getTargetList();
                int pos = targets.indexOf(ref);
                for (int j = 1; j < vs.length; j++) {
                    SQLVariantRefExpr nref = new SQLVariantRefExpr("?");
                    nref.setParent(in);
                    targets.add(pos + j, nref);
                }
            } else {
                SQLBinaryOpExpr be = (SQLBinaryOpExpr) parent;
                SQLInListExpr in = new SQLInListExpr(be.getLeft());
                be.getLeft().setParent(in);
                for (int j = 0; j < vs.length; j++) {
                    SQLVariantRefExpr nref = new SQLVariantRefExpr("?");
                    nref.setParent(in);
                    in.getTargetList().add(nref);
                }
                SQLUtils.replaceInParent(be, in);
            }
        }
        for (int i = n; i < params.length; i++) {
            newParams.add(params[i]);
        }
        if (changed) {
            sqlInfo = new SQLInfo(stmt.toString(), newParams.toArray(), false);
            merged = true;
        } else {
            sqlInfo = new SQLInfo(stmt.toString(), params, false);
        }
    }

    /**
     * @return true if parameters were merged, so the text and parameters changed
     */
    public boolean isExtractNewParameter() {
        return merged;
    }
}

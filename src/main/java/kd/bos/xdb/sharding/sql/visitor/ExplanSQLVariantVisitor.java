package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * Expands placeholders bound to several values, so the statement has one placeholder per value as
 * the parameter setter binds them (an array or collection parameter is spread over consecutive
 * placeholders): {@code a = ?} with {1, 2} becomes {@code a IN (?, ?)}, {@code a IN (?, ?)} whose
 * first value is {1, 2} becomes {@code a IN (?, ?, ?)}, {@code a LIKE ?} with two patterns becomes
 * {@code (a LIKE ? OR a LIKE ?)}. The parameters themselves are left as they are.
 */
public class ExplanSQLVariantVisitor extends SQLASTVisitorAdapter {
    private final Object[] params;
    private final List<SQLVariantRefExpr> refs = new ArrayList<>();

    public ExplanSQLVariantVisitor(Object[] params) {
        this.params = params;
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        if ("?".equals(x.getName())) {
            refs.add(x);
        }
        return false;
    }

    public void expand(SQLStatement stmt) {
        if (params == null || params.length == 0) {
            return;
        }
        refs.clear();
        stmt.accept(this);
        // placeholders are met in statement order, so the i-th one is bound to params[i]
        int n = Math.min(refs.size(), params.length);
        for (int i = 0; i < n; i++) {
            int count = valueCount(params[i]);
            if (count <= 1) {
                continue;
            }
            SQLVariantRefExpr ref = refs.get(i);
            SQLObject parent = ref.getParent();
            if (parent instanceof SQLInListExpr) {
                SQLInListExpr in = (SQLInListExpr) parent;
                List<SQLExpr> targets = in.getTargetList();
                int pos = targets.indexOf(ref);
                if (pos < 0) {
                    continue;
                }
                for (int j = 1; j < count; j++) {
                    SQLVariantRefExpr nref = new SQLVariantRefExpr("?");
                    nref.setParent(in);
                    nref.setIndex(ref.getIndex());
                    targets.add(pos + j, nref);
                }
            } else if (parent instanceof SQLBinaryOpExpr) {
                SQLBinaryOpExpr be = (SQLBinaryOpExpr) parent;
                if (be.getRight() == ref && ConditionVisitor.isField(be.getLeft())
                        && (be.getOperator() == SQLBinaryOperator.Equality || be.getOperator() == SQLBinaryOperator.Like)) {
                    SQLUtil.expandInOrLike(be, params[i]);
                }
            }
        }
    }

    private static int valueCount(Object p) {
        if (p == null || p instanceof byte[]) {
            return 1;
        }
        if (p.getClass().isArray()) {
            return Array.getLength(p);
        }
        if (p instanceof Collection) {
            return ((Collection<?>) p).size();
        }
        return 1;
    }
}

package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * Rewrites the statement so that several conditions of one field become one: an OR chain made only
 * of {@code f = ?} and {@code f IN (?, ...)} of the same column, e.g.
 * {@code f = ? OR f IN (?, ?)}, becomes {@code f IN (?, ?, ?)}. The placeholders keep their order,
 * so the statement's parameters still line up.
 */
public class ConditionOptimize {
    private final StatementInfo stmtInfo;
    private final List<ParamsGroup.ParameterKey> pks;
    private final List<ConditionInfo> allCI;

    public ConditionOptimize(StatementInfo stmtInfo, List<ParamsGroup.ParameterKey> pks, List<ConditionInfo> allCI) {
        this.stmtInfo = stmtInfo;
        this.pks = pks;
        this.allCI = allCI;
    }

    /**
     * @return true if the statement was rewritten
     */
    public boolean optimizeMergeIn() {
        if (pks.size() < 2) {
            return false;
        }
        // by identity: two conditions of the same text (f = ? OR f = ?) are equal SQLExprs
        Set<SQLExpr> exprs = Collections.newSetFromMap(new IdentityHashMap<>(pks.size() * 2));
        String field = null;
        SQLObject owner = null;
        for (ParamsGroup.ParameterKey pk : pks) {
            if (pk.getFilterType() != FilterType.eq && pk.getFilterType() != FilterType.in_range) {
                continue;
            }
            if (field == null) {
                field = pk.field;
                owner = pk.getOwner();
            } else if (!field.equals(pk.field) || owner != pk.getOwner()) {
                return false;
            }
            if (!isKnownCondition(pk.getSQLExpr())) {
                continue;
            }
            exprs.add(pk.getSQLExpr());
        }
        // each OR chain made only of these conditions becomes one IN list: the strategies take the
        // keys of a field as all holding, so an unmerged chain beside another condition lost rows
        boolean merged = false;
        for (ParamsGroup.ParameterKey pk : pks) {
            merged |= exprs.contains(pk.getSQLExpr()) && mergeChain(pk.getSQLExpr(), exprs);
        }
        if (merged) {
            stmtInfo.getSQLInfo().setSql(stmtInfo.getSQLStatement().toString());
        }
        return merged;
    }

    /**
     * Merges the OR chain of the condition into one IN list when its operands are all in exprs,
     * and takes them out of exprs.
     */
    private static boolean mergeChain(SQLExpr first, Set<SQLExpr> exprs) {
        SQLObject top = first;
        while (top.getParent() instanceof SQLBinaryOpExpr
                && ((SQLBinaryOpExpr) top.getParent()).getOperator() == SQLBinaryOperator.BooleanOr) {
            top = top.getParent();
        }
        if (top == first) {
            return false;
        }
        List<SQLExpr> operands = new ArrayList<>(exprs.size());
        flattenOr((SQLExpr) top, operands);
        if (!exprs.containsAll(operands)) {
            return false;
        }
        operands.forEach(exprs::remove);
        SQLExpr column = fieldOf(operands.get(0));
        // the original nodes are moved, so resolved column owners and placeholder indexes stay
        SQLInListExpr in = new SQLInListExpr(column);
        column.setParent(in);
        for (SQLExpr operand : operands) {
            if (operand instanceof SQLInListExpr) {
                for (SQLExpr t : new ArrayList<>(((SQLInListExpr) operand).getTargetList())) {
                    in.addTarget(t);
                    t.setParent(in);
                }
            } else {
                SQLExpr t = ((SQLBinaryOpExpr) operand).getRight();
                in.addTarget(t);
                t.setParent(in);
            }
        }
        return SQLUtils.replaceInParent((SQLExpr) top, in);
    }

    private boolean isKnownCondition(SQLExpr expr) {
        boolean known = false;
        for (ConditionInfo ci : allCI) {
            if (ci.getSQLExpr() == expr) {
                known = true;
                break;
            }
        }
        if (!known) {
            return false;
        }
        if (expr instanceof SQLInListExpr) {
            return !((SQLInListExpr) expr).isNot();
        }
        if (expr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr be = (SQLBinaryOpExpr) expr;
            return be.getOperator() == SQLBinaryOperator.Equality && be.getRight() instanceof SQLVariantRefExpr;
        }
        return false;
    }

    private static SQLExpr fieldOf(SQLExpr condition) {
        if (condition instanceof SQLInListExpr) {
            return ((SQLInListExpr) condition).getExpr();
        }
        return ((SQLBinaryOpExpr) condition).getLeft();
    }

    private static void flattenOr(SQLExpr x, List<SQLExpr> out) {
        if (x instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.BooleanOr) {
            flattenOr(((SQLBinaryOpExpr) x).getLeft(), out);
            flattenOr(((SQLBinaryOpExpr) x).getRight(), out);
        } else {
            out.add(x);
        }
    }
}

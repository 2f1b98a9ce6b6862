package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

/**
 * Finds the parameters of one condition expression that restrict the rows of one table on the
 * given fields, so that they can pick its sharding tables.
 * <ul>
 * <li>a field condition of the table on one of the fields restricts;
 * <li>{@code x AND y}: the restrictions of both sides;
 * <li>{@code x OR y}: restricts only as a chain of one field's {@code f = ?} and {@code f IN (?, ...)}
 * (which ConditionOptimize merges into one IN list), then with the parameters of all; the
 * strategies take the effective parameters as all holding, so any other OR cannot narrow;
 * <li>{@code NOT x} and anything else: no restriction.
 * </ul>
 * The WHERE of a subquery restricts the tables of that subquery whatever surrounds it.
 */
public class EffectiveConditionTester {
    private final SQLExpr expr;

    public EffectiveConditionTester(SQLExpr expr) {
        this.expr = expr;
    }

    public List<ParamsGroup.ParameterKey> testEffectiveParameters(ParamsGroup pg, TableInfo tableInfo, String... fields) {
        Set<String> fieldSet = new HashSet<>(fields.length * 2);
        for (String f : fields) {
            fieldSet.add(f.toLowerCase());
        }
        Set<ParamsGroup.ParameterKey> ret = new LinkedHashSet<>(8);
        Set<ParamsGroup.ParameterKey> top = test(expr, pg, tableInfo, fieldSet);
        if (top != null) {
            ret.addAll(top);
        }
        // subqueries inside the expression
        expr.accept(new SQLASTVisitorAdapter() {
            @Override
            public boolean visit(SQLSelectQueryBlock x) {
                if (x.getWhere() != null && contains(x, tableInfo.getSQLTableSource())) {
                    Set<ParamsGroup.ParameterKey> sub = test(x.getWhere(), pg, tableInfo, fieldSet);
                    if (sub != null) {
                        ret.addAll(sub);
                    }
                }
                return true;
            }
        });
        return new ArrayList<>(ret);
    }

    private static boolean contains(SQLObject ancestor, SQLObject node) {
        for (SQLObject p = node; p != null; p = p.getParent()) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    private static boolean eqOrInChain(SQLExpr x, String field, Set<ParamsGroup.ParameterKey> keys) {
        if (x instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) x).getOperator() == SQLBinaryOperator.BooleanOr) {
            return eqOrInChain(((SQLBinaryOpExpr) x).getLeft(), field, keys)
                    && eqOrInChain(((SQLBinaryOpExpr) x).getRight(), field, keys);
        }
        for (ParamsGroup.ParameterKey k : keys) {
            if (k.getSQLExpr() == x && k.field.equals(field) && (k.getFilterType() == FilterType.in_range
                    || k.getFilterType() == FilterType.eq && ((SQLBinaryOpExpr) x).getRight() instanceof SQLVariantRefExpr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the restricting parameters, null when the expression does not restrict the table
     */
    private static Set<ParamsGroup.ParameterKey> test(SQLExpr x, ParamsGroup pg, TableInfo tableInfo, Set<String> fields) {
        if (x instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr be = (SQLBinaryOpExpr) x;
            SQLBinaryOperator op = be.getOperator();
            if (op == SQLBinaryOperator.BooleanAnd) {
                Set<ParamsGroup.ParameterKey> l = test(be.getLeft(), pg, tableInfo, fields);
                Set<ParamsGroup.ParameterKey> r = test(be.getRight(), pg, tableInfo, fields);
                if (l == null) {
                    return r;
                }
                if (r != null) {
                    l.addAll(r);
                }
                return l;
            }
            if (op == SQLBinaryOperator.BooleanOr) {
                Set<ParamsGroup.ParameterKey> l = test(be.getLeft(), pg, tableInfo, fields);
                if (l == null) {
                    return null;
                }
                Set<ParamsGroup.ParameterKey> r = test(be.getRight(), pg, tableInfo, fields);
                if (r == null) {
                    return null;
                }
                l.addAll(r);
                return eqOrInChain(be, l.iterator().next().field, l) ? l : null;
            }
        }
        if (x instanceof SQLExistsExpr || x instanceof SQLInSubQueryExpr || x instanceof SQLQueryExpr
                || x instanceof SQLSelectQuery || x instanceof SQLSelect) {
            return null;
        }
        Set<ParamsGroup.ParameterKey> ret = null;
        for (ParamsGroup.ParameterKey key : pg.keys()) {
            if (key.getSQLExpr() == x && key.getOwner() == tableInfo.getSQLTableSource() && fields.contains(key.field)) {
                if (ret == null) {
                    ret = new LinkedHashSet<>(2);
                }
                ret.add(key);
            }
        }
        return ret;
    }
}

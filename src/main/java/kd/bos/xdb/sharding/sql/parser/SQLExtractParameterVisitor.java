/*
 * Works in one pass plus a final step: the visit methods record, in statement order, each existing
 * placeholder and each literal that qualifies for extraction. finish() then builds the new
 * parameter array in that same order, swaps the recorded literals for placeholders in the tree,
 * and renders the new SQL text into sqlInfo. It also stores in the ExtractParameterPosition where
 * each new parameter came from, so later rows of a batch can be rearranged the same way. The
 * fields stmt, params, newCount and sqlInfo come from StatementParameterVisitor.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.expr.MySqlCharExpr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Moves the literals of field conditions ({@code f = 'x'}, {@code f IN (1, 2)},
 * {@code f BETWEEN 1 AND 9}, ...) and of the VALUES of an INSERT into parameters, so that sharding
 * sees their values: each literal becomes a placeholder and its value is put at that placeholder's
 * place among the parameters. Literals elsewhere (select items, LIMIT, DDL) stay in the text.
 */
public class SQLExtractParameterVisitor extends StatementParameterVisitor {
    private final ExtractParameterPosition ep;
    /** In statement order: the original placeholder (as its parameter index) or the literal. */
    private final List<Object> items = new ArrayList<>();
    private final List<SQLExpr> literals = new ArrayList<>();

    private static final class Original {
        final int index;

        Original(int index) {
            this.index = index;
        }
    }

    private static final class Literal {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }
    }

    public SQLExtractParameterVisitor(Object[] params, ExtractParameterPosition ep) {
        super(params);
        this.ep = ep;
    }

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        if ("?".equals(x.getName())) {
            // The index is the number of originals recorded before this one. With items
            // [Original(0), Literal], the next "?" gets 2 - 1 = 1.
            items.add(new Original(items.size() - literals.size()));
        }
        return false;
    }

    @Override
    public boolean visit(SQLCharExpr x) {
        return literal(x, x.getText());
    }

    @Override
    public boolean visit(MySqlCharExpr x) {
        return literal(x, x.getText());
    }

    @Override
    public boolean visit(SQLIntegerExpr x) {
        return literal(x, x.getNumber());
    }

    @Override
    public boolean visit(SQLNumberExpr x) {
        return literal(x, x.getNumber());
    }

    private boolean literal(SQLExpr x, Object value) {
        // A literal inside a DDL statement is never extracted.
        if (!(stmt instanceof SQLDDLStatement) && isExtractable(x)) {
            items.add(new Literal(value));
            literals.add(x);
        }
        return false;
    }

    private static boolean isExtractable(SQLExpr x) {
        SQLObject p = x.getParent();
        if (p instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr be = (SQLBinaryOpExpr) p;
            SQLBinaryOperator op = be.getOperator();
            // Only relational comparisons and LIKE/NOT LIKE qualify. A literal under arithmetic
            // such as f + 1 stays in the text.
            if (!op.isRelational() && op != SQLBinaryOperator.Like && op != SQLBinaryOperator.NotLike) {
                return false;
            }
            // A literal on the right is extracted when the left is a field. One on the left is
            // extracted only when the right is a field and the operator is not LIKE or NOT LIKE.
            return be.getRight() == x ? isField(be.getLeft()) : isField(be.getRight())
                    && op != SQLBinaryOperator.Like && op != SQLBinaryOperator.NotLike;
        }
        if (p instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) p;
            // Only the listed values qualify, and only when the tested expression is a field.
            return isField(in.getExpr()) && in.getTargetList().contains(x);
        }
        if (p instanceof SQLBetweenExpr) {
            SQLBetweenExpr be = (SQLBetweenExpr) p;
            return isField(be.getTestExpr()) && be.getTestExpr() != x;
        }
        // Literals in VALUES are extracted only for a single-row INSERT. A multi-row VALUES list
        // keeps its literals.
        if (p instanceof SQLInsertStatement.ValuesClause) {
            return p.getParent() instanceof SQLInsertStatement
                    && ((SQLInsertStatement) p.getParent()).getValuesList().size() == 1;
        }
        return false;
    }

    @Override
    protected void finish() {
        int n = items.size();
        Object[] newParams = new Object[n];
        int[] sources = new int[n];
        int originals = 0;
        for (int i = 0; i < n; i++) {
            Object item = items.get(i);
            if (item instanceof Original) {
                int idx = ((Original) item).index;
                sources[i] = idx;
                // An original placeholder with no matching parameter gets null.
                newParams[i] = idx < params.length ? params[idx] : null;
                originals++;
            } else {
                sources[i] = -1;
                newParams[i] = ((Literal) item).value;
            }
        }
        newCount = literals.size();
        if (newCount > 0) {
            for (SQLExpr lit : literals) {
                SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
                // The literal node is replaced before the statement is rendered below, so the text
                // shows "?" where the literal was.
                SQLUtils.replaceInParent(lit, ref);
            }
            // parameters beyond the placeholders (if any) are kept at the end
            if (params.length > originals) {
                Object[] ps = new Object[n + params.length - originals];
                System.arraycopy(newParams, 0, ps, 0, n);
                System.arraycopy(params, originals, ps, n, params.length - originals);
                newParams = ps;
                int[] ss = new int[ps.length];
                System.arraycopy(sources, 0, ss, 0, n);
                for (int i = n; i < ss.length; i++) {
                    ss[i] = originals + i - n;
                }
                sources = ss;
            }
            sqlInfo = new SQLInfo(stmt.toString(), newParams, false);
        } else {
            // With no literal extracted, the original parameters are kept unchanged.
            sqlInfo = new SQLInfo(stmt.toString(), params, false);
        }
        if (ep != null) {
            // A null layout makes hasExtract() false, so sameExtract leaves batch rows untouched.
            ep.setSources(newCount > 0 ? sources : null);
        }
    }

    public boolean isExtractNewParameter() {
        return newCount > 0;
    }
}

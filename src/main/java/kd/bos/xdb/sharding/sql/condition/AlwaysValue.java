/*
 * Works out whether a statement's sharding conditions are constant. of() folds each expression
 * through eval(), which handles boolean literals, NOT, AND and OR with three-valued logic (true,
 * false, or null for unknown) and comparisons of two constants. value() turns an operand into a
 * constant: a literal, or a placeholder's bound value from the provider. compare() then orders the
 * two values. The private NOT_CONSTANT sentinel keeps "not a constant" apart from a null the
 * provider may return for a bound value.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import java.math.BigDecimal;

/**
 * Whether the conditions of a statement are constant: always true (e.g. no WHERE, or
 * {@code 1=1}), always false (e.g. {@code 1=0}), or depending on the rows (always_none).
 */
public enum AlwaysValue {
    always_none,
    always_true,
    always_false;

    /**
     * Gives the value bound to a placeholder.
     */
    @FunctionalInterface
    public interface VarRefValueProvider {
        /** Returned when a placeholder has no known value. */
        Object UNKNOWN = new Object();

        Object getValue(SQLVariantRefExpr ref);
    }

    /**
     * Compared by identity, so no value a provider returns can be taken for it; a null value
     * leaves a comparison unknown in the same way.
     */
    private static final Object NOT_CONSTANT = new Object();

    /**
     * All expressions must hold, so the list is always false if any is, always true if all are
     * (or there is none), and always_none otherwise.
     */
    public static AlwaysValue of(ConditionExprList ce, VarRefValueProvider provider) {
        boolean allTrue = true;
        for (SQLExpr expr : ce.getExprList()) {
            Boolean b = eval(expr, provider);
            // An unknown expression only rules out always_true, and a later false one still wins:
            // [1=1, f=?] gives always_none, while [f=?, 1=0] gives always_false.
            if (b == null) {
                allTrue = false;
            } else if (!b) {
                return always_false;
            }
        }
        return allTrue ? always_true : always_none;
    }

    /**
     * @return the constant truth of the expression, null if it depends on the rows
     */
    private static Boolean eval(SQLExpr expr, VarRefValueProvider provider) {
        if (expr instanceof SQLBooleanExpr) {
            return ((SQLBooleanExpr) expr).getBooleanValue();
        }
        if (expr instanceof SQLNotExpr) {
            Boolean b = eval(((SQLNotExpr) expr).getExpr(), provider);
            return b == null ? null : !b;
        }
        if (!(expr instanceof SQLBinaryOpExpr)) {
            return null;
        }
        SQLBinaryOpExpr be = (SQLBinaryOpExpr) expr;
        SQLBinaryOperator op = be.getOperator();
        if (op == SQLBinaryOperator.BooleanAnd) {
            Boolean l = eval(be.getLeft(), provider);
            Boolean r = eval(be.getRight(), provider);
            // False on either side settles AND even when the other side is unknown, so f=? AND 1=0
            // is false; otherwise both sides must be known true.
            if (Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r)) {
                return false;
            }
            return l != null && r != null ? Boolean.TRUE : null;
        }
        if (op == SQLBinaryOperator.BooleanOr) {
            Boolean l = eval(be.getLeft(), provider);
            Boolean r = eval(be.getRight(), provider);
            // Dually, true on either side settles OR, so f=? OR 1=1 is true even though f=? is
            // unknown.
            if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r)) {
                return true;
            }
            return l != null && r != null ? Boolean.FALSE : null;
        }
        Object lv = value(be.getLeft(), provider);
        Object rv = value(be.getRight(), provider);
        // A comparison is decided only when both operands are known non-null constants; columns,
        // functions and unbound placeholders leave it unknown.
        if (lv == NOT_CONSTANT || rv == NOT_CONSTANT || lv == null || rv == null) {
            return null;
        }
        Integer cmp = compare(lv, rv);
        if (cmp == null) {
            return null;
        }
        switch (op) {
        case Equality:
            return cmp == 0;
        case NotEqual:
        // Both spellings of "not equal" (!= and <>) share one test.
        case LessThanOrGreater:
            return cmp != 0;
        case GreaterThan:
            return cmp > 0;
        case GreaterThanOrEqual:
            return cmp >= 0;
        case LessThan:
            return cmp < 0;
        case LessThanOrEqual:
            return cmp <= 0;
        default:
            // Any other operator, such as LIKE, is not evaluated and leaves the result unknown.
            return null;
        }
    }

    private static Object value(SQLExpr expr, VarRefValueProvider provider) {
        if (expr instanceof SQLIntegerExpr) {
            return ((SQLIntegerExpr) expr).getNumber();
        }
        if (expr instanceof SQLNumberExpr) {
            return ((SQLNumberExpr) expr).getNumber();
        }
        if (expr instanceof SQLCharExpr) {
            return ((SQLCharExpr) expr).getText();
        }
        if (expr instanceof SQLNCharExpr) {
            return ((SQLNCharExpr) expr).getText();
        }
        // Without a provider, a placeholder is never treated as a constant.
        if (expr instanceof SQLVariantRefExpr && provider != null) {
            Object v = provider.getValue((SQLVariantRefExpr) expr);
            return v == VarRefValueProvider.UNKNOWN ? NOT_CONSTANT : v;
        }
        return NOT_CONSTANT;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Integer compare(Object l, Object r) {
        if (l instanceof Number && r instanceof Number) {
            // Numbers are compared by their decimal text, so an integer and a decimal literal
            // compare by value: 1 against 1.0 gives 0, because BigDecimal.compareTo ignores scale.
            return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
        }
        if (l instanceof Number && r instanceof String || l instanceof String && r instanceof Number) {
            try {
                // A number against a string parses the string after trimming, so 5 = ' 5' is true;
                // a non-numeric string such as '5a' throws NumberFormatException and leaves the
                // comparison unknown.
                return new BigDecimal(l.toString().trim()).compareTo(new BigDecimal(r.toString().trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Other values compare only when they are of the same class, e.g. two strings by
        // String.compareTo; mixed classes stay unknown.
        if (l.getClass() == r.getClass() && l instanceof Comparable) {
            return ((Comparable) l).compareTo(r);
        }
        return null;
    }
}

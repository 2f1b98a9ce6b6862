/*
 * Each "?" the traversal reaches is turned into a ConditionInfo by reading its parent node. visit
 * numbers the placeholder and hands it to toConditionInfo, which checks the parent's shape with
 * isField, picks the filter type and fills the info with fieldName and owner. posIndex and
 * invalidIndex carry over between visits, and conditionInfos grows across every statement this
 * instance accepts. Call setPosIndex before accepting a statement so that positions line up with
 * the parameter offset.
 */
package kd.bos.xdb.sharding.sql.visitor;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;

/**
 * Collects the field conditions bound to placeholders: {@code f op ?} (or {@code ? op f}),
 * {@code f [NOT] IN (?, ...)}, {@code f [NOT] BETWEEN ? AND ?}, {@code f [NOT] LIKE ?}. Every
 * placeholder met takes the next position (starting at {@link #setPosIndex(int)}), so positions
 * follow the order of the parameters; placeholders that are not part of such a condition are
 * counted as invalid.
 */
public class ConditionVisitor extends SQLASTVisitorAdapter {
    private final List<ConditionInfo> conditionInfos = new ArrayList<>();
    /**
     * Advances for every "?" whether or not a condition is built, so a rejected placeholder still
     * uses up its parameter slot.
     */
    private int posIndex;
    private int invalidIndex;

    @Override
    public boolean visit(SQLVariantRefExpr x) {
        // Other variant refs take no position and are not counted as invalid.
        if (!"?".equals(x.getName())) {
            return false;
        }
        // The position is taken before the shape is checked: with posIndex 3, the "?" in "f + ?"
        // takes 3 and counts as invalid, and the next "?" gets 4.
        int pos = posIndex++;
        ConditionInfo ci = toConditionInfo(x, pos);
        if (ci == null) {
            invalidIndex++;
        } else {
            conditionInfos.add(ci);
        }
        return false;
    }

    private static ConditionInfo toConditionInfo(SQLVariantRefExpr ref, int pos) {
        SQLObject parent = ref.getParent();
        if (parent instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr be = (SQLBinaryOpExpr) parent;
            // Whichever side does not hold the placeholder must be the field, so "? < f" gives
            // refRight false and uses the right side.
            boolean refRight = be.getRight() == ref;
            SQLExpr field = refRight ? be.getLeft() : be.getRight();
            if (!isField(field)) {
                return null;
            }
            FilterType ft = filterType(be.getOperator(), refRight);
            if (ft == null) {
                return null;
            }
            return new ConditionInfo(fieldName(field), ft, be, owner(field), pos, ref.getIndex());
        } else if (parent instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) parent;
            // The placeholder may be the tested expression of the list, as in "? IN (a, b)",
            // rather than one of its targets.
            if (!isField(in.getExpr()) || !in.getTargetList().contains(ref)) {
                return null;
            }
            // A list that mixes placeholders and literals, such as "f IN (?, 1)", is rejected for
            // each "?" in it.
            for (SQLExpr t : in.getTargetList()) {
                if (!(t instanceof SQLVariantRefExpr)) {
                    return null;
                }
            }
            return new ConditionInfo(fieldName(in.getExpr()), in.isNot() ? FilterType.not_in_range : FilterType.in_range,
                    in, owner(in.getExpr()), pos, ref.getIndex());
        } else if (parent instanceof SQLBetweenExpr) {
            SQLBetweenExpr be = (SQLBetweenExpr) parent;
            // Both ends must be placeholders, so "f BETWEEN ? AND 10" yields no info.
            if (!isField(be.getTestExpr()) || !(be.getBeginExpr() instanceof SQLVariantRefExpr)
                    || !(be.getEndExpr() instanceof SQLVariantRefExpr)) {
                return null;
            }
            return new ConditionInfo(fieldName(be.getTestExpr()),
                    be.isNot() ? FilterType.not_between_and : FilterType.between_and, be, owner(be.getTestExpr()), pos,
                    ref.getIndex());
        }
        return null;
    }

    /**
     * Mirrors the comparison when the placeholder is on the left: "? > f" means f < value, so
     * GreaterThan with refRight false gives lt. A pattern on the left of LIKE gives null.
     */
    private static FilterType filterType(SQLBinaryOperator op, boolean refRight) {
        switch (op) {
        case Equality:
            return FilterType.eq;
        case NotEqual:
        case LessThanOrGreater:
            return FilterType.not_eq;
        case GreaterThan:
            return refRight ? FilterType.gt : FilterType.lt;
        case GreaterThanOrEqual:
            return refRight ? FilterType.ge : FilterType.le;
        case LessThan:
            return refRight ? FilterType.lt : FilterType.gt;
        case LessThanOrEqual:
            return refRight ? FilterType.le : FilterType.ge;
        case Like:
            return refRight ? FilterType.like : null;
        case NotLike:
            return refRight ? FilterType.not_like : null;
        default:
            return null;
        }
    }

    static boolean isField(SQLExpr expr) {
        return expr instanceof SQLIdentifierExpr || expr instanceof SQLPropertyExpr;
    }

    static String fieldName(SQLExpr expr) {
        String name = expr instanceof SQLPropertyExpr ? ((SQLPropertyExpr) expr).getName()
                : ((SQLIdentifierExpr) expr).getName();
        // Only the column part is kept, and it is lower-cased, so "T.FID" and "fid" give the same
        // name.
        return SQLUtil.unWrapSQLTableName(name).toLowerCase();
    }

    static SQLObject owner(SQLExpr expr) {
        if (expr instanceof SQLPropertyExpr) {
            // The table source resolved by the parser tells apart same-named fields of different
            // tables.
            return ((SQLPropertyExpr) expr).getResolvedTableSource();
        }
        return ((SQLIdentifierExpr) expr).getResolvedTableSource();
    }

    public List<ConditionInfo> getConditionInfos() {
        return conditionInfos;
    }

    /**
     * @return the position the next placeholder would take
     */
    public int getPosIndex() {
        return posIndex;
    }

    public void setPosIndex(int posIndex) {
        this.posIndex = posIndex;
    }

    /**
     * @return how many visited placeholders are not part of a field condition
     */
    public int getInvalidIndex() {
        return invalidIndex;
    }
}

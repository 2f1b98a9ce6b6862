package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The ORDER BY of a query, used to merge the shards' sorted rows.
 */
public class OrderByInfo {

    public static class OrderByItem {
        /**
         * The lower-cased full expression text.
         */
        private final String field;
        private final SQLExpr expr;
        private final boolean asc;
        private final Boolean nullsFirst;
        /**
         * 1-based column index in the result set, 0 until flushOrderByItemIndex finds it.
         */
        private int index;

        public OrderByItem(SQLSelectOrderByItem item) {
            this.expr = item.getExpr();
            this.field = expr.toString().toLowerCase();
            this.asc = item.getType() != SQLOrderingSpecification.DESC;
            SQLSelectOrderByItem.NullsOrderType nullsOrder = item.getNullsOrderType();
            if (nullsOrder == SQLSelectOrderByItem.NullsOrderType.NullsFirst) {
                this.nullsFirst = Boolean.TRUE;
            } else if (nullsOrder == SQLSelectOrderByItem.NullsOrderType.NullsLast) {
                this.nullsFirst = Boolean.FALSE;
            } else {
                this.nullsFirst = null;
            }
        }

        public String getField() {
            return field;
        }

        public SQLExpr getExpr() {
            return expr;
        }

        public boolean isAsc() {
            return asc;
        }

        /**
         * TRUE or FALSE when the SQL says NULLS FIRST or NULLS LAST, null otherwise.
         */
        public Boolean getNullsFirst() {
            return nullsFirst;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        @Override
        public String toString() {
            return expr + (asc ? "" : " DESC");
        }
    }

    private final List<OrderByItem> items;

    /**
     * True when ORDER BY columns were appended to the select list.
     */
    private boolean resetSelect;

    /**
     * The number of ORDER BY columns appended to the select list.
     */
    private int appendedColumnCount;

    public OrderByInfo(List<SQLSelectOrderByItem> orderByItems, List<SQLSelectItem> selectItems) {
        List<OrderByItem> list = new ArrayList<>(orderByItems.size());
        for (SQLSelectOrderByItem item : orderByItems) {
            list.add(new OrderByItem(item));
        }
        this.items = Collections.unmodifiableList(list);
    }

    public List<OrderByItem> getOrderByItems() {
        return items;
    }

    public boolean isResetSelect() {
        return resetSelect;
    }

    /**
     * The number of result columns the query had before ORDER BY columns were appended, given the
     * metadata of a result that still holds them (a * in the select list stands for many columns).
     */
    public int getOriginalSelectColumnCount(ResultSetMetaData md) throws SQLException {
        return md.getColumnCount() - appendedColumnCount;
    }

    /**
     * Called after ORDER BY expressions were appended to the select list: the appended items are
     * the trailing ones without alias that hold an ORDER BY expression itself, and the merged rows
     * hide them again.
     */
    public void resetSelectItemsAddOrderBy(List<SQLSelectItem> selectItems) {
        int n = selectItems.size();
        while (n > 0 && isAppended(selectItems.get(n - 1))) {
            n--;
        }
        this.appendedColumnCount = selectItems.size() - n;
        this.resetSelect = n < selectItems.size();
    }

    private boolean isAppended(SQLSelectItem selectItem) {
        if (selectItem.getAlias() != null) {
            return false;
        }
        for (OrderByItem item : items) {
            if (item.getExpr() == selectItem.getExpr()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the result column of each item: an integer is a 1-based position; otherwise the name
     * is looked up among the column labels, then the select expressions, then (for t.a) the bare
     * column name. Both maps hold lower-case names and 1-based indexes.
     */
    public void flushOrderByItemIndex(Map<String, Integer> colIndexMap, Map<String, Integer> colExprNameIndexMap) {
        for (OrderByItem item : items) {
            Integer index = null;
            SQLExpr expr = item.getExpr();
            if (expr instanceof SQLIntegerExpr) {
                index = ((SQLIntegerExpr) expr).getNumber().intValue();
            }
            String field = item.getField();
            if (index == null) {
                index = lookup(field, colIndexMap, colExprNameIndexMap);
            }
            if (index == null) {
                index = lookup(unquote(field), colIndexMap, colExprNameIndexMap);
            }
            if (index == null && expr instanceof SQLPropertyExpr) {
                index = colIndexMap.get(unquote(((SQLPropertyExpr) expr).getName().toLowerCase()));
            }
            if (index == null) {
                throw new IllegalArgumentException("Merging shards: the ORDER BY item must be a column of the result: " + expr);
            }
            item.setIndex(index);
        }
    }

    private static Integer lookup(String name, Map<String, Integer> colIndexMap, Map<String, Integer> colExprNameIndexMap) {
        Integer index = colIndexMap.get(name);
        if (index == null && colExprNameIndexMap != null) {
            index = colExprNameIndexMap.get(name);
        }
        return index;
    }

    /**
     * Drops identifier quotes: `a`, "a" and [a] become a.
     */
    public static String unquote(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '`' && c != '"' && c != '[' && c != ']') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}

package kd.bos.xdb.merge.feature;

import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What a SELECT needs from the merge of its shards' rows: select items, ORDER BY, GROUP BY,
 * aggregates, DISTINCT, paging and UNION.
 */
public class SelectFeature {

    private final List<SQLSelectItem> selectItems = new ArrayList<>();

    private OrderByInfo orderByInfo;

    /**
     * The query's own ORDER BY when GROUP BY replaced it by the grouping keys and the two differ.
     */
    private OrderByInfo originalOrderByInfo;

    private GroupByInfo groupByInfo;

    private boolean distinct;

    private boolean aggregate;

    private boolean union;

    private boolean allUnionAll;

    private boolean groupbyAndOrderbySame;

    private int offset;

    /**
     * -1 while the query has no row limit.
     */
    private int length = -1;

    /**
     * The live list; later additions show through in every holder of it.
     */
    public List<SQLSelectItem> getSelectItems() {
        return selectItems;
    }

    public void addSQLSelectItem(SQLSelectItem item) {
        selectItems.add(item);
    }

    public OrderByInfo getOrderByInfo() {
        return orderByInfo;
    }

    public void setOrderByInfo(OrderByInfo orderByInfo) {
        this.orderByInfo = orderByInfo;
    }

    public OrderByInfo getOriginalOrderByInfo() {
        return originalOrderByInfo;
    }

    public void setOriginalOrderByInfo(OrderByInfo originalOrderByInfo) {
        this.originalOrderByInfo = originalOrderByInfo;
    }

    public GroupByInfo getGroupByInfo() {
        return groupByInfo;
    }

    public void setGroupByInfo(GroupByInfo groupByInfo) {
        this.groupByInfo = groupByInfo;
    }

    public boolean hasOrderBy() {
        return orderByInfo != null && !orderByInfo.getOrderByItems().isEmpty();
    }

    public boolean hasGroupBy() {
        return groupByInfo != null && !groupByInfo.getGroupByItems().isEmpty();
    }

    public boolean hasDistinct() {
        return distinct;
    }

    public void setDistinct() {
        this.distinct = true;
    }

    /**
     * Called when DISTINCT was rewritten to GROUP BY, so the merge does not de-duplicate again.
     */
    public void resetDistinct() {
        this.distinct = false;
    }

    public boolean hasAggregate() {
        return aggregate;
    }

    public void setHasAggregate() {
        this.aggregate = true;
    }

    public boolean isUnion() {
        return union;
    }

    public void setUnion() {
        this.union = true;
    }

    /**
     * True when every UNION of the statement is UNION ALL, so no row is de-duplicated.
     */
    public boolean isAllUnionAll() {
        return allUnionAll;
    }

    public void setAllUnionAll(boolean allUnionAll) {
        this.allUnionAll = allUnionAll;
    }

    public boolean isGroupbyAndOrderbySame() {
        return groupbyAndOrderbySame;
    }

    public void setGroupbyAndOrderbySame() {
        this.groupbyAndOrderbySame = true;
    }

    public boolean hasLimit() {
        return length >= 0;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SelectFeature[");
        if (union) {
            sb.append(allUnionAll ? "union all " : "union ");
        }
        if (distinct) {
            sb.append("distinct ");
        }
        if (aggregate) {
            sb.append("aggregate ");
        }
        if (hasGroupBy()) {
            sb.append("groupBy").append(groupByInfo.getGroupByItems()).append(' ');
        }
        if (hasOrderBy()) {
            sb.append("orderBy").append(orderByInfo).append(' ');
        }
        if (hasLimit()) {
            sb.append("limit ").append(offset).append(',').append(length);
        }
        return sb.toString().trim() + "]";
    }
}

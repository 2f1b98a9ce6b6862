package kd.bos.xdb.mergeengine.groupby.segmerge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.groupby.Aggregator;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.mergeengine.orderby.segmerge.SetsOrderBy;

/**
 * Groups all rows of its sources and folds each group's partial aggregates into one row, then
 * sorts the groups by the query's ORDER BY. Group keys are matched by value, so the shards' order
 * of the groups does not matter.
 */
abstract class AbstractSetsGroupBy extends SetsOrderBy {

    protected void groupBy(List<Row> rows, SelectFeature sf, Map<String, Integer> colIndexMap, ResultSetMetaData md)
            throws SQLException {
        GroupByInfo gbi = sf.getGroupByInfo() != null ? sf.getGroupByInfo() : new GroupByInfo(sf.getSelectItems());
        List<Row> merged = rows.isEmpty() ? rows : new Aggregator(gbi, colIndexMap, md).agg(rows);
        List<Object[]> out = new ArrayList<>(merged.size());
        for (Row row : merged) {
            out.add(row.values());
        }
        Comparator<Object[]> comparator = comparator(finalOrder(sf));
        if (comparator != null) {
            out.sort(comparator);
        }
        setSources(Collections.singletonList(source(out)), null);
    }

    /**
     * The query's own ORDER BY when it differs from the grouping, otherwise the grouping order.
     */
    static OrderByInfo finalOrder(SelectFeature sf) {
        if (!sf.isGroupbyAndOrderbySame() && sf.getOriginalOrderByInfo() != null) {
            return sf.getOriginalOrderByInfo();
        }
        return sf.getOrderByInfo();
    }

    /**
     * Lower-case name to 0-based index, one entry per column; a repeated name gets a key of its
     * own so that the map still counts every column.
     */
    static Map<String, Integer> indexMap(String[] names) {
        Map<String, Integer> map = new HashMap<>(names.length * 2);
        for (int i = 0; i < names.length; i++) {
            String key = names[i] == null ? "" : names[i].toLowerCase();
            if (map.containsKey(key)) {
                key = key + "#" + (i + 1);
            }
            map.put(key, i);
        }
        return map;
    }
}

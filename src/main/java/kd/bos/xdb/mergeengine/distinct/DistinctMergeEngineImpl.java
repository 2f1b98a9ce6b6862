package kd.bos.xdb.mergeengine.distinct;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.iterator.IteratorMergeSet;
import kd.bos.xdb.mergeengine.orderby.segmerge.OrderBySegMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * Merge engine for SELECT DISTINCT: the shards' rows are merged in order (the select columns were
 * added to the ORDER BY) and a row already returned is skipped.
 */
public class DistinctMergeEngineImpl extends AbstractMergeEngine {

    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        ExecutionLazyResultSet lazy = new ExecutionLazyResultSet(executionContext);
        MergeSet ordered;
        String path;
        if (sf.hasOrderBy()) {
            ordered = new OrderBySegMergeSet(lazy, sf);
            path = OrderBySegMergeSet.class.getSimpleName();
        } else {
            ordered = new IteratorMergeSet(lazy);
            path = IteratorMergeSet.class.getSimpleName();
        }
        return topDecorate(sf, new DistinctMergeSet(ordered), mergeFeatureSpan(sf, path));
    }

    private static final class DistinctMergeSet extends WrapMergeSet {

        private final Set<Row> seen = new HashSet<>();

        private int columnCount = -1;

        DistinctMergeSet(MergeSet mergeSet) {
            super(mergeSet);
        }

        @Override
        public boolean next() throws SQLException {
            if (columnCount < 0) {
                columnCount = mergeSet.getMetaData().getColumnCount();
            }
            while (mergeSet.next()) {
                Row row = new Row(columnCount);
                for (int i = 0; i < columnCount; i++) {
                    row.set(i, mergeSet.get(i, Object.class));
                }
                row.finishSet();
                if (seen.add(row)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void close() throws SQLException {
            seen.clear();
            super.close();
        }
    }
}

package kd.bos.xdb.mergeengine;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Shared part of the merge engines: the merge set is the ResultSet handed out, and topDecorate adds
 * what applies over all merged rows (OFFSET/LIMIT, hiding appended ORDER BY columns).
 */
public abstract class AbstractMergeEngine implements MergeEngine {

    /**
     * The merge set itself; for a UNION, the ORDER BY and LIMIT after its last branch are applied
     * to the joined rows.
     */
    @Override
    public ResultSet merge(ExecutionContext executionContext) throws SQLException {
        MergeSet mergeSet = doMerge(executionContext);
        ShardingResult sr = executionContext.getShardingResult();
        if (sr != null && sr.withUnion()) {
            return MergeManager.unionOrderAndLimit(mergeSet, sr.getParentStmt(), sr.getUnionRootSelectFeature());
        }
        return mergeSet;
    }

    protected void close(AutoCloseSet autoCloseSet, boolean rollback) throws SQLException {
        autoCloseSet.close(rollback);
    }

    /**
     * Registers a merge-feature span with the current metrics, or returns the black hole when
     * performance metrics are off.
     */
    protected MergeFeatureSpan mergeFeatureSpan(SelectFeature sf, String mergePath) {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isPerformanceMetricEnabled()) {
            MergeFeatureSpan mspan = new MergeFeatureSpan(sf);
            mspan.addMergePath(mergePath);
            mc.actionMetric().stat(mspan);
            return mspan;
        }
        return MergeFeatureSpan.blackHole();
    }

    /**
     * Applies the query's OFFSET/LIMIT to the merged rows (each shard was asked for offset + length
     * rows from its start) and hides the ORDER BY columns that were appended to the select list.
     */
    protected MergeSet topDecorate(SelectFeature sf, MergeSet mergeSet, MergeFeatureSpan mspan) throws SQLException {
        if (sf == null) {
            return mergeSet;
        }
        boolean limit = sf.hasLimit();
        boolean reduce = sf.getOrderByInfo() != null && sf.getOrderByInfo().isResetSelect();
        if (!limit && !reduce) {
            return mergeSet;
        }
        if (limit) {
            mspan.addMergePath("Limit");
        }
        return new TopMergeSet(mergeSet, limit ? sf.getOffset() : 0, limit ? sf.getLength() : -1,
                reduce ? sf.getOrderByInfo() : null);
    }

    /**
     * A merge set over another: rows and columns come from it, and closing it closes the other.
     */
    protected abstract static class WrapMergeSet extends MergeSet {

        protected final MergeSet mergeSet;

        protected WrapMergeSet(MergeSet mergeSet) {
            this.mergeSet = mergeSet;
        }

        @Override
        public <T> T get(int columnIndex, Class<T> type) throws SQLException {
            return mergeSet.get(columnIndex, type);
        }

        @Override
        public <T> T get(String columnName, Class<T> type) throws SQLException {
            return mergeSet.get(columnName, type);
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            return mergeSet.getMetaData();
        }

        @Override
        public void close() throws SQLException {
            if (isClosed()) {
                return;
            }
            markClosed();
            mergeSet.close();
        }
    }

    private static final class TopMergeSet extends WrapMergeSet {

        /**
         * The offset and length applied, as SkipResultSet applies them to a ResultSet.
         */
        private final SkipResultSet top;

        /**
         * Set when the ORDER BY columns appended to the select list are to be hidden.
         */
        private final OrderByInfo orderByInfo;

        TopMergeSet(MergeSet mergeSet, int offset, int length, OrderByInfo orderByInfo) {
            super(mergeSet);
            this.top = new SkipResultSet(mergeSet, offset, length);
            this.orderByInfo = orderByInfo;
        }

        @Override
        public boolean next() throws SQLException {
            return top.next();
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            ResultSetMetaData md = mergeSet.getMetaData();
            // The merge set may have hidden them already.
            return orderByInfo == null || md instanceof ReduceOrderByColumnResultSetMetaData ? md
                    : new ReduceOrderByColumnResultSetMetaData(md, orderByInfo.getOriginalSelectColumnCount(md));
        }
    }
}

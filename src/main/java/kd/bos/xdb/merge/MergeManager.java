/*
 * Reads the already executed result sets of a query's shards, or of a UNION's branches, as one
 * ResultSet. merge picks the lightest reader it can: the single result set wrapped as it is, a
 * single result set that skips the offset, or a StreamMergeSet that pulls merged rows from a
 * SetsOrderBy source chosen by the select feature. union and unionOrderAndLimit build a
 * StreamMergeSet and may then buffer all of its rows in memory to sort them by the ORDER BY
 * written after the last branch. StreamMergeSet drops duplicate rows when distinct, skips the
 * offset on the first call to next and stops after length rows. When building the reader fails,
 * every input result set is closed before the exception is rethrown.
 */
package kd.bos.xdb.merge;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSetMetaData;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.mergeengine.groupby.segmerge.ResultSetsGroupBy;
import kd.bos.xdb.mergeengine.orderby.segmerge.ResultSetsOrderBy;
import kd.bos.xdb.mergeengine.orderby.segmerge.SetsOrderBy;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * The stream merge: the shards' result sets, all already executed, read as one ResultSet with the
 * query's GROUP BY and aggregates, DISTINCT, ORDER BY and OFFSET/LIMIT applied across shards.
 */
public final class MergeManager {

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private MergeManager() {
    }

    /**
     * Merges the result sets of one query's shards. closeAction runs once the returned result set
     * is closed.
     */
    public static ResultSet merge(ShardingConfigProvider scp, StatementInfo stmtInfo,
            WrapCloseResultSet.CloseAction closeAction, ResultSet[] resultSets, SelectFeature sf,
            MetricsCollector mc) throws SQLException {
        // Any SQLException or RuntimeException from here on closes every input and runs
        // closeAction before it is rethrown, so the caller is left with nothing open.
        try {
            // Rejected up front because StreamMergeSet reads its metadata from resultSets[0].
            if (resultSets.length == 0) {
                throw new SQLException("No result set to merge");
            }
            if (sf == null) {
                // Not a sharded query: the rows are passed through unchanged.
                if (resultSets.length == 1) {
                    return new WrapCloseResultSet(resultSets[0], closeAction);
                }
                // With no select feature, offset stays 0, length stays -1 and distinct stays
                // false, so the rows are only merged through ResultSetsOrderBy with no order-by
                // info.
                return new StreamMergeSet(resultSets, null, closeAction);
            }
            // When isResetSelect holds, even one shard goes through StreamMergeSet so that its
            // metadata can be cut down to the original select column count.
            if (resultSets.length == 1 && !isResetSelect(sf)) {
                // One shard already returns its rows in the query's order; only the offset that was
                // folded into the shard's row count is skipped here.
                ResultSet rs = resultSets[0];
                if (sf.hasLimit()) {
                    // For example, with offset 10 and length 5 the first 10 rows are skipped and
                    // at most 5 are returned.
                    rs = new SkipResultSet(rs, sf.getOffset(), sf.getLength());
                }
                return new WrapCloseResultSet(rs, closeAction);
            }
            return new StreamMergeSet(resultSets, sf, closeAction);
        } catch (SQLException | RuntimeException e) {
            closeAll(resultSets, closeAction);
            throw e;
        }
    }

    /**
     * Joins the merged results of the branches of a UNION, in branch order. Rows repeat only when
     * every operator is UNION ALL. An ORDER BY or LIMIT written after the last branch applies to
     * the joined rows.
     */
    public static ResultSet union(ShardingConfigProvider scp, StatementInfo stmtInfo,
            List<Pair<ShardingResult, ResultSet>> resultSets, SQLSelectStatement parentStmt, SelectFeature sf,
            SelectFeature unionRootSelectFeature, MetricsCollector mc) throws SQLException {
        // Copied out before the try so that the catch can close them; the ShardingResult half of
        // each pair is not used here.
        ResultSet[] rss = new ResultSet[resultSets.size()];
        for (int i = 0; i < rss.length; i++) {
            rss[i] = resultSets.get(i).getValue();
        }
        try {
            if (rss.length == 0) {
                throw new SQLException("No result set to merge");
            }
            SQLUnionQuery unionQuery = null;
            // When parentStmt is missing or its top query is not a union, unionQuery stays null
            // and only the root feature decides distinct.
            if (parentStmt != null && parentStmt.getSelect().getQuery() instanceof SQLUnionQuery) {
                unionQuery = (SQLUnionQuery) parentStmt.getSelect().getQuery();
            }
            // If there is neither a union tree nor a root feature, this is false and the rows are
            // de-duplicated; for A UNION ALL B UNION C, isAllUnionAll also returns false.
            boolean allUnionAll = unionQuery != null ? isAllUnionAll(unionQuery)
                    : unionRootSelectFeature != null && unionRootSelectFeature.isAllUnionAll();
            // A null closeAction means closing the result only closes the branch result sets.
            StreamMergeSet ret = new StreamMergeSet(rss, null, null);
            // Set after construction, because the constructor leaves distinct false when the
            // feature is null.
            ret.distinct = !allUnionAll;
            if (unionQuery != null) {
                // This may read and sort every row before the caller receives the result set.
                ret.applyUnionOrderAndLimit(unionQuery.getOrderBy(), unionQuery.getLimit(), unionRootSelectFeature);
            }
            return ret;
        } catch (SQLException | RuntimeException e) {
            closeAll(rss, null);
            throw e;
        }
    }

    /**
     * Applies the ORDER BY and LIMIT written after the last branch of a UNION to its joined rows;
     * without them the result set is returned as it is.
     */
    public static ResultSet unionOrderAndLimit(ResultSet resultSet, SQLSelectStatement parentStmt,
            SelectFeature unionRootSelectFeature) throws SQLException {
        if (parentStmt == null || !(parentStmt.getSelect().getQuery() instanceof SQLUnionQuery)) {
            return resultSet;
        }
        SQLUnionQuery unionQuery = (SQLUnionQuery) parentStmt.getSelect().getQuery();
        // With neither an ORDER BY item nor a LIMIT, there is nothing to apply, so no wrapper is
        // added.
        if ((unionQuery.getOrderBy() == null || unionQuery.getOrderBy().getItems().isEmpty())
                && unionQuery.getLimit() == null) {
            return resultSet;
        }
        // The single-element array lets closing the wrapper, or a failure while building it, close
        // the given result set.
        ResultSet[] rss = new ResultSet[] { resultSet };
        try {
            // distinct stays false here, so the rows are not filtered for duplicates again.
            StreamMergeSet ret = new StreamMergeSet(rss, null, null);
            ret.applyUnionOrderAndLimit(unionQuery.getOrderBy(), unionQuery.getLimit(), unionRootSelectFeature);
            return ret;
        } catch (SQLException | RuntimeException e) {
            closeAll(rss, null);
            throw e;
        }
    }

    /**
     * A leaf that is not a union counts as all UNION ALL. A union counts only if its own operator
     * is UNION_ALL and every relation passes recursively, so (A UNION ALL B) UNION ALL (C UNION D)
     * returns false at the nested union.
     */
    private static boolean isAllUnionAll(SQLSelectQuery query) {
        if (!(query instanceof SQLUnionQuery)) {
            return true;
        }
        SQLUnionQuery union = (SQLUnionQuery) query;
        if (union.getOperator() != SQLUnionOperator.UNION_ALL) {
            return false;
        }
        for (SQLSelectQuery child : union.getRelations()) {
            if (!isAllUnionAll(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when order-by info exists and is flagged as reset select.
     */
    private static boolean isResetSelect(SelectFeature sf) {
        return sf.getOrderByInfo() != null && sf.getOrderByInfo().isResetSelect();
    }

    /**
     * Closes each non-null result set and then runs closeAction. Failures are swallowed so that
     * one failed close does not keep the rest from closing.
     */
    private static void closeAll(ResultSet[] resultSets, WrapCloseResultSet.CloseAction closeAction) {
        for (ResultSet rs : resultSets) {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException | RuntimeException e) {
                // The first failure is the one reported.
            }
        }
        if (closeAction != null) {
            try {
                closeAction.close();
            } catch (SQLException | RuntimeException e) {
                // The first failure is the one reported.
            }
        }
    }

    /**
     * The 0-based position of the select item whose expression text or alias is the name, ignoring
     * case and identifier quotes; t.a also matches a select item a, and a matches t.a. Null when none
     * matches.
     */
    public static Integer findSelectItemIndexByName(List<SQLSelectItem> selectItems, String name) {
        // A null list or name matches nothing.
        if (selectItems == null || name == null) {
            return null;
        }
        // The name is normalised once here, lowercased before the quotes are removed, and compared
        // against each item normalised the same way.
        String n = OrderByInfo.unquote(name.toLowerCase());
        // The first pass wants a whole match on the alias or the full expression text; the alias
        // is checked first within each item, and the earliest matching item wins.
        for (int i = 0; i < selectItems.size(); i++) {
            SQLSelectItem item = selectItems.get(i);
            if (item.getAlias() != null && OrderByInfo.unquote(item.getAlias().toLowerCase()).equals(n)) {
                return i;
            }
            if (OrderByInfo.unquote(item.getExpr().toString().toLowerCase()).equals(n)) {
                return i;
            }
        }
        // The second pass compares only the last name segment, so a name t.a becomes a. It matches
        // an item written a or x.a.
        String bare = n.indexOf('.') >= 0 ? n.substring(n.lastIndexOf('.') + 1) : n;
        for (int i = 0; i < selectItems.size(); i++) {
            SQLExpr expr = selectItems.get(i).getExpr();
            String col = null;
            // Other expressions, such as function calls, can match only in the first pass.
            if (expr instanceof SQLPropertyExpr) {
                col = ((SQLPropertyExpr) expr).getName();
            } else if (expr instanceof SQLIdentifierExpr) {
                col = ((SQLIdentifierExpr) expr).getName();
            }
            if (col != null && OrderByInfo.unquote(col.toLowerCase()).equals(bare)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Rows already in memory, read in list order.
     */
    private static final class RowsOrderBy extends SetsOrderBy {
        RowsOrderBy(List<Object[]> rows) {
            // Exactly one source, over the given list, with no order-by info.
            setSources(Collections.singletonList(source(rows)), null);
        }
    }

    /**
     * The merged rows of executed result sets.
     */
    private static final class StreamMergeSet extends AbstractMergeSet {

        /**
         * Closed when this set is closed, after the current source is closed.
         */
        private final ResultSet[] resultSets;

        /**
         * Run last in close; it is null for union results.
         */
        private final WrapCloseResultSet.CloseAction closeAction;

        /**
         * Either the first result set's fetched metadata or that metadata cut down to the original
         * select columns.
         */
        private final ResultSetMetaData metaData;

        /**
         * Replaced by RowsOrderBy once applyUnionOrderAndLimit has sorted the rows in memory.
         */
        private SetsOrderBy sets;

        private boolean distinct;

        /**
         * Created on first use; it holds every distinct row seen so far, so its memory grows with
         * the number of distinct rows.
         */
        private Set<Row> seen;

        private int offset;

        /**
         * -1 means no limit; 0 returns no rows.
         */
        private int length = -1;

        /**
         * The number of rows returned after the offset, compared against length.
         */
        private int returned;

        /**
         * Whether the offset has already been skipped; the skip happens on the first call to next.
         */
        private boolean skipped;

        /**
         * Null before the first row, after the end and after close; get fails while it is null.
         */
        private Object[] current;

        StreamMergeSet(ResultSet[] resultSets, SelectFeature sf, WrapCloseResultSet.CloseAction closeAction)
                throws SQLException {
            this.resultSets = resultSets;
            this.closeAction = closeAction;
            this.sf = sf;
            // The metadata comes from the first result set only. flushMetaNameIndex fills
            // colMetaNameIndexMap, which the order-by index resolution and get(String) rely on.
            ResultSetMetaData md = new FetchedResultSetMetaData(resultSets[0].getMetaData());
            flushMetaNameIndex(resultSets[0]);
            if (sf == null) {
                sets = new ResultSetsOrderBy(resultSets, null);
                metaData = md;
                return;
            }
            // The GROUP BY branch never sets distinct; only the order-by branch reads hasDistinct.
            if (sf.hasGroupBy() || sf.hasAggregate()) {
                if (!sf.hasGroupBy()) {
                    // Only aggregates: all rows form one group.
                    sf.setGroupByInfo(new GroupByInfo(sf.getSelectItems()));
                    sf.setGroupbyAndOrderbySame();
                }
                // The order-by column indexes are resolved against the merged column names before
                // ResultSetsGroupBy uses them. The original order-by is resolved too when the
                // group order differs from it.
                if (sf.getOrderByInfo() != null) {
                    sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
                }
                if (!sf.isGroupbyAndOrderbySame() && sf.getOriginalOrderByInfo() != null) {
                    sf.getOriginalOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
                }
                sets = new ResultSetsGroupBy(resultSets, sf);
            } else {
                OrderByInfo obi = sf.getOrderByInfo();
                // An ORDER BY with no items is left unresolved.
                if (obi != null && !obi.getOrderByItems().isEmpty()) {
                    obi.flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
                }
                sets = new ResultSetsOrderBy(resultSets, obi);
                distinct = sf.hasDistinct();
            }
            // Copied here so that next applies the offset and length across all shards.
            if (sf.hasLimit()) {
                offset = sf.getOffset();
                length = sf.getLength();
            }
            metaData = isResetSelect(sf)
                    ? new ReduceOrderByColumnResultSetMetaData(md, sf.getOrderByInfo().getOriginalSelectColumnCount(md))
                    : md;
        }

        /**
         * Reads all rows (de-duplicated when distinct), sorts them by the UNION's ORDER BY and takes
         * its LIMIT. The select feature of the whole statement keeps the LIMIT's own offset and
         * length, which the statement's text no longer shows once the offset was folded into the
         * row count.
         */
        void applyUnionOrderAndLimit(SQLOrderBy orderBy, SQLLimit limit, SelectFeature rootFeature)
                throws SQLException {
            // Without a root feature, ORDER BY items resolve only through the metadata name map.
            List<SQLSelectItem> selectItems = rootFeature != null ? rootFeature.getSelectItems() : null;
            if (orderBy != null && !orderBy.getItems().isEmpty()) {
                Map<String, Integer> exprMap = new HashMap<>(16);
                if (selectItems != null) {
                    // Only the expression map is kept; the name map passed here is thrown away, so
                    // names resolve through colMetaNameIndexMap from the constructor.
                    fillNameIndexMaps(metaData, selectItems, new HashMap<>(16), exprMap);
                }
                OrderByInfo obi = new OrderByInfo(orderBy.getItems(), selectItems);
                obi.flushOrderByItemIndex(colMetaNameIndexMap, exprMap);
                // Every row is buffered, with duplicates already dropped by nextRow when distinct,
                // before sorting, so memory grows with the row count.
                List<Object[]> rows = new ArrayList<>();
                while (nextRow()) {
                    rows.add(current);
                }
                rows.sort(SetsOrderBy.comparator(obi));
                // The drained source is closed; the underlying result sets stay open until this
                // set is closed.
                sets.close();
                sets = new RowsOrderBy(rows);
                // The buffered rows are already unique, so the Row set is not needed again.
                distinct = false;
                // Cleared so that get before the first next fails rather than returning the last
                // buffered row.
                current = null;
            }
            // The root feature's offset and length win. Otherwise literal integers are used: LIMIT
            // 10, 5 gives offset 10 and length 5, a non-literal offset gives 0 and a non-literal
            // row count gives -1, meaning unlimited.
            if (limit != null && rootFeature != null && rootFeature.hasLimit()) {
                offset = rootFeature.getOffset();
                length = rootFeature.getLength();
            } else if (limit != null) {
                offset = limit.getOffset() instanceof SQLIntegerExpr
                        ? ((SQLIntegerExpr) limit.getOffset()).getNumber().intValue() : 0;
                length = limit.getRowCount() instanceof SQLIntegerExpr
                        ? ((SQLIntegerExpr) limit.getRowCount()).getNumber().intValue() : -1;
            }
        }

        /**
         * The next merged row, skipping rows already seen when distinct.
         */
        private boolean nextRow() throws SQLException {
            // Loops past duplicates until a new row is found or the source is exhausted.
            while (sets.hasNext()) {
                Object[] row = sets.next();
                if (distinct) {
                    if (seen == null) {
                        seen = new HashSet<>();
                    }
                    // add returns false for a row equal to one already seen, so that row is
                    // skipped.
                    if (!seen.add(new Row(row))) {
                        continue;
                    }
                }
                current = row;
                return true;
            }
            current = null;
            return false;
        }

        @Override
        public boolean next() throws SQLException {
            if (isClosed()) {
                throw new SQLException("ResultSet is closed");
            }
            // With offset 2 and length 3 over 10 rows, the first call consumes rows 1 and 2 and
            // returns row 3. Rows 3 to 5 are returned, and the fourth call returns false because
            // returned is 3.
            if (!skipped) {
                skipped = true;
                for (int i = 0; i < offset; i++) {
                    // Fewer rows than the offset means the result is empty.
                    if (!nextRow()) {
                        return false;
                    }
                }
            }
            if (length >= 0 && returned >= length) {
                current = null;
                return false;
            }
            if (nextRow()) {
                returned++;
                return true;
            }
            return false;
        }

        @Override
        public <T> T get(int columnIndex, Class<T> type) throws SQLException {
            if (current == null) {
                throw new SQLException("No current row");
            }
            // The index here is 0-based; the message reports it 1-based, as JDBC callers count.
            if (columnIndex < 0 || columnIndex >= metaData.getColumnCount()) {
                throw new SQLException("Column index out of range: " + (columnIndex + 1));
            }
            return ObjectConverter.convert(current[columnIndex], type);
        }

        @Override
        public <T> T get(String columnName, Class<T> type) throws SQLException {
            // The name is looked up lowercase first, then through findColumn. Both give 1-based
            // indexes, hence index - 1.
            Integer index = colMetaNameIndexMap.get(columnName.toLowerCase());
            if (index == null) {
                index = findColumn(columnName);
            }
            return get(index - 1, type);
        }

        @Override
        public ResultSetMetaData getMetaData() throws SQLException {
            return metaData;
        }

        @Override
        public void close() throws SQLException {
            // Closing twice does nothing the second time.
            if (isClosed()) {
                return;
            }
            markClosed();
            current = null;
            seen = null;
            // The finally makes the result sets close and closeAction run even if closing the
            // source throws. closeAll swallows its failures, but an exception from closeAction
            // propagates.
            try {
                sets.close();
            } finally {
                closeAll(resultSets, null);
                if (closeAction != null) {
                    closeAction.close();
                }
            }
        }
    }
}

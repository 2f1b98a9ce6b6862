/*
 * Streams UNION ALL rows straight from the lazy union result set. next advances it across parts,
 * and get reads from the part it currently exposes. Metadata is captured once, from the first part
 * before any row is read, and kept for every later part. get by name resolves the index against
 * that metadata and then reads by 0-based index.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSetMetaData;
import kd.bos.xdb.mergeengine.resultset.UnionExecutionLazyResultSet;

/**
 * UNION ALL: the rows of every part, one part after another. Columns are named after the first
 * part.
 */
public class UnionAllMergeSet extends MergeSet {

    private final UnionExecutionLazyResultSet unionLazyResultSet;

    private ResultSetMetaData metaData;

    public UnionAllMergeSet(UnionExecutionLazyResultSet unionLazyResultSet) {
        this.unionLazyResultSet = unionLazyResultSet;
    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed");
        }
        // The metadata is fixed before the first move, so column names stay those of the first
        // part when later parts begin.
        getMetaData();
        return unionLazyResultSet.next();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return unionLazyResultSet.getMergeSet().get(columnIndex, type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // findColumn is 1-based and get is 0-based, so column 1 is read as index 0.
        return get(findColumn(columnName) - 1, type);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (metaData == null) {
            // The metadata is captured once and never refreshed when the union moves to another
            // part.
            metaData = new FetchedResultSetMetaData(unionLazyResultSet.getMergeSet().getMetaData());
        }
        return metaData;
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // The set is marked closed before the source is closed, so a repeated close returns at
        // once.
        markClosed();
        unionLazyResultSet.close();
    }
}

/*
 * Exposes an ExecutionLazyResultSet as a MergeSet. next advances it, while get and getMetaData
 * read from whatever result set it currently exposes, so values and metadata follow the shard
 * being read. Indexes given to get are 0-based and shifted by one for JDBC. close marks the set
 * closed and closes the lazy result set only once, and next on a closed set throws.
 */
package kd.bos.xdb.mergeengine.iterator;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * The shards' rows one result set after another, in SQL order, without sorting.
 */
public class IteratorMergeSet extends MergeSet {

    /**
     * This is the only source of rows; it is closed when this set is closed.
     */
    private final ExecutionLazyResultSet executionLazyResultSet;

    public IteratorMergeSet(ExecutionLazyResultSet executionLazyResultSet) {
        this.executionLazyResultSet = executionLazyResultSet;
    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed");
        }
        return executionLazyResultSet.next();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        // The 0-based index is shifted for JDBC, so index 2 reads column 3 of the current shard's
        // result set.
        return ObjectConverter.convert(executionLazyResultSet.getResultSet().getObject(columnIndex + 1), type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // The name is resolved by the current shard's result set, not by a map kept here.
        return ObjectConverter.convert(executionLazyResultSet.getResultSet().getObject(columnName), type);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return executionLazyResultSet.getResultSet().getMetaData();
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // The set is marked closed before the source is closed, so a repeated close returns at
        // once.
        markClosed();
        executionLazyResultSet.close();
    }
}

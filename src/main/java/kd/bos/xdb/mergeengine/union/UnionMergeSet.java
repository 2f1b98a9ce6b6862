/*
 * Exposes the in-memory distinct UNION rows as a MergeSet. next and get read from
 * UnionMemoryQueryDataSet, and each value is converted to the requested type with ObjectConverter.
 * The data set loads lazily, so the first next or getMetaData reads every part. close marks this
 * set closed and closes the data set.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.UnionMemoryQueryDataSet;

/**
 * UNION: the distinct rows of all parts, read from the in-memory data set.
 */
public class UnionMergeSet extends MergeSet {

    private final UnionMemoryQueryDataSet dataSet;

    public UnionMergeSet(UnionMemoryQueryDataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed");
        }
        return dataSet.next();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        // The data set checks the 0-based index and throws when there is no current row.
        return ObjectConverter.convert(dataSet.get(columnIndex), type);
    }

    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // findColumn is 1-based, so column 1 is read as index 0.
        return get(findColumn(columnName) - 1, type);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return dataSet.getMetaData();
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        // The set is marked closed first, so a repeated close returns at once.
        markClosed();
        dataSet.close();
    }
}

package kd.bos.xdb.merge.resultset;

import java.sql.SQLException;

/**
 * The merged rows of several shard queries, read as a ResultSet. A merge set reads a column by a
 * 0-based index or by its label; the JDBC getters (1-based) go through these.
 */
public abstract class MergeSet extends AbstractRowResultSet {

    /**
     * The value of a column of the current row; columnIndex starts at 0.
     */
    public abstract <T> T get(int columnIndex, Class<T> type) throws SQLException;

    public abstract <T> T get(String columnName, Class<T> type) throws SQLException;

    @Override
    protected Object getValue(int columnIndex) throws SQLException {
        return get(columnIndex - 1, Object.class);
    }

    @Override
    protected <T> T getValue(int columnIndex, Class<T> type) throws SQLException {
        return get(columnIndex - 1, type);
    }

    /**
     * The label must be one of the visible columns (findColumn throws otherwise).
     */
    @Override
    protected <T> T getValue(String columnLabel, Class<T> type) throws SQLException {
        findColumn(columnLabel);
        return get(columnLabel, type);
    }
}

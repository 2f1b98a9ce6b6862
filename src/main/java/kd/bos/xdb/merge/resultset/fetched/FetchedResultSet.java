package kd.bos.xdb.merge.resultset.fetched;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.resultset.AbstractRowResultSet;

/**
 * Rows pulled from a shard's ResultSet ahead of reading. With a fetch size of 0 or less every row
 * is read at once and the source is closed; otherwise rows are read fetchSize at a time and the
 * source is closed once it has no more rows.
 */
public class FetchedResultSet extends AbstractRowResultSet {

    private ResultSet source;

    private final int fetchSize;

    private final FetchedResultSetMetaData metaData;

    private final int columnCount;

    private List<Object[]> rows = new ArrayList<>();

    /**
     * Position in rows of the current row.
     */
    private int cursor = -1;

    private Object[] current;

    public static ResultSet fetch(ResultSet rs, int fetchSize) throws SQLException {
        if (rs instanceof FetchedResultSet) {
            return rs;
        }
        try {
            return new FetchedResultSet(rs, fetchSize);
        } catch (SQLException | RuntimeException e) {
            rs.close();
            throw e;
        }
    }

    private FetchedResultSet(ResultSet rs, int fetchSize) throws SQLException {
        this.source = rs;
        this.fetchSize = fetchSize;
        this.metaData = new FetchedResultSetMetaData(rs.getMetaData());
        this.columnCount = metaData.getColumnCount();
        fill();
    }

    /**
     * Reads the next batch (or all rows) from the source; closes the source at its end.
     */
    private void fill() throws SQLException {
        rows = new ArrayList<>(fetchSize > 0 ? fetchSize : 16);
        cursor = -1;
        if (source == null) {
            return;
        }
        while (fetchSize <= 0 || rows.size() < fetchSize) {
            if (!source.next()) {
                closeSource();
                return;
            }
            Object[] row = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                row[i] = source.getObject(i + 1);
            }
            rows.add(row);
        }
    }

    private void closeSource() throws SQLException {
        if (source != null) {
            ResultSet rs = source;
            source = null;
            rs.close();
        }
    }

    @Override
    public boolean next() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed");
        }
        // A row once passed is not read again, so it is let go.
        if (cursor >= 0 && cursor < rows.size()) {
            rows.set(cursor, null);
        }
        if (cursor + 1 >= rows.size()) {
            if (source == null) {
                current = null;
                cursor = rows.size();
                return false;
            }
            fill();
            if (rows.isEmpty()) {
                current = null;
                return false;
            }
        }
        current = rows.get(++cursor);
        return true;
    }

    @Override
    protected Object getValue(int columnIndex) throws SQLException {
        if (current == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 1 || columnIndex > columnCount) {
            throw new SQLException("Column index out of range: " + columnIndex + ", column count " + columnCount);
        }
        return current[columnIndex - 1];
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return metaData;
    }

    @Override
    public void close() throws SQLException {
        if (isClosed()) {
            return;
        }
        markClosed();
        rows = new ArrayList<>();
        current = null;
        closeSource();
    }
}

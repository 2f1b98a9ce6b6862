package kd.bos.xdb.merge.orderby;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Metadata without the ORDER BY columns the engine appended to the select list: only the first
 * originalColumnCount columns are shown.
 */
public class ReduceOrderByColumnResultSetMetaData implements ResultSetMetaData {

    private final ResultSetMetaData md;

    private final int columnCount;

    public ReduceOrderByColumnResultSetMetaData(ResultSetMetaData md, int originalColumnCount) throws SQLException {
        this.md = md;
        this.columnCount = Math.min(originalColumnCount, md.getColumnCount());
    }

    private int at(int column) throws SQLException {
        if (column < 1 || column > columnCount) {
            throw new SQLException("Column index out of range: " + column + ", column count " + columnCount);
        }
        return column;
    }

    @Override
    public int getColumnCount() throws SQLException {
        return columnCount;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return md.isAutoIncrement(at(column));
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return md.isCaseSensitive(at(column));
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return md.isSearchable(at(column));
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return md.isCurrency(at(column));
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return md.isNullable(at(column));
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return md.isSigned(at(column));
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
        return md.getColumnDisplaySize(at(column));
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
        return md.getColumnLabel(at(column));
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return md.getColumnName(at(column));
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return md.getSchemaName(at(column));
    }

    @Override
    public int getPrecision(int column) throws SQLException {
        return md.getPrecision(at(column));
    }

    @Override
    public int getScale(int column) throws SQLException {
        return md.getScale(at(column));
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return md.getTableName(at(column));
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return md.getCatalogName(at(column));
    }

    @Override
    public int getColumnType(int column) throws SQLException {
        return md.getColumnType(at(column));
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
        return md.getColumnTypeName(at(column));
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return md.isReadOnly(at(column));
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return md.isWritable(at(column));
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return md.isDefinitelyWritable(at(column));
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return md.getColumnClassName(at(column));
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return md.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || md.isWrapperFor(iface);
    }
}

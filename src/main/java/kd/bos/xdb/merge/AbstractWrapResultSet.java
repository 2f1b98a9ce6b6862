/*
 * Forwards every ResultSet call unchanged to the one ResultSet given at construction. Cursor
 * position, current row, column values, warnings and the closed state all live in that ResultSet,
 * and the wrapper keeps no state of its own. JDBC call order still applies through the wrapper:
 * move the cursor, read columns of that row, then ask wasNull about the last one read. A subclass
 * changes behaviour only by overriding a method here. The unchanged methods keep reading and
 * moving the same wrapped cursor.
 */
package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the ResultSet wrappers: every call goes to the wrapped ResultSet, and a subclass
 * overrides only what it changes (next, close, ...).
 */
@SuppressWarnings("deprecation")
public abstract class AbstractWrapResultSet implements ResultSet {

    /**
     * Set once and never reassigned, and read by every method. A null passed to the constructor is
     * not checked, so it only shows up as a NullPointerException at the first call.
     */
    protected final ResultSet rs;

    /**
     * Only subclasses can create a wrapper. The ResultSet is held by reference, and its rows are
     * neither read nor copied here.
     */
    protected AbstractWrapResultSet(ResultSet rs) {
        this.rs = rs;
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // Positive rows count from the first row (1) and negative ones from the last (-1). Under
        // JDBC a forward-only rs throws SQLException here, and so does the wrapper.
        return rs.absolute(row);
    }

    @Override
    public void afterLast() throws SQLException {
        // Moves past the last row; a forward-only rs throws SQLException.
        rs.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Moves before the first row, so the next call to next lands on row 1 again. This needs a
        // scrollable rs.
        rs.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        // Discards the update calls made on the current row of rs since the last updateRow.
        rs.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Clears the warning chain of rs, which is the only chain there is.
        rs.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        // Closes only the wrapped ResultSet, not the statement that produced it. A subclass that
        // overrides close must still close rs, or its cursor stays open.
        rs.close();
    }

    @Override
    public void deleteRow() throws SQLException {
        // Deletes the current row through rs, which must be updatable.
        rs.deleteRow();
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Returns the 1-based column index as rs resolves the label.
        return rs.findColumn(columnLabel);
    }

    @Override
    public boolean first() throws SQLException {
        // Moves to row 1 of rs. It returns false when rs has no rows.
        return rs.first();
    }

    @Override
    public java.sql.Array getArray(String columnLabel) throws SQLException {
        return rs.getArray(columnLabel);
    }

    @Override
    public java.sql.Array getArray(int columnIndex) throws SQLException {
        // The returned Array comes from rs, and releasing it is up to the caller.
        return rs.getArray(columnIndex);
    }

    @Override
    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        return rs.getAsciiStream(columnLabel);
    }

    @Override
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        // Streams taken from rs are valid only until the next getter call or cursor move on rs,
        // since both go to the same cursor.
        return rs.getAsciiStream(columnIndex);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        // This form with a scale is deprecated in JDBC, which is why the class suppresses
        // deprecation warnings.
        return rs.getBigDecimal(columnLabel, scale);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return rs.getBigDecimal(columnLabel);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return rs.getBigDecimal(columnIndex, scale);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        // Returns null for SQL NULL, as rs does.
        return rs.getBigDecimal(columnIndex);
    }

    @Override
    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        return rs.getBinaryStream(columnLabel);
    }

    @Override
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        // Read the stream fully before reading another column or calling next. Either call goes to
        // rs and can end the stream.
        return rs.getBinaryStream(columnIndex);
    }

    @Override
    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        return rs.getBlob(columnLabel);
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        // The Blob comes from rs; it stays valid only as long as rs and the driver allow.
        return rs.getBlob(columnIndex);
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return rs.getBoolean(columnLabel);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        // SQL NULL reads as false here, so only wasNull can tell NULL from a real false.
        return rs.getBoolean(columnIndex);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return rs.getByte(columnLabel);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        // SQL NULL reads as 0; call wasNull to tell it from a stored 0.
        return rs.getByte(columnIndex);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return rs.getBytes(columnLabel);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        // Returns null for SQL NULL.
        return rs.getBytes(columnIndex);
    }

    @Override
    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        return rs.getCharacterStream(columnLabel);
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        // Has the same lifetime rule as the other streams: it ends with the next getter call or
        // cursor move on rs.
        return rs.getCharacterStream(columnIndex);
    }

    @Override
    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        return rs.getClob(columnLabel);
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        // The Clob comes from rs, like the Blob getters.
        return rs.getClob(columnIndex);
    }

    @Override
    public int getConcurrency() throws SQLException {
        // Reports the concurrency rs was opened with, which decides whether the update methods
        // below work.
        return rs.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException {
        // The cursor name is rs's own.
        return rs.getCursorName();
    }

    @Override
    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getDate(columnLabel, cal);
    }

    @Override
    public java.sql.Date getDate(String columnLabel) throws SQLException {
        return rs.getDate(columnLabel);
    }

    @Override
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        // The Calendar gives the time zone used to build the date; without it the driver uses its
        // default.
        return rs.getDate(columnIndex, cal);
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return rs.getDate(columnIndex);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return rs.getDouble(columnLabel);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        // SQL NULL reads as 0.0; only wasNull separates it from a stored zero.
        return rs.getDouble(columnIndex);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        // Reports rs's fetch direction; the wrapper adds no ordering of its own.
        return rs.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Reports rs's fetch size, which XDBStatement may have set on the statement before the
        // query.
        return rs.getFetchSize();
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return rs.getFloat(columnLabel);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return rs.getFloat(columnIndex);
    }

    @Override
    public int getHoldability() throws SQLException {
        // The holdability of rs decides whether it survives a commit; the wrapper does not change
        // it.
        return rs.getHoldability();
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return rs.getInt(columnLabel);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        // SQL NULL reads as 0; call wasNull right after to tell it from a stored 0.
        return rs.getInt(columnIndex);
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return rs.getLong(columnLabel);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        // SQL NULL reads as 0L, as with getInt.
        return rs.getLong(columnIndex);
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        // The metadata describes rs's columns. A subclass that changes the columns it exposes has
        // to override this too, or callers see rs's columns.
        return rs.getMetaData();
    }

    @Override
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        return rs.getNCharacterStream(columnLabel);
    }

    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Has the same lifetime rule as getCharacterStream.
        return rs.getNCharacterStream(columnIndex);
    }

    @Override
    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        return rs.getNClob(columnLabel);
    }

    @Override
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        // The NClob comes from rs.
        return rs.getNClob(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return rs.getNString(columnLabel);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        // Returns null for SQL NULL.
        return rs.getNString(columnIndex);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return rs.getObject(columnLabel, type);
    }

    @Override
    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
        return rs.getObject(columnLabel, map);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return rs.getObject(columnLabel);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // The conversion to type is the driver's; an unsupported type throws SQLException from rs.
        return rs.getObject(columnIndex, type);
    }

    @Override
    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
        // The map is passed on unchanged and is used for user-defined SQL types.
        return rs.getObject(columnIndex, map);
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Returns null for SQL NULL, and boxed values otherwise, as the driver maps them.
        return rs.getObject(columnIndex);
    }

    @Override
    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        return rs.getRef(columnLabel);
    }

    @Override
    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        // Returns the Ref from rs.
        return rs.getRef(columnIndex);
    }

    @Override
    public int getRow() throws SQLException {
        // Returns rs's current row number, and 0 when there is no current row, for example before
        // the first next.
        return rs.getRow();
    }

    @Override
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return rs.getRowId(columnLabel);
    }

    @Override
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        // The RowId is the driver's and is only meaningful to the database that produced it.
        return rs.getRowId(columnIndex);
    }

    @Override
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        return rs.getSQLXML(columnLabel);
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        // The SQLXML object comes from rs.
        return rs.getSQLXML(columnIndex);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return rs.getShort(columnLabel);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        // SQL NULL reads as 0.
        return rs.getShort(columnIndex);
    }

    @Override
    public java.sql.Statement getStatement() throws SQLException {
        // Returns the statement of rs, not any wrapper around it.
        return rs.getStatement();
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return rs.getString(columnLabel);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Returns null for SQL NULL, so no wasNull check is needed for strings.
        return rs.getString(columnIndex);
    }

    @Override
    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getTime(columnLabel, cal);
    }

    @Override
    public java.sql.Time getTime(String columnLabel) throws SQLException {
        return rs.getTime(columnLabel);
    }

    @Override
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        // The Calendar sets the time zone for building the time, as with getDate.
        return rs.getTime(columnIndex, cal);
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        return rs.getTime(columnIndex);
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        return rs.getTimestamp(columnLabel, cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        return rs.getTimestamp(columnLabel);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        // The Calendar sets the time zone used to build the timestamp.
        return rs.getTimestamp(columnIndex, cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        // Returns null for SQL NULL.
        return rs.getTimestamp(columnIndex);
    }

    @Override
    public int getType() throws SQLException {
        // The type of rs decides which cursor moves are allowed. Forward-only allows only next.
        return rs.getType();
    }

    @Override
    public java.net.URL getURL(String columnLabel) throws SQLException {
        return rs.getURL(columnLabel);
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws SQLException {
        // The driver throws SQLException when the value is not a valid URL.
        return rs.getURL(columnIndex);
    }

    @Override
    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        // Deprecated in JDBC, like the getBigDecimal form with a scale; the class-level
        // suppression covers it.
        return rs.getUnicodeStream(columnLabel);
    }

    @Override
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return rs.getUnicodeStream(columnIndex);
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws SQLException {
        // Returns only warnings raised on rs; the wrapper adds none.
        return rs.getWarnings();
    }

    @Override
    public void insertRow() throws SQLException {
        // Only valid after moveToInsertRow, and only on an updatable rs.
        rs.insertRow();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // Is true only when rs has rows and the cursor is past the last one.
        return rs.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Is true only when rs has rows and no row has been read yet.
        return rs.isBeforeFirst();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Asks rs, so a wrapper whose close was overridden without closing rs still reports open.
        return rs.isClosed();
    }

    @Override
    public boolean isFirst() throws SQLException {
        // Asks whether rs's cursor is on row 1; JDBC lets drivers make isLast costly, but isFirst
        // is not so marked.
        return rs.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        // Some drivers must read ahead to answer this.
        return rs.isLast();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Both this check and unwrap go to rs, so they agree: the answer is what rs can be
        // unwrapped to.
        return rs.isWrapperFor(iface);
    }

    @Override
    public boolean last() throws SQLException {
        // Moves to the last row; a forward-only rs throws SQLException.
        return rs.last();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        // Returns from the insert row to the row that was current before moveToInsertRow.
        rs.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // Moves rs to its insert row, where update calls fill a new row for insertRow.
        rs.moveToInsertRow();
    }

    @Override
    public boolean next() throws SQLException {
        // The first call moves to row 1, and false means no rows are left. The getters always read
        // rs's current row, so a subclass that overrides next decides which row they see.
        return rs.next();
    }

    @Override
    public boolean previous() throws SQLException {
        // Moves back one row; this needs a scrollable rs.
        return rs.previous();
    }

    @Override
    public void refreshRow() throws SQLException {
        // Reloads the current row from the database; it cannot be used on the insert row.
        rs.refreshRow();
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        // Moves by a count of rows, where a negative count moves back and 0 stays. This needs a
        // scrollable rs unless the count is positive on drivers that allow it.
        return rs.relative(rows);
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        // Whether a deleted row is seen depends on the driver and the type of rs.
        return rs.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        // Depends on the driver, like rowDeleted.
        return rs.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Depends on the driver, like rowDeleted.
        return rs.rowUpdated();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // This is only a hint to rs's driver.
        rs.setFetchDirection(direction);
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Changes only rs's fetch size, not the statement's. A value of 0 lets the driver choose.
        rs.setFetchSize(rows);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Goes to rs, so the wrapper itself is never what comes back.
        return rs.unwrap(iface);
    }

    @Override
    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        // Every update method changes only the current row or the insert row of rs. Nothing
        // reaches the database until updateRow or insertRow.
        rs.updateArray(columnLabel, x);
    }

    @Override
    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        rs.updateArray(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        // Stream forms without a length read the stream to its end.
        rs.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
        rs.updateBigDecimal(columnLabel, x);
    }

    @Override
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        // Has the same rule as the other update methods: it has effect only after updateRow or
        // insertRow.
        rs.updateBigDecimal(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length) throws SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        // Like updateAsciiStream, the form without a length reads the stream to its end.
        rs.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException {
        rs.updateBlob(columnLabel, x, length);
    }

    @Override
    public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException {
        rs.updateBlob(columnLabel, x);
    }

    @Override
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        rs.updateBlob(columnLabel, x);
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        rs.updateBlob(columnIndex, x, length);
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
        rs.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        // The Blob is written as the column value through rs.
        rs.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        rs.updateBoolean(columnLabel, x);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        // Needs an updatable rs, as getConcurrency reports.
        rs.updateBoolean(columnIndex, x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        rs.updateByte(columnLabel, x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        rs.updateByte(columnIndex, x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        rs.updateBytes(columnLabel, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        // A null array sets the column to SQL NULL, as updateNull does.
        rs.updateBytes(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader x, int length) throws SQLException {
        rs.updateCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateCharacterStream(columnLabel, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        // The Reader is consumed by rs's driver.
        rs.updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateClob(columnLabel, x, length);
    }

    @Override
    public void updateClob(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateClob(columnLabel, x);
    }

    @Override
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        rs.updateClob(columnLabel, x);
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateClob(columnIndex, x, length);
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateClob(columnIndex, x);
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        // Has the same rule as updateBlob.
        rs.updateClob(columnIndex, x);
    }

    @Override
    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        rs.updateDate(columnLabel, x);
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        // Changes only the current row of rs until updateRow.
        rs.updateDate(columnIndex, x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        rs.updateDouble(columnLabel, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        rs.updateDouble(columnIndex, x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        rs.updateFloat(columnLabel, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        rs.updateFloat(columnIndex, x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        rs.updateInt(columnLabel, x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        // Has the same rule as the other update methods.
        rs.updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        rs.updateLong(columnLabel, x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        rs.updateLong(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        // Reads the Reader to its end, as the stream forms without a length do.
        rs.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
        rs.updateNClob(columnLabel, x, length);
    }

    @Override
    public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException {
        rs.updateNClob(columnLabel, x);
    }

    @Override
    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
        rs.updateNClob(columnLabel, x);
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        rs.updateNClob(columnIndex, x, length);
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
        rs.updateNClob(columnIndex, x);
    }

    @Override
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        // The NClob is written as the column value through rs.
        rs.updateNClob(columnIndex, x);
    }

    @Override
    public void updateNString(String columnLabel, String x) throws SQLException {
        rs.updateNString(columnLabel, x);
    }

    @Override
    public void updateNString(int columnIndex, String x) throws SQLException {
        rs.updateNString(columnIndex, x);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        rs.updateNull(columnLabel);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Sets the column to SQL NULL in the current row or insert row of rs.
        rs.updateNull(columnIndex);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        rs.updateObject(columnLabel, x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        // The SQLType names the target type for the driver's conversion.
        rs.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        rs.updateObject(columnLabel, x, targetSqlType);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        rs.updateObject(columnLabel, x);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        rs.updateObject(columnIndex, x, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        rs.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        rs.updateObject(columnIndex, x, targetSqlType);
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        // The driver picks the SQL type from the Java type of x.
        rs.updateObject(columnIndex, x);
    }

    @Override
    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        rs.updateRef(columnLabel, x);
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        rs.updateRef(columnIndex, x);
    }

    @Override
    public void updateRow() throws SQLException {
        // Writes the changed current row of rs to the database. It cannot be called on the insert
        // row.
        rs.updateRow();
    }

    @Override
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        rs.updateRowId(columnLabel, x);
    }

    @Override
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        // Has the same rule as the other update methods.
        rs.updateRowId(columnIndex, x);
    }

    @Override
    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
        rs.updateSQLXML(columnLabel, x);
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        rs.updateSQLXML(columnIndex, x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        rs.updateShort(columnLabel, x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        rs.updateShort(columnIndex, x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        rs.updateString(columnLabel, x);
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        // Has the same rule as the other update methods.
        rs.updateString(columnIndex, x);
    }

    @Override
    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        rs.updateTime(columnLabel, x);
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        rs.updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        rs.updateTimestamp(columnLabel, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        // Has the same rule as the other update methods.
        rs.updateTimestamp(columnIndex, x);
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Answers for the last getter call that reached rs. A getter overridden so that it does
        // not read rs leaves this reporting an earlier column.
        return rs.wasNull();
    }
}

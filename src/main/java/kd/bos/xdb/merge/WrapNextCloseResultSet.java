package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closes the ResultSet and its statement as soon as next finds no more rows, so the statement is
 * freed before the caller closes the result set. Closing again is harmless.
 */
public class WrapNextCloseResultSet extends AbstractWrapResultSet {

    private final Statement statement;

    private boolean released;

    private ResultSetMetaData metaData;

    public WrapNextCloseResultSet(ResultSet rs, Statement statement) {
        super(rs);
        this.statement = statement;
    }

    @Override
    public boolean next() throws SQLException {
        if (released) {
            return false;
        }
        if (rs.next()) {
            return true;
        }
        // The metadata stays readable after the automatic close.
        metaData = rs.getMetaData();
        close();
        return false;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (released && metaData != null) {
            return metaData;
        }
        return rs.getMetaData();
    }

    @Override
    public void close() throws SQLException {
        if (released) {
            return;
        }
        released = true;
        try {
            rs.close();
        } finally {
            try {
                if (statement != null && !statement.isClosed()) {
                    statement.close();
                }
            } finally {
                release();
            }
        }
    }

    /**
     * Runs after the result set and the statement are closed.
     */
    protected void release() throws SQLException {
    }

    @Override
    public boolean isClosed() throws SQLException {
        return released;
    }
}

package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a close action, once, after the wrapped ResultSet is closed (for example releasing the
 * statements and connections the query used).
 */
public class WrapCloseResultSet extends AbstractWrapResultSet {

    /**
     * What to run when the result set is closed.
     */
    @FunctionalInterface
    public interface CloseAction {
        void close() throws SQLException;
    }

    private final CloseAction closeAction;

    private boolean closed;

    public WrapCloseResultSet(ResultSet rs, CloseAction closeAction) {
        super(rs);
        this.closeAction = closeAction;
    }

    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            rs.close();
        } finally {
            if (closeAction != null) {
                closeAction.close();
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed || rs.isClosed();
    }
}

package kd.bos.xdb.merge.resultset;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.merge.AbstractWrapResultSet;

/**
 * OFFSET and LIMIT applied to rows on the client: the first offset rows are skipped, and with a
 * length of 0 or more at most length rows follow.
 */
public class SkipResultSet extends AbstractWrapResultSet {

    private final int offset;

    private final int length;

    private boolean skipped;

    private int returned;

    private boolean ended;

    public SkipResultSet(ResultSet rs, int offset) {
        this(rs, offset, -1);
    }

    public SkipResultSet(ResultSet rs, int offset, int length) {
        super(rs);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public boolean next() throws SQLException {
        if (ended) {
            return false;
        }
        if (!skipped) {
            skipped = true;
            for (int i = 0; i < offset; i++) {
                if (!rs.next()) {
                    ended = true;
                    return false;
                }
            }
        }
        if (length >= 0 && returned >= length) {
            ended = true;
            return false;
        }
        if (rs.next()) {
            returned++;
            return true;
        }
        ended = true;
        return false;
    }
}

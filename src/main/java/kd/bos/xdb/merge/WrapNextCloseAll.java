package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.xdb.mergeengine.QueryConnHolder;

/**
 * Like WrapNextCloseResultSet, and also hands the query's connection back through its holder once
 * the rows are used up or the result set is closed.
 */
public class WrapNextCloseAll extends WrapNextCloseResultSet {

    private final QueryConnHolder connHolder;

    public WrapNextCloseAll(ResultSet rs, Statement statement, QueryConnHolder connHolder) {
        super(rs, statement);
        this.connHolder = connHolder;
    }

    @Override
    protected void release() throws SQLException {
        if (connHolder != null) {
            connHolder.close();
        }
    }
}

package kd.bos.xdb.parameter.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Binds the rows of a batch to one statement, one addBatch per row. The fillers chosen for the
 * first rows are kept for the later ones, so an instance serves one statement and one thread.
 */
public abstract class AbstractBatchFiller {

    protected final PreparedStatement ps;

    /**
     * 1-based count of the rows passed in, for error messages.
     */
    protected int row = 0;

    protected AbstractBatchFiller(PreparedStatement ps) {
        this.ps = ps;
    }

    /**
     * Binds one row and adds it to the batch.
     */
    public abstract void fill(Object[] params) throws SQLException;

    public void fill(List<Object[]> paramsList) throws SQLException {
        for (Object[] params : paramsList) {
            fill(params);
        }
    }
}

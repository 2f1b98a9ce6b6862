package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A batch insert into the index table. The parameter list is copied, as the caller resets its
 * own after the batch.
 */
public class BatchInsertIndexPKActionSpan extends ActionSpan {
    private final String sql;
    private final List<Object[]> paramsList;

    public BatchInsertIndexPKActionSpan(String sql, List<Object[]> paramsList) {
        this.sql = sql;
        this.paramsList = paramsList == null ? null : new ArrayList<>(paramsList);
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("sql=").append(sql).append(", batch=").append(paramsList == null ? 0 : paramsList.size())
                .append(", params=").append(format(paramsList));
    }
}

package kd.bos.xdb.xpm.metrics.action.sharding.index;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * An update of index fields in the index table. The parameters are copied, as the caller reuses
 * its list.
 */
public class UpdateIndexSpan extends ActionSpan {
    private final String pkTable;
    private final String sql;
    private final List<Object> params;

    public UpdateIndexSpan(String pkTable, String sql, List<Object> params) {
        this.pkTable = pkTable;
        this.sql = sql;
        this.params = params == null ? null : new ArrayList<>(params);
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("pkTable=").append(pkTable).append(", sql=").append(sql)
                .append(", params=").append(format(params));
    }
}

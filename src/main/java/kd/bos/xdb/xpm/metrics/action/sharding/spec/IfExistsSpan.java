package kd.bos.xdb.xpm.metrics.action.sharding.spec;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * An IF EXISTS statement whose table-name parameters were replaced by a sharding table name: the
 * parameters before and after the replacement.
 */
public class IfExistsSpan extends ActionSpan {
    private final String sql;
    private final Object[] params;
    private final Object[] newParams;

    public IfExistsSpan(String sql, Object[] params, Object[] newParams) {
        this.sql = sql;
        this.params = params;
        this.newParams = newParams;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("sql=").append(sql).append(", params=").append(format(params))
                .append(", newParams=").append(format(newParams));
    }
}

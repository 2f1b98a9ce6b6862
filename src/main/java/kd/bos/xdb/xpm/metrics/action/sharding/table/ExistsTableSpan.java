package kd.bos.xdb.xpm.metrics.action.sharding.table;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A check whether a table exists; false until the caller finds it.
 */
public class ExistsTableSpan extends ActionSpan {
    private final String tableName;
    private boolean exists;

    public ExistsTableSpan(String tableName) {
        this.tableName = tableName;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(tableName).append(", exists=").append(exists);
    }
}

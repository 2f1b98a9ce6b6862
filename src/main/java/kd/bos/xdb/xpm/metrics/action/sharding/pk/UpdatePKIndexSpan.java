/*
 * Records one key and the sharding index it moved to, all fixed at construction and printed as
 * table, pk and index.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A primary key moved to another sharding index in the index table.
 */
public class UpdatePKIndexSpan extends ActionSpan {
    private final String tableName;
    /**
     * Printed with its own toString rather than through format, so an array key is not expanded.
     */
    private final Object pk;
    private final long index;

    public UpdatePKIndexSpan(String tableName, Object pk, long index) {
        this.tableName = tableName;
        this.pk = pk;
        this.index = index;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(tableName).append(", pk=").append(pk).append(", index=").append(index);
    }
}

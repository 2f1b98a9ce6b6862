/*
 * Records a block lookup, holding the key array and the resulting index array by reference and
 * printing both through format.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.pk;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A lookup of the sharding indexes of a block of primary keys.
 */
public class QueryByPKBlockSpan extends ActionSpan {
    private final String tableName;
    private final Object[] pks;
    /**
     * Printed separately from pks, with each array cut off at 100 elements by format.
     */
    private final long[] indexies;

    public QueryByPKBlockSpan(String tableName, Object[] pks, long[] indexies) {
        this.tableName = tableName;
        this.pks = pks;
        this.indexies = indexies;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(tableName).append(", pks=").append(format(pks))
                .append(", indexies=").append(format(indexies));
    }
}

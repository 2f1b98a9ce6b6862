/*
 * Keeps the looked-up values and the resulting sharding indexes as the arrays passed in, not
 * copies, and prints both through format when the span is rendered.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.index;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A lookup of sharding indexes by the values of an index field.
 */
public class QueryByIndexSpan extends ActionSpan {
    private final String table;
    private final String indexField;
    private final Object[] values;
    /**
     * A primitive array, which format prints element by element, e.g. [3, 7]; past 100 entries it
     * stops and appends ...(total).
     */
    private final long[] indexies;

    public QueryByIndexSpan(String table, String indexField, Object[] values, long[] indexies) {
        this.table = table;
        this.indexField = indexField;
        this.values = values;
        this.indexies = indexies;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(table).append(", field=").append(indexField)
                .append(", values=").append(format(values)).append(", indexies=").append(format(indexies));
    }
}

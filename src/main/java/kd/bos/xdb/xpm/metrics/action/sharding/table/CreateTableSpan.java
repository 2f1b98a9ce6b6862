/*
 * Records the new table's name and the name of the table whose structure it copied, both fixed at
 * construction.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A sharding table created by copying another table's structure.
 */
public class CreateTableSpan extends ActionSpan {
    private final String table;
    private final String likeTable;

    public CreateTableSpan(String table, String likeTable) {
        this.table = table;
        this.likeTable = likeTable;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        // Prints as, e.g., table=t_a_2, like=t_a.
        sb.append("table=").append(table).append(", like=").append(likeTable);
    }
}

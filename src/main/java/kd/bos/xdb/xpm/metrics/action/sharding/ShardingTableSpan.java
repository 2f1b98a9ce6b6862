/*
 * Holds the caller's nested list as given, without copying it, and prints the number of split
 * statements followed by each statement's list of tables.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * The sharding tables of each statement a statement (or a sub-statement) was split into.
 */
public class ShardingTableSpan extends ActionSpan {
    private final List<List<String>> shardingGroupTables;
    private final boolean subStatement;

    public ShardingTableSpan(List<List<String>> shardingGroupTables, boolean subStatement) {
        this.shardingGroupTables = shardingGroupTables;
        this.subStatement = subStatement;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        // statements is the size of the outer list and the list must be non-null; e.g. [[t_a_1],
        // [t_a_2]] prints statements=2, tables=[[t_a_1], [t_a_2]].
        sb.append("subStatement=").append(subStatement).append(", statements=").append(shardingGroupTables.size())
                .append(", tables=").append(format(shardingGroupTables));
    }
}

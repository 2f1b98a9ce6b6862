/*
 * Records a listing whose table is known at construction and whose found tables are set
 * afterwards, so a span printed before setShardingTables shows shardingTables=null.
 */
package kd.bos.xdb.xpm.metrics.action.sharding.table;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A listing of the sharding tables that exist for a table.
 */
public class LoadShardingTableSpan extends ActionSpan {
    private final String tableName;
    private List<String> shardingTables;

    public LoadShardingTableSpan(String tableName) {
        this.tableName = tableName;
    }

    public void setShardingTables(List<String> shardingTables) {
        // Copied, so later changes to the caller's list do not change the printed listing; null
        // stays null.
        this.shardingTables = shardingTables == null ? null : new ArrayList<>(shardingTables);
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("table=").append(tableName).append(", shardingTables=").append(format(shardingTables));
    }
}

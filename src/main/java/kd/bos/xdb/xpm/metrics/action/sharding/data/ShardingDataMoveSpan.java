package kd.bos.xdb.xpm.metrics.action.sharding.data;

import java.util.List;
import java.util.TreeSet;

import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * Rows moved to other sharding tables because their sharding field was updated: how many and to
 * which sharding indexes. Read at construction, as the caller clears its list afterwards.
 */
public class ShardingDataMoveSpan extends ActionSpan {
    private final int rows;
    private final TreeSet<Long> toIndexies = new TreeSet<>();

    public ShardingDataMoveSpan(List<ShardingDataMoveMeta> dmList) {
        this.rows = dmList.size();
        for (ShardingDataMoveMeta dm : dmList) {
            toIndexies.add(dm.getToShardingIndex());
        }
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("rows=").append(rows).append(", toIndexies=").append(toIndexies);
    }
}

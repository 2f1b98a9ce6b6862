/* Stand-in for the platform's kd.bos.thread.ShardingStats (not served by any registry): only the members this project calls. */
package kd.bos.thread;

import kd.bos.util.ThreadLocals;

/**
 * Per-thread record of the sharded statement a worker thread runs: create() makes a fresh record
 * current for the thread (dropped on ThreadLocals.release()), and the caller fills it in.
 */
public class ShardingStats {

    private static final ThreadLocal<ShardingStats> current = ThreadLocals.create();

    private String originalSQL;
    private int shardingCount;

    public static ShardingStats create() {
        ShardingStats stats = new ShardingStats();
        current.set(stats);
        return stats;
    }

    public void setOriginalSQL(String originalSQL) {
        this.originalSQL = originalSQL;
    }

    public void setShardingCount(int shardingCount) {
        this.shardingCount = shardingCount;
    }
}

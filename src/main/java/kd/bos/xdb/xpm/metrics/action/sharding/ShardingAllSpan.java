package kd.bos.xdb.xpm.metrics.action.sharding;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * A route to every existing sharding table of a table, for want of usable conditions. It has no
 * attributes, so one instance serves all.
 */
public final class ShardingAllSpan extends ActionSpan {

    public static final ShardingAllSpan INSTANCE = new ShardingAllSpan();

    private ShardingAllSpan() {
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
    }
}

package kd.bos.xdb.xpm.metrics.action.sharding;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * No sharding table matched, so the statement was pointed at the prototype tables.
 */
public class ShardingEmptySpan extends ActionSpan {
    private final String prototypeTables;

    public ShardingEmptySpan(String prototypeTables) {
        this.prototypeTables = prototypeTables;
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        sb.append("prototypeTables=").append(prototypeTables);
    }
}

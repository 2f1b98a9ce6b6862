/*
 * Records, for one table's routing, the sharding tables each strategy picked and the tables
 * finally routed to, and turns them into text only when printed. After construction, callers fill
 * main, pk and mixed through the setters and put entries into the two live maps, in any order. At
 * print time every array of groups is reduced to its sharding table names by tables. The names are
 * then printed through format, which stops after 100 elements and appends the total count.
 */
package kd.bos.xdb.xpm.metrics.action.sharding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.xpm.metrics.action.ActionSpan;

/**
 * The tables each strategy of a table picked (main, primary key, each spare and each index
 * strategy) and the tables finally routed to. mix tells whether the mix-sharding mode ran.
 */
public class MixShardingSpan extends ActionSpan {
    private final ShardingStrategy strategy;
    private final boolean mix;
    /**
     * Null until setMain is called; a null main is left out of the printed attributes.
     */
    private ShardingGroupTable[] main;
    private ShardingGroupTable[] pk;
    /**
     * Insertion-ordered, so spare strategies print in the order callers put them.
     */
    private final Map<ShardingStrategy, ShardingGroupTable[]> spareMap = new LinkedHashMap<>();
    private final Map<ShardingStrategy, ShardingGroupTable[]> indexMap = new LinkedHashMap<>();
    private ShardingGroupTable[] mixed;

    public MixShardingSpan(ShardingStrategy strategy, boolean mix) {
        this.strategy = strategy;
        this.mix = mix;
    }

    public void setMain(ShardingGroupTable[] main) {
        this.main = main;
    }

    public void setPK(ShardingGroupTable[] pk) {
        this.pk = pk;
    }

    /**
     * Live map of spare strategy to the tables it picked; callers put into it.
     */
    public Map<ShardingStrategy, ShardingGroupTable[]> getSpareMap() {
        return spareMap;
    }

    /**
     * Live map of index strategy to the tables it picked; callers put into it.
     */
    public Map<ShardingStrategy, ShardingGroupTable[]> getIndexMap() {
        return indexMap;
    }

    public void setMixed(ShardingGroupTable[] mixed) {
        this.mixed = mixed;
    }

    /**
     * Maps each group to its sharding table name, keeping order, and passes null through, which
     * format prints as null; e.g. groups for t_a_1 and t_a_2 give [t_a_1, t_a_2].
     */
    private static List<String> tables(ShardingGroupTable[] groups) {
        if (groups == null) {
            return null;
        }
        List<String> ret = new ArrayList<>(groups.length);
        for (ShardingGroupTable g : groups) {
            ret.add(g.getShardingTable());
        }
        return ret;
    }

    /**
     * Prints the map as {Key=[tables], ...}, with each strategy keyed by its simple class name
     * rather than by its toString, so two strategies of the same class print with the same key.
     */
    private static void appendMap(StringBuilder sb, Map<ShardingStrategy, ShardingGroupTable[]> map) {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<ShardingStrategy, ShardingGroupTable[]> e : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(e.getKey().getClass().getSimpleName()).append('=').append(format(tables(e.getValue())));
        }
        sb.append('}');
    }

    @Override
    protected void appendAttributes(StringBuilder sb) {
        // strategy is dereferenced without a check, so a span must be built with a non-null
        // strategy before it is printed.
        sb.append("config=").append(strategy.getConfig().getName())
                .append(", strategy=").append(strategy.getClass().getSimpleName())
                .append(", mix=").append(mix);
        // main and pk are printed only once they are set.
        if (main != null) {
            sb.append(", main=").append(format(tables(main)));
        }
        if (pk != null) {
            sb.append(", pk=").append(format(tables(pk)));
        }
        // An empty map is left out, so only strategies that callers put into it are shown.
        if (!spareMap.isEmpty()) {
            sb.append(", spare=");
            appendMap(sb, spareMap);
        }
        if (!indexMap.isEmpty()) {
            sb.append(", index=");
            appendMap(sb, indexMap);
        }
        // mixed is always printed, as null if setMixed was never called, since tables and format
        // both pass null through.
        sb.append(", mixed=").append(format(tables(mixed)));
    }
}

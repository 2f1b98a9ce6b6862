package kd.bos.xdb.xpm.metrics.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.xpm.metrics.Metrics;

/**
 * What the engine did for one statement: parse and parse-cache counters, the sharded tables met,
 * and the action spans in the order they were recorded, each with its offset in milliseconds from
 * the creation of this metric.
 */
public class ActionMetric implements Metrics {
    private final long beginTime = System.currentTimeMillis();
    private final AtomicInteger parseSQLTimes = new AtomicInteger();
    private final AtomicInteger parseSQLExtractParameterTimes = new AtomicInteger();
    private final AtomicInteger parseSQLExtractNewParameterCount = new AtomicInteger();
    private final AtomicInteger hitParseCacheTimes = new AtomicInteger();
    private final AtomicInteger missParseCacheTimes = new AtomicInteger();
    private final Set<String> shardingTables = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<Stat> stats = new ArrayList<>();

    private static final class Stat {
        final long offset;
        final ActionSpan span;

        Stat(long offset, ActionSpan span) {
            this.offset = offset;
            this.span = span;
        }
    }

    /**
     * Records the span; it may still be filled in afterwards.
     */
    public void stat(ActionSpan span) {
        long offset = System.currentTimeMillis() - beginTime;
        synchronized (stats) {
            stats.add(new Stat(offset, span));
        }
    }

    /**
     * The live set of original names of the sharded tables; callers add to it.
     */
    public Set<String> getShardingTables() {
        return shardingTables;
    }

    public void incParseSQLTimes() {
        parseSQLTimes.incrementAndGet();
    }

    public void incParseSQLExtractParameterTimes() {
        parseSQLExtractParameterTimes.incrementAndGet();
    }

    public void incParseSQLExtractNewParameterCount(int count) {
        parseSQLExtractNewParameterCount.addAndGet(count);
    }

    public void incHitParseCacheTimes() {
        hitParseCacheTimes.incrementAndGet();
    }

    public void incMissParseCacheTimes() {
        missParseCacheTimes.incrementAndGet();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("ActionMetric{parseSQLTimes=").append(parseSQLTimes)
                .append(", parseSQLExtractParameterTimes=").append(parseSQLExtractParameterTimes)
                .append(", parseSQLExtractNewParameterCount=").append(parseSQLExtractNewParameterCount)
                .append(", hitParseCacheTimes=").append(hitParseCacheTimes)
                .append(", missParseCacheTimes=").append(missParseCacheTimes);
        synchronized (shardingTables) {
            sb.append(", shardingTables=").append(shardingTables);
        }
        sb.append('}');
        synchronized (stats) {
            for (Stat s : stats) {
                sb.append("\n\t+").append(s.offset).append("ms ").append(s.span);
            }
        }
        return sb.toString();
    }
}

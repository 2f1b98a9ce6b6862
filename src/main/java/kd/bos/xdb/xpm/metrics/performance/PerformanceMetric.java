/*
 * Holds one statement's timings and routing facts in plain mutable fields, which the code running
 * the statement fills in. Parse and sharding times add up through their inc methods, while every
 * other value is overwritten by its setter. Only the flag set and the call-stack list are guarded
 * by the instance lock, so several threads can add to them, and their getters return copies
 * instead of the live collections. toString reads the flags through that same locked getter.
 */
package kd.bos.xdb.xpm.metrics.performance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.xpm.metrics.Metrics;

/**
 * Times (milliseconds) and routing facts of one statement, plus the alarm flags and the call
 * stacks logged when an alarm condition was met.
 */
public class PerformanceMetric implements Metrics {
    private long totalSpent;
    private long executeSpent;
    private long parseSpent;
    private long shardingSpent;
    private int parallelQuery;
    private int shardingSQLCount;
    private String billNumber;
    private boolean fullShardingCondition;
    private boolean partShardingCondition;
    private boolean useHint;
    private boolean usePK;
    private boolean useIndex;
    private boolean executeError;
    private boolean updateShardingField;
    /**
     * An EnumSet keeps flags in declaration order and keeps a flag added twice only once.
     */
    private final Set<MetricFlagEnum> metricFlags = EnumSet.noneOf(MetricFlagEnum.class);
    /**
     * Unlike the flags, repeated messages are all kept, one entry per logCallStack call.
     */
    private final List<String> callStacks = new ArrayList<>(2);

    public long getTotalSpent() {
        return totalSpent;
    }

    public void setTotalSpent(long totalSpent) {
        this.totalSpent = totalSpent;
    }

    public long getExecuteSpent() {
        return executeSpent;
    }

    public void setExecuteSpent(long executeSpent) {
        this.executeSpent = executeSpent;
    }

    /**
     * Adds rather than replaces, so separate passes sum: incParseSpent(3) then incParseSpent(4)
     * leaves parseSpent at 7.
     */
    public void incParseSpent(long spent) {
        this.parseSpent += spent;
    }

    /**
     * Accumulates the same way as parseSpent; there is no getter, so the value only shows in
     * toString.
     */
    public void incShardingSpent(long spent) {
        this.shardingSpent += spent;
    }

    public int getParallelQuery() {
        return parallelQuery;
    }

    public void setParallelQuery(int parallelQuery) {
        this.parallelQuery = parallelQuery;
    }

    public void setShardingSQLCount(int shardingSQLCount) {
        this.shardingSQLCount = shardingSQLCount;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public boolean isFullShardingCondition() {
        return fullShardingCondition;
    }

    public void setFullShardingCondition(boolean fullShardingCondition) {
        this.fullShardingCondition = fullShardingCondition;
    }

    public boolean isPartShardingCondition() {
        return partShardingCondition;
    }

    public void setPartShardingCondition(boolean partShardingCondition) {
        this.partShardingCondition = partShardingCondition;
    }

    public boolean isUseHint() {
        return useHint;
    }

    public void setUseHint(boolean useHint) {
        this.useHint = useHint;
    }

    public boolean isUsePK() {
        return usePK;
    }

    public void setUsePK(boolean usePK) {
        this.usePK = usePK;
    }

    public boolean isUseIndex() {
        return useIndex;
    }

    public void setUseIndex(boolean useIndex) {
        this.useIndex = useIndex;
    }

    public boolean isExecuteError() {
        return executeError;
    }

    public void setExecuteError(boolean executeError) {
        this.executeError = executeError;
    }

    public void setUpdateShardingField(boolean updateShardingField) {
        this.updateShardingField = updateShardingField;
    }

    /**
     * Adds the flag; a metric can carry several flags.
     */
    public synchronized void setMetricFlag(MetricFlagEnum flag) {
        metricFlags.add(flag);
    }

    public synchronized Set<MetricFlagEnum> getMetricFlags() {
        // With no flags this returns the immutable empty set; otherwise it returns a fresh mutable
        // copy, so the caller neither sees later flags nor changes this metric's set.
        return metricFlags.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(metricFlags);
    }

    /**
     * Records the message with the calling thread's stack, for the alarm that the metric raises
     * when exported.
     */
    public void logCallStack(String msg) {
        // msg must not be null, since its length sizes the buffer before anything is appended.
        StringBuilder sb = new StringBuilder(msg.length() + 1024);
        sb.append(msg);
        // The trace is taken on the calling thread, so it records the code path that raised the
        // alarm.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Element 0 is getStackTrace itself and 1 is this method.
        for (int i = 2; i < stack.length; i++) {
            // Each frame is written like an exception trace line, one per line after the message.
            sb.append("\n\tat ").append(stack[i]);
        }
        // The stack walk and string building happen outside the lock; only the list append is
        // synchronized.
        synchronized (this) {
            callStacks.add(sb.toString());
        }
    }

    public synchronized List<String> getCallStacks() {
        // The copy lets readers iterate while other threads keep logging.
        return new ArrayList<>(callStacks);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        // Every field except the call stacks is printed; flags appear as a set, for example "[]"
        // when none is set.
        sb.append("PerformanceMetric{totalSpent=").append(totalSpent)
                .append(", executeSpent=").append(executeSpent)
                .append(", parseSpent=").append(parseSpent)
                .append(", shardingSpent=").append(shardingSpent)
                .append(", parallelQuery=").append(parallelQuery)
                .append(", shardingSQLCount=").append(shardingSQLCount)
                .append(", billNumber=").append(billNumber)
                .append(", fullShardingCondition=").append(fullShardingCondition)
                .append(", partShardingCondition=").append(partShardingCondition)
                .append(", useHint=").append(useHint)
                .append(", usePK=").append(usePK)
                .append(", useIndex=").append(useIndex)
                .append(", executeError=").append(executeError)
                .append(", updateShardingField=").append(updateShardingField)
                .append(", flags=").append(getMetricFlags())
                .append('}');
        return sb.toString();
    }
}

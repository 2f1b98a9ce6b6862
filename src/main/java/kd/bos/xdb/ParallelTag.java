package kd.bos.xdb;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * Identifies one task of a parallel execution: the execution id, the task's round and the number
 * of rounds. All tasks of one execution share the completed counter.
 */
public class ParallelTag {
    private final long parallelId;
    private final int round;
    private final int roundCount;
    private final AtomicInteger completedCount;
    private volatile boolean serialExecution;
    private SQLInfo sqlInfo;

    public ParallelTag(long parallelId, int round, int roundCount, AtomicInteger completedCount) {
        this.parallelId = parallelId;
        this.round = round;
        this.roundCount = roundCount;
        this.completedCount = completedCount;
    }

    /**
     * Marks that the task runs on the main connection, so it is in effect serial with the others.
     */
    public void tagSerialExcution() {
        this.serialExecution = true;
    }

    public SQLInfo getSqlInfo() {
        return sqlInfo;
    }

    public void setSqlInfo(SQLInfo sqlInfo) {
        this.sqlInfo = sqlInfo;
    }

    /**
     * Counts this task as completed and returns the progress, for example " 3/8(37%)".
     */
    public String completeAndGetPercent() {
        int completed = completedCount.incrementAndGet();
        int percent = roundCount <= 0 ? 100 : completed * 100 / roundCount;
        return " " + completed + '/' + roundCount + '(' + percent + "%)";
    }

    @Override
    public String toString() {
        return "[parallel-" + parallelId + " round " + round + '/' + roundCount
                + (serialExecution ? " serial" : "") + ']';
    }
}

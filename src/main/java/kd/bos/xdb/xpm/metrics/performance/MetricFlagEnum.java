package kd.bos.xdb.xpm.metrics.performance;

/**
 * Marks on a performance metric that an alarm condition was met.
 */
public enum MetricFlagEnum {
    /** No condition on the sharding fields, and neither hint, primary key nor index used. */
    withoutShardingCondition,
    /** Conditions on only some of the sharding fields. */
    withoutFullShardingCondition,
    /** More sharding tables than xdb.xpm.alarm.shardingTableCount. */
    tooManyShardingTables,
    /** The statement updates a sharding field. */
    updateSharingField,
    /** Total spent over xdb.xpm.alarm.totalSpent. */
    totalSpentOverLimit,
    /** The statement failed. */
    executeError
}

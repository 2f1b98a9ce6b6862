package kd.bos.xdb.sharding.strategy;

/**
 * A strategy that takes all values of one condition (IN list, several LIKE patterns) in a single
 * shardingIndex call rather than one call per value.
 */
public interface SupportBatchLikeSharding {

	boolean isSupportBatchShardingIndex();
}

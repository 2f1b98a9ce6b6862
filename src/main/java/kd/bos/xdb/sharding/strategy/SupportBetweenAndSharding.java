package kd.bos.xdb.sharding.strategy;

/**
 * A strategy that routes a BETWEEN (or NOT BETWEEN) condition on a single sharding field as one
 * range instead of value by value.
 */
public interface SupportBetweenAndSharding {

	long[] shardingIndexBetweenAnd(Object v1, Object v2, boolean not);
}

package kd.bos.xdb.sharding.config;

/**
 * Told by a ShardingConfigProvider when configs are added or removed.
 */
public interface ShardingConfigListener {

	void onAdded(ShardingConfig... scs);

	void onRemoved(ShardingConfig... scs);
}

package kd.bos.xdb.sharding.strategy;

import java.util.List;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;

/**
 * Decides which sharding tables of one configured table a statement's conditions reach.
 */
public interface ShardingStrategy {

	ShardingConfig getConfig();

	/**
	 * Binds the strategy to its config. Called once by the config.
	 */
	void initConfig(ShardingConfig config);

	/**
	 * Creates the prototype table (and any helper table) the first time the table is sharded.
	 */
	void ensureTableInited();

	/**
	 * Whether a negative condition (not equal, not in) can exclude shards for this strategy.
	 */
	boolean notValueExcludeSharding();

	/**
	 * Sharding tables named by the current sharding context's hint, or else all sharding tables.
	 */
	String[] getAllShardingTablesUseHintContext(boolean onlyExists);

	/**
	 * All sharding tables of the table. With onlyExists false a strategy may add tables it can
	 * name but that are not created yet.
	 */
	String[] getAllShardingTables(boolean onlyExists);

	ShardingGroupTable[] shardingGroups(ParamsGroup pg, boolean fullShardingValueRequired);

	/**
	 * Whether a condition of this filter type can select sharding indexes.
	 */
	boolean isExplicitFilter(FilterType filterType);

	long[] shardingIndexUseEqCache(FilterType[] filterTypes, Object[] values, int shardingFieldCount);

	void clearCache();

	void onShardingDataMoved(List<ShardingDataMoveMeta> dmList);

	void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall);
}

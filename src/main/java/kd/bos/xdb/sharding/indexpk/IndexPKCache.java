package kd.bos.xdb.sharding.indexpk;

import java.util.Map;

import kd.bos.xdb.xpm.metrics.action.ActionMetric;

/**
 * Cache of primary key to sharding index, per table.
 */
interface IndexPKCache {

	/**
	 * Prepares the table's cache.
	 */
	void initCache(String tableName);

	void clear(String... tableNames);

	/**
	 * Drops one primary key of the table, e.g. after its row moved.
	 */
	void clearParentPk(String tableName, Object pk);

	void set(String tableName, long index, Object pk);

	/**
	 * Every requested pk is a key of the result; its value is null when it is not cached.
	 */
	Map<Object, Long> get(ActionMetric am, String tableName, Object... pks);
}

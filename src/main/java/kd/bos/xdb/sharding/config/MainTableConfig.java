package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * Config of a main (entity head) table. Its group tables are the main table itself plus the
 * child tables that share its primary key and hence its primary-key index.
 */
public class MainTableConfig extends ShardingConfig {

	private volatile Set<String> groupTables;

	/**
	 * When the options carry no index route, an empty one is set whose main route key is
	 * mainRouteKey, so every sharding index routes to that database.
	 */
	public MainTableConfig(String name, String entitynumber, String table, String[] shardingFields,
			ShardingStrategy shardingStrategy, ShardingConfigOptions options, String mainRouteKey) {
		super(name, entitynumber, table, shardingFields, shardingStrategy, options);
		if (getOptions().getIndexRoute() == null) {
			ShardingIndexRoute route = new ShardingIndexRoute(new ConcurrentHashMap<>());
			route.setMainRouteKey(mainRouteKey);
			getOptions().setIndexRoute(route);
		}
		Set<String> set = new LinkedHashSet<>();
		set.add(getTable());
		this.groupTables = Collections.unmodifiableSet(set);
		initStrategy();
	}

	public Set<String> getGroupTables() {
		return groupTables;
	}

	/**
	 * Called by a group table's ChildrenTableConfig. The set is replaced, so a set a caller holds
	 * never changes under it.
	 */
	synchronized void addGroupTable(String table) {
		Set<String> set = new LinkedHashSet<>(groupTables);
		set.add(table.toLowerCase());
		this.groupTables = Collections.unmodifiableSet(set);
	}

	/**
	 * The primary-key field of the main table, as its strategy holds it.
	 */
	public String getPKField() {
		return ((AbstractShardingStrategy) getShardingStrategy()).getPKField();
	}
}

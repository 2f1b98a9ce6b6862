/*
 * Maps sharding indexes to database route keys, falling back to a main route key for indexes
 * without an entry and for tables that are not data tables.
 */
package kd.bos.xdb.sharding.config;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.tablemanager.TableName;

public final class ShardingIndexRoute implements XDBLogable {

	private String mainRouteKey;
	
	private Map<Long, String> indexRouteMap;
	
	/**
	 * The map is kept by reference, so clear() also empties the caller's map.
	 */
	public ShardingIndexRoute(Map<Long, String> shardingIndexRouteMap) {
		this.indexRouteMap = shardingIndexRouteMap;
	}
	
	public void clear() {
		indexRouteMap.clear();
	}
	
	public Set<String> getAllArchiveRoutes() {
		return new HashSet<>(indexRouteMap.values());
	}
	
	public String getRoute(String tableName) {
		if (TableName.of(tableName).isDataTable()) {
			return getRoute(TableName.of(tableName).getShardingIndex());
		}
		return mainRouteKey;
	}
	
	public String getRoute(long shardingIndex) {
		String curRoute = indexRouteMap.get(shardingIndex);
		// E.g. with entry 3 -> db2, index 3 routes to db2 and index 5 to the main route key, which
		// stays null until setMainRouteKey is called.
		return curRoute == null ? mainRouteKey : curRoute;
	}

	public String getMainRouteKey() {
		return mainRouteKey;
	}

	public void setMainRouteKey(String mainRouteKey) {
		this.mainRouteKey = mainRouteKey;
	}
	
	public Set<String> getDbRoutes() {
		// The main key comes first, followed by the distinct per-index routes.
		Set<String> dbRoutes = new LinkedHashSet<>(1);
		dbRoutes.add(mainRouteKey);
		for (String route : indexRouteMap.values()) {
			dbRoutes.add(route);
		}
		return dbRoutes;
	}
}

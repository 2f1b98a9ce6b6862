/*
 * Holds per-config sharding options: the expected row-count range, sharding field and index
 * definitions with lookup caches built when they are set, and a database route key and index
 * route.
 */
package kd.bos.xdb.sharding.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ShardingConfigOptions {
	
	private DataRowsRange dataRowsRange = DataRowsRange.less10;
	
	private FieldDefine[] shardDefines;
	
	private IndexDefine[] indexDefines;
	
	/**
	 * Holds "table:field" keys built from both sharding field and index definitions;
	 * setIndexDefines clears it, so setting sharding fields after index definitions keeps both
	 * sets of keys, while the reverse order drops the sharding-field keys.
	 */
	private final Set<String> indexDefineCache = new HashSet<>();
	
	private Map<String, FieldDefine> shardingFieldNameMap = Collections.emptyMap();
	
	private Set<String> indexNameSet = Collections.emptySet();
	
	private String dbRouteKey;
	
	private ShardingIndexRoute indexRoute;
	
	public DataRowsRange getDataRowsRange() {
		return dataRowsRange;
	}

	public void setDataRowsRange(DataRowsRange dataRowsRange) {
		this.dataRowsRange = dataRowsRange;
	}

	public FieldDefine getShardingFieldDefines(String field) {
		return shardingFieldNameMap.get(field.toLowerCase());
	}
	
	public FieldDefine[] getShardDefines() {
		return shardDefines;
	}

	public void setShardingFieldDefines(FieldDefine[] shardingFieldDefines) {
		this.shardDefines = shardingFieldDefines;
		// The array must not be null; its length sizes the map, which is keyed by each field name
		// as given.
		Map<String, FieldDefine> map = new HashMap<>(shardingFieldDefines.length);
		for (FieldDefine def : shardingFieldDefines) {
			indexDefineCache.add(def.getTable() + ':' + def.getField());
			map.put(def.getField(), def);
		}
		this.shardingFieldNameMap = Collections.unmodifiableMap(map);
	}

	public IndexDefine[] getIndexDefines() {
		return indexDefines;
	}

	public void setIndexDefines(IndexDefine[] indexDefines) {
		this.indexDefines = indexDefines;
		
		indexDefineCache.clear();
		if (indexDefines != null) {
			Set<String> set = new HashSet<>(3);
			for (IndexDefine def : indexDefines) {
				indexDefineCache.add(def.getTable() + ':' + def.getField());
				set.add(def.getField());
			}
			this.indexNameSet = Collections.unmodifiableSet(set);
		} else {
			this.indexNameSet = Collections.emptySet();
		}
	}
	
	public boolean hasIndexDefine(String table, String field) {
		// Both parts are lowercased, so a definition with table t_a and field fid matches
		// hasIndexDefine("T_A", "FID") via key t_a:fid, but only if the definition itself holds
		// lower-case names.
		return indexDefineCache.contains(table.toLowerCase() + ':' + field.toLowerCase());
	}

	public Set<String> getIndexNameSet() {
		return indexNameSet;
	}

	public String getDbRouteKey() {
		return dbRouteKey;
	}

	public void setDbRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public ShardingIndexRoute getIndexRoute() {
		return indexRoute;
	}

	public void setIndexRoute(ShardingIndexRoute indexRoute) {
		this.indexRoute = indexRoute;
	}
	
}

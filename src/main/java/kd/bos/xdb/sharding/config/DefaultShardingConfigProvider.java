/*
 * Keeps an in-memory registry of sharding configs keyed by table name, plus an index from entity
 * number to main-table configs, and resolves any table to its main config and group tables. Every
 * change runs under a lock on the table map. It then rebuilds a read-only snapshot of all configs
 * and an any-enabled flag, and notifies the registered listeners. Readers of the snapshot and the
 * flag take no lock.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.tablemanager.TableName;

public class DefaultShardingConfigProvider implements ShardingConfigProvider {

	/**
	 * Keyed by each config's getTable() value as stored; lookups lowercase their argument, so they
	 * only match keys that are already lower case. This map is also the lock for every mutation.
	 */
	private Map<String, ShardingConfig> map = new ConcurrentHashMap<>();
	
	private Map<String,MainTableConfig> entitynumberMap = new ConcurrentHashMap<>();
	
	private List<ShardingConfigListener> scls = new ArrayList<>();
	
	private String contextKey;
	
	private volatile boolean hasEnabledShardingConfig;
	
	/**
	 * Replaced wholesale by onShardingConfigChanged and never mutated, so getConfigs() can return
	 * it without copying.
	 */
	private Set<ShardingConfig> configCache = Collections.emptySet();
	
	public Set<ShardingConfig> getConfigs(){
 		return configCache; 
	}
	
	public ShardingConfig getConfig(String tableName) {
		return map.get(tableName.toLowerCase());
	}
		
	@Override
	public MainTableConfig getMainConfig(String tableName) {
		// An unknown table yields null here, not an exception, because the cast below accepts
		// null.
		ShardingConfig sc = map.get(TableName.of(tableName).getOriginalName().toLowerCase());
		if (sc != null) {
			// Climbs parent links until a non-child config is reached; a child whose parent is
			// null ends the loop with null and triggers the exception below.
			while(sc instanceof ChildrenTableConfig) {
				sc = ((ChildrenTableConfig)sc).getParent();
			}
			if (sc == null) {
				throw new IllegalArgumentException(BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0", "{0}未找到主表配置。", tableName));
			}
		}
		
		return (MainTableConfig) sc;
	}
	
	public List<ShardingConfig> getConfigs(String tableName){
		// Scans a de-duplicated copy of all values instead of using the key, so each call costs
		// one pass over every config.
		Set<ShardingConfig> configSet = new HashSet<>(map.values());
		ShardingConfig sc = null;
		tableName = tableName.toLowerCase();
		for(ShardingConfig config : configSet){
			if(config.getTable().equals(tableName)){
				sc = config;
				break;
			}
		}
		
		List<ShardingConfig> ret = new ArrayList<>(1);
		if (sc != null) {
			while(sc instanceof ChildrenTableConfig) {
				sc = ((ChildrenTableConfig)sc).getParent();
			}
			
			if (sc == null) {
				throw new IllegalArgumentException(BosRes.get("bos-xdb", "DefaultShardingConfigProvider_0", "{0}未找到主表配置。", tableName));
			}
			
			ret.add(sc);
			// Group configs follow the main one, skipping the main table so it appears once; e.g.
			// main t_a with group tables t_a and t_b yields [t_a, t_b].
			for(String table : ((MainTableConfig)sc).getGroupTables()) {
				ShardingConfig groupSC = map.get(table);
				if (sc == groupSC) {
					continue;
				}
				ret.add(groupSC);
			}
			
		}
		
		return ret;
	}
	
	public void addConfig(ShardingConfig sc) {
		synchronized(map) {
			map.put(sc.getTable(), sc);
			if (sc instanceof MainTableConfig) {
				entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
			}
			// The snapshot is rebuilt before listeners run, so callbacks already see the new
			// config.
			onShardingConfigChanged();
			fireOnAdded(sc);
		}
	}
	
	public void addConfigs(ShardingConfig... scs) {
		synchronized(map) {
			for (ShardingConfig sc: scs) {
				map.put(sc.getTable(), sc);
				if (sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
				}
			}
			onShardingConfigChanged();
			fireOnAdded(scs);
		}
	}
	
	public ShardingConfig removeConfig(String tableName) {
		ShardingConfig config;
		synchronized(map) {
			config = map.remove(tableName.toLowerCase());
			if (config != null) {
				config.getShardingStrategy().clearCache();
				if (config instanceof MainTableConfig) {
					// The two-argument remove drops the entity entry only if it still maps to this
					// config, leaving a newer main config for the same entity intact.
					entitynumberMap.remove(config.getEntitynumber(), config);
				}
				onShardingConfigChanged();
				fireOnRemoved(config);
			}
		}
		return config;
	}
	
	public List<ShardingConfig> removeConfigs(String tableName) {    
		List<ShardingConfig> removed;
		synchronized(map) {
			// Resolves the whole group first, so naming a child table also removes its main table
			// and all sibling group tables.
			removed = getConfigs(tableName);
			if (!removed.isEmpty()) {
				for (ShardingConfig sc: removed) {
					map.remove(sc.getTable());
					sc.getShardingStrategy().clearCache();
					if(sc instanceof MainTableConfig) {
						entitynumberMap.remove(sc.getEntitynumber());
					}
				}
				onShardingConfigChanged();
				fireOnRemoved(removed.toArray(new ShardingConfig[removed.size()]));
			}
		}
		return removed;
	}
	
	public void clearConfig() {
		synchronized(map) {
			if (!map.isEmpty()) {
				// Copied before clearing so strategy caches can be cleared and listeners get the
				// removed configs; an empty map fires no event.
				ShardingConfig[] scs = map.values().toArray(new ShardingConfig[map.size()]);
				for(ShardingConfig sc : scs) {
					sc.getShardingStrategy().clearCache();
				}
				map.clear();
				entitynumberMap.clear();
				onShardingConfigChanged();
				fireOnRemoved(scs);
			}
		}
	}
	
	@Override
	public void addShardingConfigListener(ShardingConfigListener scl) {
		scls.add(scl);
	}
	@Override
	public void removeShardingConfigListener(ShardingConfigListener scl) {
		scls.remove(scl);
	}
	
	@Override
	public void setContextKey(String contextKey) {
		this.contextKey = contextKey;
	}
	
	@Override
	public String getContextKey() {
		return this.contextKey;
	}
	
	@Override
	public boolean hasEnabledShardingConfig() {
		return hasEnabledShardingConfig;
	}

	private void fireOnAdded(ShardingConfig... scs) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onAdded(scs);
			}
		}
	}

	private void fireOnRemoved(ShardingConfig... scs) {
		if (!scls.isEmpty()) {
			for (ShardingConfigListener scl : scls) {
				scl.onRemoved(scs);
			}
		}
	}

	private void onShardingConfigChanged() {
		Set<ShardingConfig> set = new HashSet<>(map.values());
		boolean hasEnabled = false;
		for (ShardingConfig sc:set) {
			if (sc.isEnabled()) {
				hasEnabled = true;
				break;
			}
		}
		this.configCache = Collections.unmodifiableSet(set);
		this.hasEnabledShardingConfig = hasEnabled;
	}

	@Override
	public void replaceConfigs(String tableName, ShardingConfig... scs) {
		tableName = tableName.toLowerCase();
		
		synchronized(map) {
			ShardingConfig config = map.remove(tableName);
			if (config != null) {
				config.getShardingStrategy().clearCache();
				if (config instanceof MainTableConfig) {
					entitynumberMap.remove(config.getEntitynumber(), config);
				}
				// Only the config under tableName is removed, not its group; each new config then
				// goes under its own getTable() key, overwriting any existing entry.
				fireOnRemoved(config);
			}
			
			for (ShardingConfig sc: scs) {
				map.put(sc.getTable(), sc);
				if (sc instanceof MainTableConfig) {
					entitynumberMap.put(sc.getEntitynumber(), (MainTableConfig) sc);
				}
			}
			// Listeners run here before the snapshot and flag are rebuilt, so during onAdded they
			// still reflect the state before the replacement.
			fireOnAdded(scs);
			onShardingConfigChanged();
		}	
	}

	@Override
	public MainTableConfig getConfigByEntity(String entitynumber) {
		MainTableConfig config = null;
		synchronized(entitynumberMap) {
			config = entitynumberMap.get(entitynumber);
		}
		return config;
	}

}

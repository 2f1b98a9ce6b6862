/*
 * Defines how sharding configs are registered, looked up by table or entity number, replaced and
 * removed, with listeners told of changes and a context key attached to the provider.
 */
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

public interface ShardingConfigProvider {
	
	Set<ShardingConfig> getConfigs();
	
	ShardingConfig getConfig(String tableName);
	
	MainTableConfig getMainConfig(String tableName);
	
	/**
	 * 返回tableName所属主表的配置及其分组表的配置，其中第一个为主表配置；
	 * 未找到配置时返回空列表
	 */
	List<ShardingConfig> getConfigs(String tableName);
	
	void addConfig(ShardingConfig sc);
	
	void addConfigs(ShardingConfig... scs);
	
	ShardingConfig removeConfig(String tableName);
	
	/**
	 * 移除tableName所属主表及其分组表的配置，返回被移除的配置
	 */
	List<ShardingConfig> removeConfigs(String tableName);
	
	/**
	 * Replaces the config stored under tableName with the given configs.
	 */
	void replaceConfigs(String tableName, ShardingConfig... scs);
	
	void clearConfig();
	
	MainTableConfig getConfigByEntity(String entitynumber);
	
	void addShardingConfigListener(ShardingConfigListener scl);
	
	void removeShardingConfigListener(ShardingConfigListener scl);
	
	void setContextKey(String contextKey);
	
	String getContextKey();
	
	/**
	 * 用于快速判断当前有无可用的分表配置
	 */
	boolean hasEnabledShardingConfig();
}

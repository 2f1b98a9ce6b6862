package kd.bos.xdb.sharding.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * Describes one sharded table: its name, sharding fields, strategy and options. Table and field
 * names are kept in lower case. A subclass calls {@link #initStrategy()} at the end of its
 * constructor, once every field the strategy reads is set.
 */
public abstract class ShardingConfig {

	private final String name;

	private final String entitynumber;

	private final String table;

	private final String[] shardingFields;

	private final ShardingStrategy shardingStrategy;

	private ShardingConfigOptions options;

	private volatile boolean enabled = true;

	private boolean indexPK;

	/**
	 * Child table configs keyed by table name.
	 */
	private final Map<String, ShardingConfig> childrenConfigMap = new ConcurrentHashMap<>();

	protected ShardingConfig(String name, String entitynumber, String table, String[] shardingFields,
			ShardingStrategy shardingStrategy, ShardingConfigOptions options) {
		this.name = name;
		this.entitynumber = entitynumber;
		this.table = table.toLowerCase();
		this.shardingFields = new String[shardingFields.length];
		for (int i = 0; i < shardingFields.length; i++) {
			this.shardingFields[i] = shardingFields[i].toLowerCase();
		}
		this.shardingStrategy = shardingStrategy;
		this.options = options == null ? new ShardingConfigOptions() : options;
	}

	protected final void initStrategy() {
		shardingStrategy.initConfig(this);
	}

	public String getName() {
		return name;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public String getTable() {
		return table;
	}

	public String[] getShardingFields() {
		return shardingFields;
	}

	public ShardingStrategy getShardingStrategy() {
		return shardingStrategy;
	}

	public ShardingConfigOptions getOptions() {
		return options;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isIndexPK() {
		return indexPK;
	}

	public void setIndexPK(boolean indexPK) {
		this.indexPK = indexPK;
	}

	public Map<String, ShardingConfig> getChildrenConfigMap() {
		return childrenConfigMap;
	}
}

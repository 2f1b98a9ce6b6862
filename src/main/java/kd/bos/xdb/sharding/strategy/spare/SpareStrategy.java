package kd.bos.xdb.sharding.strategy.spare;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/**
 * A spare strategy of a main table: it routes by other fields (the primary key, an index field)
 * when the main strategy's sharding fields carry no usable condition. It works on a config of its
 * own that names its fields as sharding fields and shares the main config's table and options,
 * and it shares the main strategy's primary-key store.
 */
public abstract class SpareStrategy extends AbstractShardingStrategy {

	/**
	 * The config a spare strategy routes with. It is no main table config, so it has no spare
	 * strategies and writes no primary-key index of its own.
	 */
	static final class SpareConfig extends ShardingConfig {

		SpareConfig(ShardingConfig mainConfig, String[] fields, ShardingStrategy strategy) {
			super(mainConfig.getName(), mainConfig.getEntitynumber(), mainConfig.getTable(), fields, strategy,
					mainConfig.getOptions());
			setEnabled(mainConfig.isEnabled());
			initStrategy();
		}
	}

	protected final AbstractShardingStrategy mainStrategy;

	protected SpareStrategy(String[] fields, AbstractShardingStrategy mainStrategy) {
		this.mainStrategy = mainStrategy;
		setPKField(mainStrategy.getPKField());
		new SpareConfig(mainStrategy.getConfig(), fields, this);
	}

	@Override
	protected void onInitConfig() {
	}

	@Override
	protected void initConfigAssignIndexPKStore() {
		indexPKStore = mainStrategy.getIndexPKStore();
	}

	/**
	 * Index and primary-key locations change as rows move, so lookups are not kept in the
	 * equality cache.
	 */
	@Override
	protected boolean isUseEqCache() {
		return false;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		return mainStrategy.getAllShardingTables(onlyExists);
	}
}

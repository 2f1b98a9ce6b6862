/*
 * Routes conditions on a main table's primary key through the primary-key store it shares with the
 * main strategy. Equality and IN go to the store in one batch call; comparisons and not-equal
 * query the index table value by value and merge the indexes.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.SupportBatchLikeSharding;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Spare strategy on the primary key of an index-PK main table: the primary-key index table holds
 * each key's sharding index. Equality and IN go through the primary-key cache; comparisons query
 * the index table.
 */
public class IndexPKSpareStrategy extends SpareStrategy implements SupportBatchLikeSharding {

	public IndexPKSpareStrategy(String pkField, AbstractShardingStrategy mainStrategy) {
		// The super constructor builds the spare config, whose only sharding field is pkField.
		super(new String[] { pkField }, mainStrategy);
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		FilterType ft = filterTypes[0];
		String table = config.getTable();
		switch (ft) {
			case eq:
			case in_range: {
				MetricsCollector mc = MetricsCollector.getCurrent();
				ActionMetric am = mc.isActionMetricEnabled() ? mc.actionMetric() : null;
				return indexPKStore.getOrQueryPKShardingIndex(am, table, values);
			}
			case gt:
			case ge:
			case lt:
			case le:
			case not_eq: {
				Set<Long> set = new LinkedHashSet<>(8);
				for (Object v : values) {
					// Each value is compared with the filter's operator on its own; the
					// LinkedHashSet keeps an index reached by several values once, in first-found
					// order.
					for (long index : indexPKStore.queryShardingIndexWithCompare(table, ft.getCP(), v)) {
						set.add(index);
					}
				}
				return ArrayUtil.toArray(set);
			}
			default:
				throw new UnsupportedOperationException(getClass().getSimpleName() + " unsupported filter type: " + ft);
		}
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return IDSequenceStrategy.isSequenceFilter(filterType);
	}

	@Override
	public boolean isSupportBatchShardingIndex() {
		return true;
	}
}

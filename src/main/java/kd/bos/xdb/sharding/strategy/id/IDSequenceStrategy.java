package kd.bos.xdb.sharding.strategy.id;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.ToLongFunction;

import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingTableIndexes;
import kd.bos.xdb.util.ArrayUtil;

/**
 * Shards a table by a sequential numeric id: each block of rowsPerShard consecutive ids gets its
 * own sharding table. The index of id is floor(id / rowsPerShard) + 1, so with 1000000 rows per
 * shard ids 0..999999 go to index 1 and 1000000..1999999 to index 2.
 */
public class IDSequenceStrategy extends AbstractShardingStrategy {

	private final long rowsPerShard;

	public IDSequenceStrategy(long rowsPerShard) {
		if (rowsPerShard <= 0) {
			throw new IllegalArgumentException("rowsPerShard must be positive: " + rowsPerShard);
		}
		this.rowsPerShard = rowsPerShard;
		setIDSequence(true);
	}

	@Override
	protected void onInitConfig() {
		if (config.getShardingFields().length != 1) {
			throw new IllegalArgumentException(config.getTable() + ": id sequence sharding takes exactly one sharding field, not "
					+ Arrays.asList(config.getShardingFields()));
		}
	}

	private long index(long id) {
		return Math.floorDiv(id, rowsPerShard) + 1;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		return sequenceShardingIndex(this, filterTypes[0], values, v -> index(toLong(v)));
	}

	/**
	 * Routing by an index that grows with the value (an id's block, a date's period): equality and
	 * IN name the indexes of their non-null values; a comparison reaches the existing sharding tables
	 * from its value's index upward (gt, ge) or downward (lt, le), that index included, as it holds
	 * values on both sides of a strict bound; a null bound reaches none.
	 */
	public static long[] sequenceShardingIndex(AbstractShardingStrategy strategy, FilterType ft, Object[] values,
			ToLongFunction<Object> index) {
		switch (ft) {
			case eq:
			case in_range: {
				Set<Long> set = new LinkedHashSet<>(values.length);
				for (Object v : values) {
					if (v != null) {
						set.add(index.applyAsLong(v));
					}
				}
				return ArrayUtil.toArray(set);
			}
			case gt:
			case ge:
			case lt:
			case le: {
				if (values[0] == null) {
					return ArrayUtil.EMPTY_INDEXIES;
				}
				boolean upward = ft == FilterType.gt || ft == FilterType.ge;
				return ShardingTableIndexes.existShardingIndexes(strategy.getConfig().getTable(), index.applyAsLong(values[0]),
						upward);
			}
			default:
				throw new UnsupportedOperationException(strategy.getClass().getSimpleName() + " unsupported filter type: " + ft);
		}
	}

	private static long toLong(Object v) {
		if (v instanceof Number) {
			if (v instanceof BigDecimal) {
				return ((BigDecimal) v).longValue();
			}
			return ((Number) v).longValue();
		}
		return new BigDecimal(v.toString().trim()).longValue();
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return isSequenceFilter(filterType);
	}

	/**
	 * Equality, IN, the comparisons and BETWEEN: the conditions a strategy routing by an ordered
	 * index (ids, dates, primary keys) takes.
	 */
	public static boolean isSequenceFilter(FilterType filterType) {
		return filterType == FilterType.eq || filterType == FilterType.in_range || filterType == FilterType.gt
				|| filterType == FilterType.ge || filterType == FilterType.lt || filterType == FilterType.le
				|| filterType == FilterType.between_and;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		return ShardingTableIndexes.existShardingTables(config.getTable());
	}
}

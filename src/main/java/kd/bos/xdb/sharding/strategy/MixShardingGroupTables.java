/*
 * Narrows the sharding tables for a statement by intersecting the results of several sharding
 * strategies, tried in a fixed order: the main strategy, the primary-key spare strategy, the other
 * spare strategies, then the index strategies. Each invoker reports whether it could shard by
 * condition and supplies its tables lazily. merge seeds a map keyed by sharding table name from
 * the first strategy that can, and later strategies only remove keys. The search stops once one
 * table or none remains, falls back to the main strategy's full result when no strategy could
 * shard, and updates metric spans and performance flags along the way.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.sharding.MixShardingSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class MixShardingGroupTables {

	private MetricsCollector metricsCollector = MetricsCollector.getCurrent();
	private MixShardingSpan shardingSpan = null;
	/**
	 * Read once at construction, while action metrics are checked again on each call.
	 */
	private boolean perfMetric  = metricsCollector.isPerformanceMetricEnabled();
	private ShardingGroupsInovker pkInvoker;
	private List<ShardingGroupsInovker> indexInvokers;
	private List<ShardingGroupsInovker> spareInvokers;
	private final ShardingGroupsInovker mainInvoker;
	private final ShardingStrategy mainShardingStrategy;
	/**
	 * Called only when the main strategy cannot shard by condition or leaves more than one table,
	 * so the spare list is not built when the main result already narrows to one table or none.
	 */
	private final Supplier<List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP;
	/**
	 * Evaluated only when the intersection becomes empty, and its result is returned in place of
	 * an empty array.
	 */
	private final Supplier<Supplier<ShardingGroupTable[]>> noneTableShardingResultSP;

	MixShardingGroupTables(
			ShardingStrategy mainShardingStrategy,
			ShardingGroupsInovker mainInvoker,
			Supplier<List<Pair<ShardingGroupsInovker, ShardingStrategy>>> spareInvokersSP,
			Supplier<Supplier<ShardingGroupTable[]>> noneTableShardingResultSP
	) {
		this.mainInvoker = mainInvoker;
		this.mainShardingStrategy = mainShardingStrategy;
		this.spareInvokersSP = spareInvokersSP;
		this.noneTableShardingResultSP = noneTableShardingResultSP;
	}

	/**
	 * Sorts each spare invoker by its strategy type; only one primary-key invoker is kept, with a
	 * later one replacing an earlier one, and the two lists are created on first use.
	 */
	private void addSpareInvoker(ShardingGroupsInovker invoker, ShardingStrategy spareStrategy) {
		if (spareStrategy instanceof IndexPKSpareStrategy) {
			this.pkInvoker = invoker;
		} else if (spareStrategy instanceof IndexSpareStrategy) {
			if (this.indexInvokers == null)
				this.indexInvokers = new ArrayList<>(2);
			this.indexInvokers.add(invoker);
		} else {
			if (this.spareInvokers == null)
				this.spareInvokers = new ArrayList<>(4);
			this.spareInvokers.add(invoker);
		}
	}

	/**
	 * The Boolean tells whether the strategy could shard by the statement's conditions, and the
	 * supplier computes its tables only when called.
	 */
	interface ShardingGroupsInovker {
		Pair<Boolean, Supplier<ShardingGroupTable[]>> shardingGroups() throws SQLException;
	}

	/**
	 * Exactly one resulting table marks the statement as fully covered by sharding conditions in
	 * the performance metric.
	 */
	public ShardingGroupTable[] shardingGroups() throws SQLException {
		ShardingGroupTable[] ret = doShardingGroups();
		if (perfMetric && ret.length == 1) {//如果只走了一张表
			metricsCollector.performanceMetric().setFullShardingCondition(true);
		}
		if (shardingSpan != null) {
			shardingSpan.setMixed(ret);
		}
		return ret;
	}

	private ShardingGroupTable[] doShardingGroups() throws SQLException {
		final boolean actionMetric = metricsCollector.isActionMetricEnabled();
		if (actionMetric) {
			this.shardingSpan = new MixShardingSpan(mainShardingStrategy, true);
			metricsCollector.actionMetric().stat(this.shardingSpan);
		}
		Pair<Boolean, Supplier<ShardingGroupTable[]>> pair = this.mainInvoker.shardingGroups();      //第一步执行主分片策略
		Supplier<ShardingGroupTable[]> mainSupplier = pair.getValue();
		boolean initGroupTableMap = false;
		ShardingGroupTable[] ret = null;
		final Map<String, ShardingGroupTable> groupTableMap = new HashMap<>();
		// When the main strategy cannot shard by condition, its supplier is not called here and
		// serves only as the final fallback.
		if (pair.getKey()) {//主分片策略可以条件分片
			ShardingGroupTable[] tables = mainSupplier.get();
			if (actionMetric) {
				this.shardingSpan.setMain(tables);
			}
			ret = merge(groupTableMap, tables, true);
			if (ret != null)//如果已经只有一个结果了
				return ret;
			initGroupTableMap = true;
		}
		final Map<ShardingGroupsInovker, ShardingStrategy> invokerStrategies;
		if (actionMetric) {
			invokerStrategies = new HashMap<>(8);
			for (Pair<ShardingGroupsInovker, ShardingStrategy> entry : this.spareInvokersSP.get()) {//第二步添加剩余分片策略
				addSpareInvoker(entry.getKey(), entry.getValue());
				invokerStrategies.put(entry.getKey(), entry.getValue());
			}
		} else {
			invokerStrategies = null;
			for (Pair<ShardingGroupsInovker, ShardingStrategy> entry : this.spareInvokersSP.get()) {//第二步添加剩余分片策略
				addSpareInvoker(entry.getKey(), entry.getValue());
			}
		}
		// initGroupTableMap tells merge whether to seed the map or intersect with it, and the
		// first strategy that can shard is the one that seeds it.
		if (this.pkInvoker != null) {//第三步使用主键分片:
			pair = this.pkInvoker.shardingGroups();
			if (pair.getKey()) {
				if (perfMetric) {
					metricsCollector.performanceMetric().setUsePK(true);
				}
				ShardingGroupTable[] tables = pair.getValue().get();
				if (actionMetric) {
					this.shardingSpan.setPK(tables);
				}
				// Example: the main strategy gave t_1, t_2, t_3 and the key strategy gives t_2,
				// t_3, t_4, so the map keeps t_2 and t_3, merge returns null and the later
				// strategies continue narrowing.
				ret = merge(groupTableMap, tables, !initGroupTableMap);
				if (ret != null)//如果已经只有一个结果了
					return ret;
				if (!initGroupTableMap)
					initGroupTableMap = true;
			}
		}
		if (this.spareInvokers != null) {//第四步使用其他分片策略:
			for (ShardingGroupsInovker spareInvoker : this.spareInvokers) {
				pair = spareInvoker.shardingGroups();
				if (pair.getKey()) {
					if (perfMetric) {
						metricsCollector.performanceMetric().setPartShardingCondition(true);
					}
					ShardingGroupTable[] tables = pair.getValue().get();
					if (actionMetric) {
						this.shardingSpan.getSpareMap().put(invokerStrategies.get(spareInvoker), tables);
					}
					ret = merge(groupTableMap, tables, !initGroupTableMap);
					if (ret != null)//如果已经只有一个结果了
						return ret;
					if (!initGroupTableMap)
						initGroupTableMap = true;
				}
			}
		}

		// Index strategies are skipped when the SQL feature collector reports that the statement
		// updates an index field.
		if (this.indexInvokers != null && !metricsCollector.sqlFeature().isDoUpdateIndexField()) {//第五步使用索引分片:
			for (ShardingGroupsInovker spareInvoker : this.indexInvokers) {
				pair = spareInvoker.shardingGroups();
				if (pair.getKey()) {
					if (perfMetric) {
						metricsCollector.performanceMetric().setUseIndex(true);
					}
					ShardingGroupTable[] tables = pair.getValue().get();
					if (actionMetric) {
						this.shardingSpan.getIndexMap().put(invokerStrategies.get(spareInvoker), tables);
					}
					ret = merge(groupTableMap, tables, !initGroupTableMap);
					if (ret != null)//如果已经只有一个结果了
						return ret;
					if (!initGroupTableMap)
						initGroupTableMap = true;
				}
			}
		}
		// Reached with an unseeded map only when no strategy could shard by condition, so the main
		// strategy's full result is used.
		if (!initGroupTableMap) {
			if (ret == null) {
				ret = mainSupplier.get();
				if (actionMetric) {
					this.shardingSpan.setMain(ret);
				}
			}
			return ret;
		}
		// The values are the group objects from the strategy that seeded the map, since later
		// strategies only removed entries.
		return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
	}

	/**
	 * A non-null return stops the search, giving either the none-table result when the map is
	 * empty or the single remaining group; null means more than one table remains.
	 */
	private ShardingGroupTable[] merge(final Map<String, ShardingGroupTable> groupTableMap, ShardingGroupTable[] groups, boolean initGroupTableMap) throws SQLException {
		if (initGroupTableMap) {
			for (ShardingGroupTable group : groups) {
				groupTableMap.put(group.getShardingTable(), group);
			}
		} else {
			Set<String> shardingTables = new HashSet<>(groups.length);
			for (ShardingGroupTable group : groups) {
				shardingTables.add(group.getShardingTable());
			}
			// An entry is kept only when its sharding table name also appears in the new groups,
			// which gives the intersection.
			groupTableMap.keySet().removeIf(k -> !shardingTables.contains(k));//移除groupTableMap中不在groups中的分片表
		}
		if (groupTableMap.isEmpty()) {
			return noneTableShardingResultSP.get().get();
		} else if (groupTableMap.size() == 1) {//只有一个分片返回结果
			return groupTableMap.values().toArray(new ShardingGroupTable[groupTableMap.size()]);
		}
		return null;
	}

}

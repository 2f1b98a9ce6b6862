package kd.bos.xdb.sharding.strategy.children;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingTableIndexes;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Strategy of a child table: a child row lives at the sharding index of its parent row. The only
 * sharding field is the join field, which holds the parent's primary key. The parent's index is
 * found in the primary-key cache of the main table's store, then in the main table's primary-key
 * index table when the parent is an index-PK main table, and else by looking the keys up in the
 * parent's existing sharding tables.
 */
public class ChildrenStrategy extends AbstractShardingStrategy {

	@Override
	protected void onInitConfig() {
		if (!(config instanceof ChildrenTableConfig)) {
			throw new IllegalArgumentException(config.getTable() + ": ChildrenStrategy needs a ChildrenTableConfig");
		}
	}

	/**
	 * Children share the primary-key store of their main table, so parent keys cached on insert
	 * are found here.
	 */
	@Override
	protected void initConfigAssignIndexPKStore() {
		ShardingConfig root = config;
		while (root instanceof ChildrenTableConfig) {
			root = ((ChildrenTableConfig) root).getParent();
		}
		indexPKStore = ((AbstractShardingStrategy) root.getShardingStrategy()).getIndexPKStore();
	}

	/**
	 * A parent row can move, so values are not kept in the equality cache; the primary-key store
	 * is kept up to date on moves instead.
	 */
	@Override
	protected boolean isUseEqCache() {
		return false;
	}

	@Override
	public void clearCache() {
		indexPKStore.clear(config.getTable());
		super.clearCache();
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		FilterType ft = filterTypes[0];
		if (ft != FilterType.eq && ft != FilterType.in_range) {
			throw new UnsupportedOperationException(getClass().getSimpleName() + " unsupported filter type: " + ft);
		}
		List<Object> pks = new ArrayList<>(values.length);
		for (Object v : values) {
			if (v != null) {
				pks.add(v);
			}
		}
		if (pks.isEmpty()) {
			return ArrayUtil.EMPTY_INDEXIES;
		}
		ShardingConfig parent = ((ChildrenTableConfig) config).getParent();
		String parentTable = parent.getTable();
		MetricsCollector mc = MetricsCollector.getCurrent();
		ActionMetric am = mc.isActionMetricEnabled() ? mc.actionMetric() : null;
		if (parent instanceof MainTableConfig && parent.isIndexPK()) {
			return indexPKStore.getOrQueryPKShardingIndex(am, parentTable, pks.toArray());
		}
		Set<Long> ret = new LinkedHashSet<>(4);
		List<Object> noCachePKs = new ArrayList<>(pks.size());
		Map<Object, Long> cached = indexPKStore.getCache(am, parentTable, pks.toArray());
		for (Map.Entry<Object, Long> entry : cached.entrySet()) {
			if (entry.getValue() != null) {
				ret.add(entry.getValue());
			} else {
				noCachePKs.add(entry.getKey());
			}
		}
		if (!noCachePKs.isEmpty()) {
			ret.addAll(queryParentShardingIndex(parent, noCachePKs));
		}
		return ArrayUtil.toArray(ret);
	}

	/**
	 * Looks the parent keys up in every existing sharding table of the parent and caches what is
	 * found.
	 */
	private Set<Long> queryParentShardingIndex(ShardingConfig parent, List<Object> pks) {
		String parentTable = parent.getTable();
		String parentPK = parent instanceof ChildrenTableConfig ? ((ChildrenTableConfig) parent).getPKField()
				: ((AbstractShardingStrategy) parent.getShardingStrategy()).getPKField();
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(parentTable);
		Set<Long> ret = new LinkedHashSet<>(4);
		for (String shardingTable : ShardingTableIndexes.existShardingTables(parentTable)) {
			TableName tn = TableName.of(shardingTable);
			if (!tn.isDataTable()) {
				continue;
			}
			long index = tn.getShardingIndex();
			for (Object[] seg : ArrayUtil.split(pks.toArray(), XDBConfig.get().getQueryIndexBatchSize())) {
				StringBuilder sql = new StringBuilder(128).append("select ").append(parentPK).append(" from ")
						.append(shardingTable).append(" where ").append(parentPK).append(" in (");
				for (int i = 0; i < seg.length; i++) {
					if (i > 0) {
						sql.append(',');
					}
					sql.append('?');
				}
				sql.append(')');
				try (XDBManageContext xm = XDB.get().withManageContext()) {
					if (mainConfig != null) {
						xm.setRoute(mainConfig.getOptions().getIndexRoute().getRoute(index));
					}
					try (ResultSet rs = XDB.get().query(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), seg)) {
						while (rs.next()) {
							ret.add(index);
							indexPKStore.setCache(parentTable, index, rs.getObject(1));
						}
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		return ret;
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		return filterType == FilterType.eq || filterType == FilterType.in_range;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		return ShardingTableIndexes.existShardingTables(config.getTable());
	}

	/**
	 * Orders the tables so a main table comes before its children and a child before its own
	 * children: by depth below the main table, keeping the statement order within one depth.
	 * Tables without a config go last.
	 */
	public static void sortTable(List<TableInfo> tis, ShardingConfigProvider scp) {
		if (tis.size() < 2) {
			return;
		}
		tis.sort(Comparator.comparingInt(ti -> depth(scp.getConfig(ti.getName()))));
	}

	private static int depth(ShardingConfig sc) {
		if (sc == null) {
			return Integer.MAX_VALUE;
		}
		int depth = 0;
		while (sc instanceof ChildrenTableConfig) {
			sc = ((ChildrenTableConfig) sc).getParent();
			depth++;
		}
		return depth;
	}
}

/*
 * Finds which shard indexes hold rows matching a filter on one index field by looking them up in
 * the logical table's PK table, rather than computing them from the value. Equality and IN filters
 * go straight to QueryIndexPKAction. Every other filter type is turned into a DISTINCT findex
 * query with one bind placeholder per value, and the query runs with the no-sharding hint inside a
 * manage context. The result is reported to the current metrics collector when action metrics are
 * enabled.
 */
package kd.bos.xdb.sharding.strategy.spare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.indexpk.QueryIndexPKAction;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.SupportBatchLikeSharding;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 索引字段的备用分表策略，根据主键表中的索引字段值查找分表位置。
 */
public class IndexSpareStrategy extends SpareStrategy implements SupportBatchLikeSharding {
	private final String indexField;

	public IndexSpareStrategy(String indexField, AbstractShardingStrategy mainStrategy) {
		super(new String[]{indexField}, mainStrategy);
		this.indexField = indexField;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		// Only the first filter type is read, matching the single field handed to the superclass.
		FilterType ft = filterTypes[0];
		if (ft == FilterType.eq || ft == FilterType.in_range) {
			return QueryIndexPKAction._queryShardingIndexWithoutCache(tableName.getPKTable(), indexField, values);
		}

		// 其它条件类型直接按索引字段查询主键表中的分表位置
		StringBuilder sql = new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ").append(tableName.getPKTable()).append(" WHERE ").append(indexField).append(' ');
		// With one value, set filters fall back to their scalar form; for example, not_in_range
		// with one value becomes not_eq, giving "WHERE field <op> ?".
		if (values.length == 1) {
			if (ft == FilterType.in_range) {
				ft = FilterType.eq;
			} else if (ft == FilterType.not_in_range) {
				ft = FilterType.not_eq;
			}
			sql.append(ft.getCP()).append(' ').append('?');
		} else {
			if (ft == FilterType.eq) {
				ft = FilterType.in_range;
			} else if (ft == FilterType.not_eq) {
				ft = FilterType.not_in_range;
			}

			// Only set filters and like accept several values. With like, two values give "field
			// LIKE ? OR field LIKE ?"; the set filters give "field <op> (?,?)". Any other type
			// with several values, such as gt, is rejected.
			if (ft == FilterType.in_range || ft == FilterType.not_in_range || ft == FilterType.like) {
				if (ft == FilterType.like) {
					for (int i = 0; i < values.length; i++) {
						if (i > 0) {
							sql.append(" OR ").append(indexField).append(' ');
						}
						sql.append("LIKE ?");
					}
				} else {
					sql.append(ft.getCP()).append('(');
					for (int i = 0; i < values.length; i++) {
						if (i > 0) {
							sql.append(',');
						}
						sql.append('?');
					}
					sql.append(')');
				}
			} else {
				throw new IllegalArgumentException("Filter type can't use to multi-values: " + filterTypes[0]);
			}
		}

		long[] indexies;
		// The manage context and the query result set are both closed by try-with-resources, even
		// when reading a row fails.
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			try (ResultSet rs = XDB.get().query(KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), values)) {
				List<Long> ret = new ArrayList<>(8);
				while (rs.next()) {
					ret.add(rs.getLong(1));
				}
				// DISTINCT in the query keeps each shard index only once in the returned array.
				indexies = ArrayUtil.toArray(ret);
			}
		} catch (SQLException e) {
			// SQLException is wrapped by ExceptionUtil and rethrown, so callers never see it as a
			// checked exception.
			throw ExceptionUtil.wrap(e);
		}

		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new QueryByIndexSpan(tableName.getPKTable(), indexField, values, indexies));
		}

		return indexies;
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		// not_eq and not_in_range are absent here, so they are not explicit filters, even though
		// shardingIndex accepts them.
		return filterType == FilterType.eq || filterType == FilterType.gt || filterType == FilterType.ge || filterType == FilterType.lt || filterType == FilterType.le || filterType == FilterType.between_and || filterType == FilterType.in_range || filterType == FilterType.like;
	}

	@Override
	public boolean isSupportBatchShardingIndex() {
		// shardingIndex accepts several values in one call, as its multi-value branches show.
		return true;
	}
}

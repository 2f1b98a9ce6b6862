/*
 * Looks each sharding key up in the map table and, where allowed, assigns an unmapped key the next
 * index. shardingIndex checks the filter types and builds one key per value, or one combined key
 * for several fields. indexOfKey resolves each key through queryIndex and, when generation is
 * allowed, through a locked path that reads queryMaxIndex and inserts a new map row. The only
 * state held is retainIndexFields, set once at init; every lookup goes to the database, and
 * nothing is cached here.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingTableIndexes;
import kd.bos.xdb.sharding.strategy.WithMapTableStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;

/**
 * Shards a table through its map table (table$map: fkey, findex, fdesc), which maps the values of
 * the sharding fields to a sharding index. A value with no entry gets the next free index when
 * the statement is an insert or the sharding context allows creating indexes; otherwise it
 * reaches no shard. Several sharding fields are joined into one key.
 */
public class MapStrategy extends AbstractShardingStrategy implements WithMapTableStrategy {

	private static final char KEY_DELIM = '#';

	/**
	 * Stays null until onInitConfig, which then defaults it to the config's sharding fields; a
	 * value set before init is kept.
	 */
	private String[] retainIndexFields;

	@Override
	protected void onInitConfig() {
		if (retainIndexFields == null) {
			retainIndexFields = config.getShardingFields();
		}
	}

	/**
	 * The sharding fields whose indexes are kept when the prototype table's indexes are cleaned
	 * of sharding fields: all sharding fields.
	 */
	public String[] getRetainIndexFields() {
		return retainIndexFields;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		int n = config.getShardingFields().length;
		// Single field: each IN value is looked up on its own, and a value with no index is
		// dropped, so an IN list of unknown keys that may not be generated reaches no shard.
		// Values "A" and "B" that both map to 3 give {3}, because the set removes duplicates.
		if (n == 1) {
			FilterType ft = filterTypes[0];
			if (ft != FilterType.eq && ft != FilterType.in_range) {
				throw new UnsupportedOperationException(getClass().getSimpleName() + " unsupported filter type: " + ft);
			}
			Set<Long> set = new LinkedHashSet<>(values.length);
			for (Object v : values) {
				if (v != null) {
					Long index = indexOfKey(String.valueOf(v));
					if (index != null) {
						set.add(index);
					}
				}
			}
			return ArrayUtil.toArray(set);
		}
		// Several fields give one key, the values joined with '#', e.g. "001#CN", so at most one
		// index comes back; a null in any field reaches no shard.
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (filterTypes[i] != FilterType.eq && filterTypes[i] != FilterType.in_range) {
				throw new UnsupportedOperationException(getClass().getSimpleName() + " unsupported filter type: " + filterTypes[i]);
			}
			if (values[i] == null) {
				return ArrayUtil.EMPTY_INDEXIES;
			}
			if (i > 0) {
				key.append(KEY_DELIM);
			}
			key.append(values[i]);
		}
		Long index = indexOfKey(key.toString());
		return index == null ? ArrayUtil.EMPTY_INDEXIES : new long[] { index };
	}

	private Long indexOfKey(String key) {
		Long index = queryIndex(key);
		if (index != null || !isGenAllowed()) {
			return index;
		}
		// The key is queried again under the lock, so two threads of this strategy instance cannot
		// give one key two indexes.
		synchronized (this) {
			index = queryIndex(key);
			if (index != null) {
				return index;
			}
			String mapTable = TableName.of(config.getTable()).getMapTable();
			// Indexes follow the order in which keys are first mapped, not key order; an empty map
			// table gives 1 as the first index.
			long next = queryMaxIndex(mapTable) + 1;
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(
					"insert into " + mapTable + "(fkey,findex,fdesc) values (?,?,?)"));
			try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.MapStrategy.newIndex")) {
				xdbe.execute(sql, new Object[] { key, next, key });
			} catch (RuntimeException e) {
				// Another node may have mapped the key meanwhile.
				index = queryIndex(key);
				if (index != null) {
					return index;
				}
				throw e;
			}
			return next;
		}
	}

	private boolean isGenAllowed() {
		ShardingContext ctx = ShardingContext.get();
		// Outside inserts, generation needs the context flag, so a select on an unknown key finds
		// nothing rather than creating an entry.
		return ctx.getStatementType() == StatementType.insert || ctx.isGenShardingIndexWhenSharding();
	}

	private Long queryIndex(String key) {
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(
				"select findex from " + TableName.of(config.getTable()).getMapTable() + " where fkey=?"));
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			try (ResultSet rs = XDB.get().query(sql, key)) {
				if (rs.next()) {
					return rs.getLong(1);
				}
				return null;
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private long queryMaxIndex(String mapTable) {
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL("select max(findex) from " + mapTable));
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			try (ResultSet rs = XDB.get().query(sql)) {
				if (rs.next()) {
					long max = rs.getLong(1);
					// max over an empty table is SQL NULL, which wasNull reports; 0 is returned
					// then.
					return rs.wasNull() ? 0 : max;
				}
				return 0;
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public boolean isExplicitFilter(FilterType filterType) {
		// Only eq and IN can pick shards, since map indexes carry no order of the key values.
		return filterType == FilterType.eq || filterType == FilterType.in_range;
	}

	@Override
	public String[] getAllShardingTables(boolean onlyExists) {
		return ShardingTableIndexes.existShardingTables(config.getTable());
	}
}

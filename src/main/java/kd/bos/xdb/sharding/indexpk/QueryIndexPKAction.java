/*
 * Looks up shard index values (findex) in the primary-key index table of a sharded table, mapping
 * primary keys or other indexed column values to indexes and back. Each query carries the
 * no-sharding hint and runs once per database route of the main table's index route, inside a
 * manage context whose route is set first. Batch lookups split their inputs into chunks of the
 * configured batch size and build an IN list through getParamInSQLByDBType. Results from all
 * routes are merged, a metrics span is recorded when action metrics are enabled, and SQLExceptions
 * are rethrown through ExceptionUtil.wrap.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKBlockSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class QueryIndexPKAction {

	/**
	 * Read once when the class loads; every batch lookup splits its input into arrays of at most
	 * this many values, so each query has at most this many placeholders.
	 */
	private static final int batchSize = XDBConfig.get().getQueryIndexBatchSize();

	/**
	 * Returns the fpk of one row with the given findex, trying routes in set iteration order and
	 * returning as soon as any route yields a row; returns null when no route has a match.
	 */
	public static Object _queryPk(String tableName, long index) {
		StringBuilder sb = new StringBuilder(
				NoShardingHint.genNoShardingSQL("select top 1 fpk from " + TableName.of(tableName).getPKTable()
						+ " where findex = ? "));
		MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
		Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
		for (String dbRoute : dbRoutes) {
			// A manage context is opened and closed for each route, so each query runs under the
			// single route set on it.
			try (XDBManageContext xm = XDB.get().withManageContext()) {
				xm.setRoute(dbRoute);
				try (ResultSet rs = XDB.get().query(sb.toString(), index)) {
					if (rs.next()) {
						return rs.getObject(1);
					}
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		return null;
	}

	/**
	 * cp is pasted into the SQL between fpk and the placeholder, so cp ">=" gives "where fpk >=?".
	 * Distinct applies only within one route, so an index found on two routes is added twice to
	 * the result.
	 */
	public static long[] _queryShardingIndexWithCompare(String tableName, String cp, Object pk) {
		List<Long> ret = new ArrayList<>();
		StringBuilder sb = new StringBuilder(
				NoShardingHint.genNoShardingSQL("select distinct findex from " + TableName.of(tableName).getPKTable()
						+ " where fpk " + cp + "?"));
		MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
		Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
		for (String dbRoute : dbRoutes) {
			try (XDBManageContext xm = XDB.get().withManageContext()) {
				xm.setRoute(dbRoute);
				try (ResultSet rs = XDB.get().query(sb.toString(), pk)) {
					while (rs.next()) {
						ret.add(rs.getLong(1));
					}
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		return ArrayUtil.toArray(ret);
	}

	/**
	 * Single-key lookup whose SQL is passed through KSQL.dialect. The first route that returns a
	 * row decides the result, and the span records the key and its index; returns null when no
	 * route has the key.
	 */
	public static Long _getShardingIndexWithoutCache(String tableName, Object pk) {
		String sql = NoShardingHint.genNoShardingSQL(
				"select findex from " + TableName.of(tableName).getPKTable() + " where fpk=?");
		sql = KSQL.dialect(sql);
		MetricsCollector mc = MetricsCollector.getCurrent();
		MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
		Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
		for (String dbRoute : dbRoutes) {
			try (XDBManageContext xm = XDB.get().withManageContext()) {
				xm.setRoute(dbRoute);
				try (ResultSet rs = XDB.get().query(sql, pk)) {
					if (rs.next()) {
						// metric
						if (mc.isActionMetricEnabled()) {
							mc.actionMetric().stat(new QueryByPKSpan(tableName, pk, rs.getLong(1)));
						}
						return rs.getLong(1);
					}
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		return null;
	}

	/**
	 * 查询索引表
	 *
	 * @param tableName
	 * @param noCachePKs pks
	 * @return pk->index
	 */
	public static Map<Object, Long> _queryShardingIndexWithoutCache(String tableName, List<Object> noCachePKs) {
		// Rows from later routes and later batches overwrite earlier entries for the same key.
		Map<Object, Long> ret = new HashMap<>();
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		// split to batch
		for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), batchSize)) {
			StringBuilder sb = new StringBuilder();
			sb.append(NoShardingHint.genNoShardingSQL(
					"select fpk,findex from " + TableName.of(tableName).getPKTable() + " where fpk "));
			String sql = getParamInSQLByDBType(sb, "fpk",segpks.length, dbType);
			MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
			Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
			for (String dbRoute : dbRoutes) {
				try (XDBManageContext xm = XDB.get().withManageContext()) {
					xm.setRoute(dbRoute);
					try (ResultSet rs = XDB.get().query(sql, segpks)) {
						// The first row of each route's result decides how the rest of that result
						// is read. If its key is a Number, every key is read with getLong, so a
						// numeric column value such as 5 becomes the map key 5L; otherwise the
						// column objects are used as keys unchanged.
						boolean longType = false;
						if (rs.next()) {
							// numeric keys are stored as Long
							Object key = rs.getObject(1);
							if (key instanceof Number) {
								ret.put(rs.getLong(1), rs.getLong(2));
								longType = true;
							} else {
								ret.put(rs.getObject(1), rs.getLong(2));
							}
						}
						if (longType) {
							while (rs.next()) {
								ret.put(rs.getLong(1), rs.getLong(2));
							}
						} else {
							while (rs.next()) {
								ret.put(rs.getObject(1), rs.getLong(2));
							}
						}
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new QueryByPKSpan(tableName, ret));
		}
		return ret;
	}

	/**
	 * 查询索引表
	 *
	 * @param tableName
	 * @param field      indexColumn
	 * @param noCachePKs values
	 * @return value->indexes
	 */
	public static Map<Object, Set<Long>> _queryShardingIndexWithoutCache(String tableName, String field, List<Object> noCachePKs) {
		Map<Object, Set<Long>> ret = new HashMap<>();
		// Union of all indexes found; it is used only to build the metrics span.
		Set<Long> indexies = new HashSet<>(8);
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		// split to batch
		for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), batchSize)) {
			StringBuilder sb = new StringBuilder();
			sb.append(NoShardingHint.genNoShardingSQL(
					"select " + field + ",findex from " + TableName.of(tableName).getPKTable() + " where " + field + " "));
			String sql = getParamInSQLByDBType(sb, field, segpks.length, dbType);
			MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
			Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
			for (String dbRoute : dbRoutes) {
				try (XDBManageContext xm = XDB.get().withManageContext()) {
					xm.setRoute(dbRoute);
					try (ResultSet rs = XDB.get().query(sql, segpks)) {
						while (rs.next()) {
							// Keys are the raw column objects, without the Long conversion done by
							// the primary-key overload; one value can collect indexes from several
							// routes.
							Set<Long> valueIndexes = ret.computeIfAbsent(rs.getObject(1), key -> new HashSet<>());
							long index = rs.getLong(2);
							valueIndexes.add(index);
							indexies.add(index);
						}
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(
					new QueryByIndexSpan(TableName.of(tableName).getPKTable(), field, noCachePKs.toArray(),
							ArrayUtil.toArray(indexies)));
		}
		return ret;
	}

	/**
	 * 查询索引表
	 *
	 * @param tableName
	 * @param indexField indexColumn
	 * @param pks        pks
	 * @return indexes
	 */
	public static long[] _queryShardingIndexWithoutCache(String tableName, String indexField, Object... pks) {
		// A single array passed as the whole varargs is unwrapped, so a call with one Object[]{a,
		// b} looks up a and b.
		if (pks.length == 1 && pks[0] != null && pks[0].getClass().isArray()) {
			pks = (Object[]) pks[0];
		}
		// A lone fpk value takes the single-row path, returning an empty array when it is not
		// found.
		if (pks.length == 1 && indexField.equalsIgnoreCase("fpk")) {
			Long v = _getShardingIndexWithoutCache(tableName, pks[0]);
			return v == null ? ArrayUtil.EMPTY_INDEXIES : new long[] { v };
		}
		// Initial capacity is capped at 1000 because duplicate indexes collapse in the set.
		Set<Long> ret = new HashSet<>(Math.min(1000, pks.length));
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		// split to batch
		for (Object[] segpks : ArrayUtil.split(pks, batchSize)) {
			StringBuilder sb = new StringBuilder(
					NoShardingHint.genNoShardingSQL("select distinct findex from " + TableName.of(tableName).getPKTable()
							+ " where " + indexField + " "));
			String sql = getParamInSQLByDBType(sb, indexField, segpks.length, dbType);
			MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getMainConfig(tableName);
			Set<String> dbRoutes = mainTableConfig.getOptions().getIndexRoute().getDbRoutes();
			for (String dbRoute : dbRoutes) {
				try (XDBManageContext xm = XDB.get().withManageContext()) {
					xm.setRoute(dbRoute);
					try (ResultSet rs = XDB.get().query(sql, segpks)) {
						while (rs.next()) {
							ret.add(rs.getLong(1));
						}
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			long[] indexies = ArrayUtil.toArray(ret);
			// When metrics are on, the array is built once, used for the span, and returned. An
			// fpk lookup records a PK block span; any other column records an index span.
			mc.actionMetric().stat(indexField.equalsIgnoreCase("fpk") ?
					new QueryByPKBlockSpan(tableName, pks, indexies) :
					new QueryByIndexSpan(tableName, indexField, pks, indexies));
			return indexies;
		}
		return ArrayUtil.toArray(ret);
	}

	/**
	 * Appends an IN predicate to sb, which must already end with the column name and a space. For
	 * the first group of dialects, placeholders are split into groups of at most 1000 joined with
	 * OR. For example, pksLen 2500 gives groupCount 3: two groups of 1000, each followed by " or
	 * field ", then a final " in(" group of 500. With pksLen 2000, the second pass has groupCount
	 * 1 and takes all 1000 remaining placeholders. With pksLen 0 the loop does not run and nothing
	 * is appended.
	 */
	private static String getParamInSQLByDBType(StringBuilder sb, String indexField,int pksLen, DBType dbType){
		switch (dbType) { //oracle part dbType can't more than 1000, so need to calculate
			case dm:
			case oracle:
			case oceanbase_oracle:
			case hana:
			case yasdb:{
				int paramLen = pksLen;
				int maxInSize = 1000;
				int groupCount =  paramLen % maxInSize == 0 ? paramLen /maxInSize  : paramLen / maxInSize + 1;
				while (paramLen > 0) {
					StringBuilder inParam = new StringBuilder(paramLen * 2);
					if (groupCount == 1) {
						toParamArray(inParam,paramLen);
						sb.append(" in(");
						sb.append(inParam);
						sb.append(')');
						break;
					} else {
						toParamArray(inParam,maxInSize);
						sb.append("in(");
						sb.append(inParam);
						sb.append(")").append(" or ").append(indexField).append(" ");
						inParam.delete(0,inParam.length());
						groupCount--;
					}
					// Can go negative on the last group, but the groupCount == 1 branch breaks out of
					// the loop before then.
					paramLen-=maxInSize;
				}
				break;
			}
			// These dialects get one IN list holding all pksLen placeholders.
			case postgresql:
			case gs:
			case gs100:
			case gaussdb:
			case gauss200:
			case gbase:
			case kingbase:
			case vastbase:
			case derby:
			case mysql:
			case tdsql:
			case tidb:
			case sqlserver:
			{
				StringBuilder inParam = new StringBuilder(pksLen * 2);
				toParamArray(inParam,pksLen);
				sb.append(" in(");
				sb.append(inParam);
				sb.append(')');
				break;
			}
			// Any database type not listed fails before a query is run.
			default:
				throw new UnsupportedOperationException("Unsupport dbType: " + dbType);
		}
		// The assembled text is converted to the target dialect; the placeholder count must equal
		// the number of values bound by the caller.
		return KSQL.dialect(sb.toString());
	}

	/**
	 * Appends paramLen comma-separated placeholders, for example 3 gives "?,?,?"; 0 appends
	 * nothing.
	 */
	private static void toParamArray(StringBuilder inParam, int paramLen){
		for (int i = 0; i < paramLen; i++) {
			if (i > 0) {
				inParam.append(',');
			}
			inParam.append('?');
		}
	}
}

/*
 * Manages the helper tables that sit around sharded tables. It checks whether a base table exists
 * in the current schema, lists the sharded data tables and moving tables that belong to a logical
 * table, and creates route, map, primary-key, primary-key temp and moving tables when they are
 * missing. Lookups query INFORMATION_SCHEMA.TABLES either through XDB.get() inside a manage
 * context or through a new XDBExternal bound to a dbRoute. Derived table names come from
 * TableName. Each create method runs inside LockCreateTableCall.lockAndCall on the table's name,
 * checks existence first, and still issues CREATE TABLE IF NOT EXISTS.
 */
package kd.bos.xdb.tablemanager.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.LockCreateTableCall;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.table.ExistsTableSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.table.LoadShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class MySQLTableManager extends AbstractTableManager {

	/**
	 * Looks for a base table with exactly this name in the connection's current schema; views do
	 * not match. When action metrics are enabled, the span is marked as existing only on a hit.
	 */
	@Override
	public boolean existTable(String tableName) throws SQLException {
		ExistsTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new ExistsTableSpan(tableName));
		}
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME = ?)");
		sql = KSQL.dialect(sql);
		// The manage context stays open for the query and is closed by try-with-resources on every
		// return path.
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			ResultSet mr = XDB.get().query(sql, tableName);
			if(!mr.next()) {
				mr.close();
				return false;
			}
			mr.close();
			if(span != null) {
				span.setExists(true);
			}
			return true;
		}
	}

	/**
	 * Same lookup, but run on dbRoute in a new XDBExternal and without metrics. The AtomicBoolean
	 * carries the result out of the lambda and stays false when there is no row.
	 */
	@Override
	public boolean existTable(String dbRoute, String tableName) throws SQLException {
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME = ?)");

		sql = KSQL.dialect(sql);
		AtomicBoolean exist = new AtomicBoolean(false);
		try(XDBExternal xdbe = XDBExternal.requiresNew("existTable")) {
			xdbe.query(dbRoute, sql, new Object[]{tableName}, rs -> {
				try {
					if (rs.next()) {
						exist.set(true);
						rs.close();
					}
				} catch (SQLException sqlException) {
					throw ExceptionUtil.wrap(sqlException);
				}
			});
		}
		return exist.get();
	}

    /**
     * Returns the data tables whose alias equals tableName's alias, or an empty array if none
     * match. The span, when enabled, records the same list that is returned.
     */
    @Override
	public String[] getShardingTable(String tableName) throws SQLException {
		LoadShardingTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
		}
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME LIKE ?)");
		sql = KSQL.dialect(sql);
		TableName tn = TableName.of(tableName);
		// The LIKE pattern is alias + "$%", e.g. T_A gives "T_A$%". In LIKE, "_" also matches any
		// character, so each name is re-checked for its alias and with isDataTable.
		String p = tn.getAliasName() + "$" + "%";
		List<String> ret  = new ArrayList<String>();
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			ResultSet mr = XDB.get().query(sql, p);
			while(mr.next()) {
				String t = mr.getString(1);
				if(TableName.of(t).isDataTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
					ret.add(t);
				}
			}
			mr.close();
		}
		if(span != null) {
			span.setShardingTables(ret);
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Route-bound variant with the same pattern and filters. The lambda fills ret during the
	 * query, and the span and the returned array read it only after the XDBExternal has closed.
	 */
	@Override
	public String[] getShardingTable(String dbRoute, String tableName) throws SQLException {
		LoadShardingTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
		}
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME LIKE ?)");
		sql = KSQL.dialect(sql);
		TableName tn = TableName.of(tableName);
		String p = tn.getAliasName() + "$" + "%";
		List<String> ret  = new ArrayList<String>();
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			try(XDBExternal xdbe = XDBExternal.requiresNew("getShardingTable")) {
				xdbe.query(dbRoute, sql, new Object[]{p}, rs -> {
					try {
						while (rs.next()) {
							String t = rs.getString(1);
							if (TableName.of(t).isDataTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
								ret.add(t);
							}
						}
						rs.close();
					} catch (SQLException sqlException) {
						throw ExceptionUtil.wrap(sqlException);
					}
				});
			}
		}
		if(span != null) {
			span.setShardingTables(ret);
		}
		return ret.toArray(new String[ret.size()]);
	}

    /**
     * Unlike getShardingTable, no metrics span is recorded for this lookup.
     */
    @Override
	public String[] getMovingTable(String tableName) throws SQLException {
		String sql = NoShardingHint.genNoShardingSQL(
				"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME LIKE ?)");
		sql = KSQL.dialect(sql);
		TableName tn = TableName.of(tableName);
		// Moving tables use the "$M" infix, e.g. T_A gives "T_A$M%". isMovingTable then filters
		// the matches, with the alias.
		String p = tn.getAliasName() + "$M" + "%";
		List<String> ret  = new ArrayList<String>();
		try(XDBManageContext xm = XDB.get().withManageContext()) {
			ResultSet mr = XDB.get().query(sql, p);
			while(mr.next()) {
				String t = mr.getString(1);
				if(TableName.of(t).isMovingTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
					ret.add(t);
				}
			}
			mr.close();
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Returns the route table name whether it was just created or already existed. The table has
	 * findex bigint as primary key and froute varchar(50).
	 */
	@Override
	public String createRTTable(String tableName) throws SQLException {
		String rtTable = TableName.of(tableName).getRTTable();
		LockCreateTableCall.lockAndCall(rtTable, () -> {
			// This check under the lock skips the DDL when the table exists; IF NOT EXISTS still
			// covers a table that appears after the check.
			if(!this.existTable(rtTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + rtTable + "(findex bigint primary key, froute varchar(50))");
				sql = KSQL.dialect(sql);
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createRTTable")){
					xdbe.execute(sql);
				}
			}
		});
		return rtTable;
	}

	/**
	 * Creates the map table, keyed by fkey, and then the index ix_ plus the table name on (fkey,
	 * findex). Both statements share one XDBExternal, and the index is only created after the
	 * table statement has run.
	 */
	@Override
	public String createMapTable(String tableName) throws SQLException {
		String mapTable = TableName.of(tableName).getMapTable();
		LockCreateTableCall.lockAndCall(mapTable, () -> {
			if(!this.existTable(mapTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + mapTable + "(fkey varchar(255) primary key, findex bigint, fdesc varchar(255))");
				sql = KSQL.dialect(sql);
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMapTable")){
					xdbe.execute(sql);
					sql = NoShardingHint.genNoShardingSQL("create index ix_" + mapTable + " on " + mapTable + "(fkey, findex)");
					sql = KSQL.dialect(sql);
					xdbe.execute(sql);
				}
			}
		});
		return mapTable;
	}

	/**
	 * Derives the primary-key table name from tableName and builds that table on dbRoute through
	 * createTable.
	 */
	@Override
	public String createPKTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
		String pkTable = TableName.of(tableName).getPKTable();
		createTable(dbRoute, pkTable, type, drr, indexDefines);
		return pkTable;
	}

	/**
	 * Same as createPKTable, but for the temp table name from getPKTempTable.
	 */
	@Override
	public String createPKTempTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
		String pkTempTable = TableName.of(tableName).getPKTempTable();
		createTable(dbRoute, pkTempTable, type, drr, indexDefines);
		return pkTempTable;
	}

	/**
	 * Only the opening fragment passes through NoShardingHint and KSQL.dialect; columns, keys and
	 * the partition clause are appended to its result as written. Example: one STRING field fa, 4
	 * partitions and pk_long give (fpk type, findex bigint, fa varchar(255) default ' ', key
	 * ix_pkindex(fpk, findex), key ix_fa(fa)) partition by hash(fpk) partitions 4.
	 */
	private void createTable(String dbRoute, String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines){
		LockCreateTableCall.lockAndCall(pkTable, () -> {
			if (!this.existTable(dbRoute, pkTable)) {
				StringBuilder sql = new StringBuilder(256).append(KSQL.dialect(NoShardingHint.genNoShardingSQL(
						"create table if not exists " + pkTable + "(fpk " + type.getValue() + ", findex bigint")));

				StringBuilder indexSQL = new StringBuilder(256);

				// Key clauses are collected in a separate builder so that all of them follow the
				// column definitions in the final statement; the (fpk, findex) key is always
				// present.
				indexSQL.append(", key ix_pkindex(fpk, findex)");

				if(indexDefines != null && indexDefines.length > 0){
					for(IndexDefine def : indexDefines){
						sql.append(", ").append(def.getField()).append(' ');
						indexSQL.append(", key ix_").append(def.getField()).append('(').append(def.getField());
						// Each supported field type maps to a column type, and every type except
						// DATE gets a default. Any other type throws UnsupportedOperationException
						// before any DDL runs.
						switch (def.getType()) {
							case STRING:
								sql.append("varchar(255) default ' '");
								break;
							case DATE:
								sql.append("datetime");
								break;
							case INTEGER:
								sql.append("int default 0");
								break;
							case LONG:
								sql.append("bigint default 0");
								break;
							default:
								throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
						}
						indexSQL.append(')');
					}
				}

				sql.append(indexSQL);
				sql.append(')');
				// Hash partitioning on fpk is added only for pk_long with a positive partition
				// count; other key types, or a count of zero or less, give an unpartitioned table.
				int p = drr.getPartitions();
				if(p > 0 && type== PkTypeEnum.pk_long) {
					sql.append(" partition by hash(fpk) partitions ").append(p);
				}
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createPKTable")){
					xdbe.execute(dbRoute, sql.toString());
				}
			}
		});
	}

	/**
	 * Creates the moving table for the given sharding index with a single fid column of
	 * type.getValue(), then an index on fid, and returns the name.
	 */
	@Override
	public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
		String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
		LockCreateTableCall.lockAndCall(movingTable, () -> {
			if(!this.existTable(movingTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + movingTable + "(fid " + type.getValue() + ")");
				sql = KSQL.dialect(sql);
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMovingTable")){
					xdbe.execute(sql);
					sql = NoShardingHint.genNoShardingSQL("create index ix_" + movingTable + " on " + movingTable + "(fid)");
					sql = KSQL.dialect(sql);
					xdbe.execute(sql);
				}
			}
		});
		return movingTable;
	}

}

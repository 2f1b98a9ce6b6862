/*
 * Looks up and creates the auxiliary tables of sharded tables by reading the KSQL_USERTABLES
 * catalog instead of the database's own metadata. The lookups wrap a SELECT in a no-sharding hint,
 * run it under a manage context and then parse each returned name with TableName to keep only
 * those that belong to the requested alias. The create methods derive the target name from
 * TableName and then, inside LockCreateTableCall.lockAndCall, check whether it exists and run DDL
 * in a new XDBExternal scope. Both steps happen under the lock. The database type of the current
 * connection decides the letter case of LIKE patterns and which partition syntax is used. Metric
 * spans are filled only when action metrics are enabled.
 */
package kd.bos.xdb.tablemanager.ksql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.LockCreateTableCall;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.table.ExistsTableSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.table.LoadShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * KSQL_USERTABLES版本的表管理不再使用kd.bos.xdb.tablemanager.ManageTableCreator 或 ManageTableOperator来获取表列表
 */
public class KSQLTableManager extends AbstractTableManager {
	
	@Override
	public boolean existTable(String tableName) throws SQLException {
		// The span stays null when action metrics are off, so the later setExists call is skipped;
		// only the found path marks the span.
		ExistsTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new ExistsTableSpan(tableName));
		}
		
		String sql = NoShardingHint.genNoShardingSQL("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + tableName + "'");
		try(XDBManageContext xm = XDB.get().withManageContext()){
			ResultSet rs = XDB.get().query(sql);
			// Any row means the catalog lists the name; an empty result returns false and leaves
			// the span unmarked.
			if(!rs.next()) {
				rs.close();
				return false;
			}
			rs.close();
			if(span != null) {
				span.setExists(true);
			}
			return true;
		}
	}
	
	@Override
	public String[] getShardingTable(String tableName) throws SQLException {
		LoadShardingTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
		}
		
		TableName tn = TableName.of(tableName);
		// Matches every name starting with the alias followed by "$". For example, alias t_a on
		// oracle gives the pattern T_A$%. In LIKE, "_" also matches any character, so only data
		// tables of the table's own alias are kept.
		String p = adaptSchemaTableName(tn.getAliasName() + "$") + "%";
		String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + p + "'");
		List<String> ret = new ArrayList<>();
		
		try(XDBManageContext xm = XDB.get().withManageContext()){
			ResultSet rs = XDB.get().query(sql);
			while(rs.next()) {
				// Names are lowercased before parsing, so this overload always returns lower-case
				// names whatever case the catalog stores.
				String t = rs.getString(1).toLowerCase();
				// The alias must match exactly after parsing, which drops LIKE hits that only
				// matched through the "_" wildcard or that are not data tables.
				if(TableName.of(t).isDataTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
					ret.add(t);
				}
			}
			rs.close();
		}
		
		if(span != null) {
			span.setShardingTables(ret);
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String[] getShardingTable(String dbRoute, String tableName) throws SQLException {
		LoadShardingTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
		}
		
		TableName tn = TableName.of(tableName);
		String p = adaptSchemaTableName(tn.getAliasName() + "$") + "%";
		String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + p + "'");
		List<String> ret = new ArrayList<>();
		
		try(XDBManageContext xm = XDB.get().withManageContext()){
			
			try(XDBExternal xdbe = XDBExternal.requiresNew("getShardingTable")){
				// Rows are added to ret inside the callback; ret is read only after the external
				// scope has closed. A SQLException inside the callback is rethrown wrapped by
				// ExceptionUtil.wrap.
				xdbe.query(dbRoute, sql, null, rs -> {
					try {
						while(rs.next()) {
							String t = rs.getString(1);
							if(TableName.of(t).isDataTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
								ret.add(t);
							}
						}
						rs.close();
					} catch (SQLException e) {
						throw ExceptionUtil.wrap(e);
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
	 * Picks the letter case of the pattern from the current connection's DBType: "t_a$" becomes
	 * "T_A$" on oracle-like types, "t_a$" on the postgresql family, and is left unchanged on any
	 * other type.
	 */
	private String adaptSchemaTableName(String table) {
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		switch (dbType) {
		case dm:
		case oracle:
		case yasdb:
		case oceanbase_oracle:
		case hana:
			return table.toUpperCase();
			
		case postgresql:
		case gs:
		case gs100:
		case gaussdb:
		case gauss200:
		case gbase:
		case kingbase:
		case vastbase:
			return table.toLowerCase();
			
		default:
			return table;
		}
	}

	@Override
	public String[] getMovingTable(String tableName) throws java.sql.SQLException {
		TableName tn = TableName.of(tableName);
		// Moving tables share the "$M" prefix. The isMovingTable and alias checks keep only the real
		// moving tables of this table among the matches.
		String p = adaptSchemaTableName(tn.getAliasName() + "$M") + "%";
		String sql = NoShardingHint.genNoShardingSQL("SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + p + "'");
		List<String> ret = new ArrayList<>();
		
		try(XDBManageContext xm = XDB.get().withManageContext()){
			ResultSet rs = XDB.get().query(sql);
			while(rs.next()) {
				String t = rs.getString(1).toLowerCase();
				if(TableName.of(t).isMovingTable() && TableName.of(t).getAliasName().equals(tn.getAliasName())) {
					ret.add(t);
				}
			}
			rs.close();
		}
		
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String createRTTable(String tableName) throws SQLException {
		String rtTable = TableName.of(tableName).getRTTable();
		// The lock serializes concurrent creators so the existence check and the create cannot
		// interleave; when the table already exists no DDL runs and the name is still returned.
		LockCreateTableCall.lockAndCall(rtTable, () -> {
			if(!existTable(rtTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table " + rtTable + "(findex bigint primary key, froute varchar(50))");
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createRTTable")){
					xdbe.execute(sql);
				}
			}
		});
		
		return rtTable;
	}

	@Override
	public String createMapTable(String tableName) throws SQLException {
		String mapTable = TableName.of(tableName).getMapTable();
		LockCreateTableCall.lockAndCall(mapTable, () -> {
			// The index on (fkey, findex) is created in the same external scope right after the
			// table, so it exists whenever this call succeeded.
			if(!existTable(mapTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table " + mapTable + "(fkey varchar(255) primary key, findex bigint, fdesc varchar(255))");
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMapTable")){
					xdbe.execute(sql);
					sql = NoShardingHint.genNoShardingSQL("create index ix_" + mapTable + " on " + mapTable + "(fkey, findex)");
					xdbe.execute(sql);
				}
			}
		});
		return mapTable;
	}

	@Override
	public String createPKTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
		// Returns the derived name even when createTable found the table already present on
		// dbRoute.
		String pkTable = TableName.of(tableName).getPKTable();
		createTable(dbRoute, pkTable, type, drr, indexDefines);
		return pkTable;
	}

	@Override
	public String createPKTempTable(String dbRoute, String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) throws SQLException {
		String pkTempTable = TableName.of(tableName).getPKTempTable();
		createTable(dbRoute, pkTempTable, type, drr, indexDefines);
		return pkTempTable;
	}
	
	/**
	 * Unlike the other create methods, the existence check and all DDL target dbRoute. The table
	 * gets fpk and findex columns plus one column per IndexDefine, each with its own index.
	 */
	private void createTable(String dbRoute, String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
		LockCreateTableCall.lockAndCall(pkTable, () -> {
			if(!existTable(dbRoute, pkTable)) {
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createPKTable")){
					DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
					KSQLTransfer transfer = XDBConfig.get().getKSqlTransfer();
					StringBuilder sql = new StringBuilder(256)
							.append("create table ").append(pkTable).append("(fpk ").append(type.getValue()).append(", findex bigint");
					
					// The capacity covers the fixed (fpk, findex) index plus one index per
					// IndexDefine.
					List<String> otherSQLList = new ArrayList<>(null == indexDefines ? 1 : indexDefines.length + 1);
					List<String> dialectSQLList = new ArrayList<>();
					// Index names embed IDUtil.stringId() rather than the table name.
					otherSQLList.add("create index ix_" + IDUtil.stringId() + "_pkindex on " + pkTable + "(fpk,findex)");
					if(null != indexDefines && indexDefines.length > 0) {
						for(IndexDefine def : indexDefines) {
							sql.append(", ").append(def.getField()).append(' ');
							// Only DATE, INTEGER, LONG and STRING are mapped; any other type
							// throws before any statement has run.
							switch (def.getType()) {
							case DATE:
								sql.append("datetime");
								break;
	
							case INTEGER:
								sql.append("int default 0");
								break;
								
							case LONG:
								sql.append("bigint default 0");
								break;
	
							case STRING:
								sql.append("varchar(255) default ' '");
								break;
	
							default:
								throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
							}
							
							StringBuilder indexSQL = new StringBuilder(64)
									.append("create index ix_").append(IDUtil.stringId()).append('_').append(def.getField())
									.append(" on ").append(pkTable).append('(').append(def.getField()).append(')');
							otherSQLList.add(indexSQL.toString());
						}
					}
					// With one STRING field fnumber the statement now reads "create table T(fpk
					// <type>, findex bigint, fnumber varchar(255) default ' ')".
					sql.append(')');
					
					// The column statement is translated for dbType, tagged and run through
					// KSQL.dialect before the partition clause is added. The clause appended below
					// is therefore raw native syntax.
					String buf = KSQL.dialect(NoShardingHint.genNoShardingSQL(transfer.trans(sql.toString(), dbType)));
					sql.setLength(0);
					sql.append(buf);
					
					// Partitioning applies only when the range asks for at least one partition and
					// the key is pk_long. On oracle, p=3 appends " partition by hash(fpk)
					// (partition p1,partition p2,partition p3)".
					int p = drr.getPartitions();
					if(p > 0 && type == PkTypeEnum.pk_long) {
						switch (dbType) {
						case dm:
						case oracle:
						case yasdb:
						case oceanbase_oracle:
						case hana:
							sql.append(" partition by hash(fpk) (");
							for(int i = 1; i <= p; ++i) {
								if(i > 1) {
									sql.append(',');
								}
								sql.append("partition p").append(i);
							}
							sql.append(')');
							break;
							
						// PostgreSQL needs each hash partition as a separate child table. With p=2
						// this queues T_p0 with modulus 2 remainder 0 and T_p1 with remainder 1.
						case postgresql:
							sql.append(" partition by hash(fpk)");
							for(int i = 0; i < p; ++i){
								dialectSQLList.add("create table " + pkTable + "_p" + i + " partition of " + pkTable + " for values with (modulus " + p + ", remainder " + i + ")");
							}
							break;
								
						case mysql:
						case tdsql:
						case tidb:
							sql.append(" partition by hash(fpk) partitions ").append(p);
							break;
							
						// Any other database type gets a plain, unpartitioned table.
						default:
							break;
						}
					}
					
					// The order matters: the parent table comes first, then the translated index
					// statements, then the PostgreSQL child partitions, which skip the transfer
					// translation.
					xdbe.execute(dbRoute, sql.toString());
					for(String otherSQL : otherSQLList) {
						xdbe.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(transfer.trans(otherSQL, dbType))));
					}
					for(String otherSQL : dialectSQLList) {
						xdbe.execute(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(otherSQL)));
					}
				}
			}
		});
	}

	@Override
	public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
		String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
		LockCreateTableCall.lockAndCall(movingTable, () -> {
			if(!existTable(movingTable)) {
				String sql = NoShardingHint.genNoShardingSQL("create table " + movingTable + "(fid " + type.getValue() + ")");
				try(XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMovingTable")){
					xdbe.execute(sql);
					sql = NoShardingHint.genNoShardingSQL("create index ix_" + movingTable + " on " + movingTable + "(fid)");
					xdbe.execute(sql);
				}
			}
		});
		
		return movingTable;
	}

}

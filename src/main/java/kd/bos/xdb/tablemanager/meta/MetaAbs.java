/*
 * Shared base for the database-specific metadata classes. Each route-less overload reads the
 * current route from ExtContext and calls its dbRoute variant, which subclasses supply wherever
 * MetaAbs does not. Dropping a column and renaming a table have default implementations here. Each
 * of them runs in its own XDBExternal, closed by try-with-resources.
 */
package kd.bos.xdb.tablemanager.meta;

import java.util.List;
import java.util.Locale;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public abstract class MetaAbs implements Imeta, XDBLogable {

	/**
	 * Dictionary numbers arrive as strings; a SQL NULL maps to 0, while non-numeric text still
	 * throws NumberFormatException.
	 */
	protected int parseIntNullAsZero(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	protected long parseLongNullAsZero(String s) {
		return s == null ? 0L: Long.parseLong(s);
	}

	public List<Column> queryColumns(String table) {
		return queryColumns(ExtContext.get().getDBRoute(), table);
	}

	public void addColumn(String table, Column column) {
		addColumn(ExtContext.get().getDBRoute(), table, column);
	}

	public void dropColumn(String table, String column) {
		dropColumn(ExtContext.get().getDBRoute(), table, column);
	}

	public void dropColumn(String dbRoute, String table, String column) {
		try(XDBExternal xdbe = XDBExternal.requiresNew("dropColumn")) {

			// Table and column names are concatenated as given, with no quoting or case change,
			// e.g. alter table T_A drop column FX.
			String sql = "alter table " + table + " drop column " + column;
			sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));

			xdbe.execute(dbRoute, sql);
		}
	}

	public PkInfo queryPkInfo(String table) {
		return queryPkInfo(ExtContext.get().getDBRoute(), table);
	}

	public List<IndexInfo> queryIndexInfos(String likeTable) {
		return queryIndexInfos(ExtContext.get().getDBRoute(), likeTable);
	}

	public List<CreateIndexSqlInfo> createIndexSql(String table, String likeTable, PkInfo pkInfo) {
		return createIndexSql(ExtContext.get().getDBRoute(), table, likeTable, pkInfo);
	}

	public void dropIndex(String table, String index) {
		dropIndex(ExtContext.get().getDBRoute(), table, index);
	}

	public void dropPkIndex(String table, String index) {
		dropPkIndex(ExtContext.get().getDBRoute(), table, index);
	}

	public void addIndex(String table, IndexInfo index) {
		addIndex(ExtContext.get().getDBRoute(), table, index);
	}

	public void renameTable(String fromTable,String toTable){
		renameTable(ExtContext.get().getDBRoute(),fromTable,toTable);
	}

	public void renameTable(String dbRoute,String fromTable,String toTable){
		try(XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
			StringBuilder renameSql = new StringBuilder();
			// The rename calls the p_ModifyObjectName procedure: renameTable("t_a","t_b") sends
			// exec p_ModifyObjectName '', 'T_A', 'T_B', 'OBJECT',''. The text gets the no-sharding
			// hint but, unlike dropColumn, is not passed through KSQL.dialect.
			renameSql.append("exec ").append("p_ModifyObjectName").append(" '',")
					.append(" '").append(fromTable.toUpperCase(Locale.ENGLISH)).append("'")
					.append(", '").append(toTable.toUpperCase(Locale.ENGLISH)).append("'")
					.append(", 'OBJECT',''");
			String sql = NoShardingHint.genNoShardingSQL(renameSql.toString());
			xdbe.execute(dbRoute, sql);
		}
	}

}

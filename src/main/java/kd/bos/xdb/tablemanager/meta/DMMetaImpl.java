/*
 * Reads table structure for a DM database from the Oracle-style dictionary views
 * (USER_TAB_COLUMNS, USER_COL_COMMENTS, USER_CONSTRAINTS, USER_CONS_COLUMNS, USER_INDEXES),
 * overriding the Oracle implementation it extends. Each method upper-cases the table name, opens
 * its own XDBExternal and runs one query with the name bound as a parameter. It maps the rows
 * inside a callback that rethrows SQLException through ExceptionUtil.wrap. Index DDL comes from
 * DBMS_METADATA.GET_DDL and is parsed as text. Both index methods use a PkInfo to recognise the
 * primary key's own index: queryIndexInfos fetches it itself, and createIndexSql receives it.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;

public class DMMetaImpl extends OracleMetaImpl {

	/**
	 * Shared stateless instance that MetaFactory hands out for the dm type.
	 */
	public static final DMMetaImpl instance = new DMMetaImpl();

	@Override
	public List<Column> queryColumns(String dbRoute, String table) {
		// The query compares table_name with '=', so the bound name is upper-cased: 't_a' is
		// looked up as 'T_A'.
		table = table.toUpperCase(Locale.ENGLISH);

		StringBuilder sql = new StringBuilder();
		sql.append(" select c.column_name,c.data_type,c.data_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
		sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
		sql.append(" where c.table_name= ? order by c.column_id ");

		List<Column> columnList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {

			// Rows arrive ordered by column_id, so the list keeps the table's column order; a
			// table with no matching rows yields an empty list, not null.
			xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), new Object[] { table }, rs -> {
				try {
					while (rs.next()) {
						Column column = new Column();

						String column_name = rs.getString("column_name");
						String data_type = rs.getString("data_type");
						String data_default = rs.getString("data_default");
						// The default text is trimmed, and a column without a default keeps null
						// rather than becoming an empty string.
						data_default = data_default != null ? data_default.trim() : data_default;
						// Length, precision and scale are read as strings, so a NULL becomes 0
						// instead of failing to parse.
						long data_length = parseLongNullAsZero(rs.getString("data_length"));
						int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
						int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
						// Only the literal 'Y' marks a column nullable; 'N' or null give false.
						boolean nullable = "Y".equals(rs.getString("nullable"));
						int column_id = rs.getInt("column_id");
						String comments = rs.getString("comments");

						column.setColumnId(column_id);
						column.setColumnName(column_name);
						column.setDataType(data_type);
						column.setDataLength(data_length);
						column.setDataPrecision(data_precision);
						column.setDataScale(data_scale);
						column.setNullable(nullable);
						column.setDataDefault(data_default);
						column.setColumnComment(comments);
						columnList.add(column);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return columnList;
	}

	@Override
	public PkInfo queryPkInfo(String dbRoute, String table) {
		table = table.toUpperCase(Locale.ENGLISH);

		// Joins the key columns to the table's constraint of type 'P' and orders them by position,
		// so a multi-column key keeps its declared order.
		String sql = "select cu.constraint_name,cu.column_name,au.index_name from user_cons_columns cu,user_constraints au" +
				" where cu.constraint_name = au.constraint_name and au.constraint_type = 'P' and au.table_name = ? order by cu.position";
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		PkInfo pkInfo = new PkInfo();
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
			xdbe.query(dbRoute, sql, new Object[] { table }, rs -> {
				try {
					// One row per key column, in key order.
					while (rs.next()) {
						String constraint_name = rs.getString("constraint_name");
						String column_name = rs.getString("column_name");
						String index_name = rs.getString("index_name");
						// Name and alias are rewritten on every row with the same constraint's
						// values. The constraint name becomes the key's index name, and
						// USER_CONSTRAINTS.index_name becomes its alias; the index methods use
						// both to spot the key index. A table without a primary key returns the
						// PkInfo as constructed.
						pkInfo.setIndexName(constraint_name);
						pkInfo.setAliasName(index_name);
						pkInfo.addColumn(column_name, true);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return pkInfo;
	}

	@Override
	public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String oriTable, String likeTable, PkInfo pkInfo) {
		// Indexes are read from likeTable, but the generated statements target oriTable,
		// upper-cased.
		String table = oriTable.toUpperCase(Locale.ENGLISH);
		likeTable = likeTable.toUpperCase(Locale.ENGLISH);

		String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);

		try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
			xdbe.query(dbRoute, queryIndexSql, new Object[] { likeTable }, rs -> {
				try {
					while (rs.next()) {
						CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();

						String createIndexSQL = rs.getString(1);
						//跳过名称以$$结尾的索引
						if (createIndexSQL.indexOf("$$\" ON \"") != -1) {
							continue;
						}
						// Only the text up to the first ')' is kept, which drops everything after
						// the column list. For example, CREATE UNIQUE INDEX "S"."IDX_A" ON
						// "S"."T_X"("FID" DESC) ... is cut just after DESC).
						String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
						StringBuilder sb = new StringBuilder(buf.length());

						int p1 = buf.indexOf("INDEX");
						int p2 = buf.indexOf(" ON ");
						// The text between 'CREATE' (6 characters) and 'INDEX' is the index kind:
						// 'UNIQUE' in the example, or empty for a plain index.
						String indexType = buf.substring(6, p1).trim();
						if (indexType.equalsIgnoreCase("CLUSTER")) {//暂时不处理集群索引
							continue;
						}

						// 索引名
						String indexNameStr = buf.substring(p1 + 6, p2);
						// Adding 6 to p1 skips 'INDEX ', which leaves "S"."IDX_A". Only the part
						// after the last dot is kept and unwrapped, so any schema prefix is
						// ignored.
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
						// The key's index is matched both by constraint name and by
						// USER_CONSTRAINTS.index_name, because the two can differ.
						if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName()) // 过滤主键索引
								|| (pkInfo.getAliasName() != null && oriIndexName.equalsIgnoreCase(pkInfo.getAliasName()))) {
							continue;
						}

						// Keeps "CREATE UNIQUE INDEX " verbatim, then adds the AliasManager alias
						// for this table and index, the unquoted target table and the original
						// column list. The example gives CREATE UNIQUE INDEX <alias> ON T_NEW
						// ("FID" DESC).
						sb.append(buf,0, p1 + 6);
						String shardingIndexName = AliasManager.get().getIndexAliasName(table,oriIndexName);
						sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
						sb.append(buf.substring(buf.indexOf('(')));

						// The recorded name is the source index name, not the alias.
						createIndexSqlInfo.setIndexName(oriIndexName);
						createIndexSqlInfo.setCreateIndexSql(sb.toString());
						createIndexSqlInfoList.add(createIndexSqlInfo);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}

		return createIndexSqlInfoList;
	}

	@Override
	public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
		likeTable = likeTable.toUpperCase(Locale.ENGLISH);

		// The key is fetched first so that its index can be reported under the constraint name.
		PkInfo pkInfo = queryPkInfo(dbRoute, likeTable);
		String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		List<IndexInfo> indexInfoList = new ArrayList<>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
			xdbe.query(dbRoute, queryIndexSql, new Object[] { likeTable }, rs -> {
				try {
					while (rs.next()) {
						IndexInfo indexInfo = new IndexInfo();
						String returnCreateSQL = rs.getString(1);
						//跳过名称以$$结尾的索引
						if (returnCreateSQL.indexOf("$$\" ON \"") != -1) {
							continue;
						}

						// create index sql部分
						int p1 = returnCreateSQL.indexOf(")");
						// As in createIndexSql, the stored statement ends at the first ')' and
						// keeps the schema-qualified names as GET_DDL wrote them.
						String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
						indexInfo.setCreateIndexSql(createIndexSQL);

						// unique与聚集信息
						int p2 = createIndexSQL.indexOf("INDEX");
						String uniqueStr = createIndexSQL.substring(6, p2).trim();

						// Only the exact word UNIQUE sets unique; a plain index has an empty kind
						// and keeps the default.
						if (uniqueStr.equals("UNIQUE")) {
							indexInfo.setUnique(true);
						}

						if (uniqueStr.equalsIgnoreCase("CLUSTER")) {
							//暂时不处理集群索引
							continue;
						}

						// 索引名
						int p3 = createIndexSQL.indexOf(" ON ");
						String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
						// Unlike createIndexSql, the key's index is kept here but renamed: an
						// index whose name equals the key's alias is reported under the constraint
						// name.
						if (pkInfo.getAliasName() != null && oriIndexName.equalsIgnoreCase(pkInfo.getAliasName())) {
							indexInfo.setIndexName(pkInfo.getIndexName());
						} else {
							indexInfo.setIndexName(oriIndexName);
						}

						// 索引列
						int p4 = createIndexSQL.indexOf('(');
						// Quotes are removed and the list is split on commas, so "FID"
						// DESC,"FNAME" yields FID DESC and FNAME.
						String columnList = createIndexSQL.substring(p4 + 1, p1);
						String[] columnArray = columnList.replace("\"", "").split(",");
						for (String columnDesc : columnArray) {
							// A column followed by another word gets false as the second
							// IndexColumnString argument, and a bare name gets true: FID DESC
							// gives ("FID", false) and FNAME gives ("FNAME", true).
							String[] column = columnDesc.trim().split(" ");
							IndexColumnString columnString =
									column.length > 1 ? new IndexColumnString(column[0], false)
												: new IndexColumnString(column[0], true);

							indexInfo.addIndexColumn(columnString);
						}
						indexInfoList.add(indexInfo);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
		}
		return indexInfoList;
	}
}

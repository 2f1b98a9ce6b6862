/*
 * Reads Oracle table metadata from the dictionary views and builds or runs DDL for columns,
 * comments, primary keys, indexes and table renames. Each method that touches the database opens
 * its own XDBExternal.requiresNew scope and passes its SQL through NoShardingHint and KSQL.dialect
 * before running it. Result rows are read in a callback that fills a local list or PkInfo, and any
 * SQLException is rethrown through ExceptionUtil.wrap. Index DDL comes from DBMS_METADATA.GET_DDL
 * and is cut at its first closing parenthesis. It is then rebuilt under an index alias from
 * AliasManager for the target table. queryIndexInfos parses that same text into IndexInfo, which
 * createIndexSql(String, IndexInfo) and addIndex turn back into statements.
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

public class OracleMetaImpl extends MetaAbs {

	/**
	 * Shared instance; this class declares no other fields, so callers can share it.
	 */
	public final static OracleMetaImpl instance = new OracleMetaImpl();


	@Override
	public List<Column> queryColumns(String dbRoute,String table) {
		// Unquoted Oracle names are stored upper-case in the dictionary, and Locale.ENGLISH keeps
		// the conversion independent of the default locale.
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder sql = new StringBuilder();
		sql.append(" select c.column_name,c.data_type,c.char_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
		sql.append(" from user_tab_columns  c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
		sql.append(" where c.table_name= ? order by c.column_id ");

		final List<Column> columnList = new ArrayList<Column>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
			// The table name is bound as a parameter; with an unknown table the callback sees no
			// rows and the list stays empty.
			xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), new Object[]{table}, rs -> {
				try {
					while (rs.next()) {
						Column column = new Column();
						String column_name = rs.getString("column_name");
						String data_type = rs.getString("data_type");
						String data_default = rs.getString("data_default");
						// A null default stays null; any other value loses its surrounding
						// whitespace before it is stored on the Column.
						data_default = data_default != null ? data_default.trim() : data_default;
						// Null sizes become 0. Because getColumnDesc treats 0 as "no size", a
						// NUMBER with null precision is later written back as plain NUMBER.
						long data_length = parseLongNullAsZero(rs.getString("char_length"));
						int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
						int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
						// The dictionary reports Y or N; anything other than Y counts as NOT NULL.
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
					// The callback cannot throw the checked SQLException, so it is rethrown
					// unchecked.
					throw ExceptionUtil.wrap(e);
				}
			});
			return columnList;
		}
	}


	@Override
	public void addColumn(String dbRoute,String table, Column column) {
		table = table.toUpperCase(Locale.ENGLISH);
		try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
			StringBuilder addColumnSql = new StringBuilder(1024);
			// isAddColumn true leaves out the ENABLE keyword that createTableSql adds after NOT
			// NULL.
			addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
			String sql = addColumnSql.toString();
			sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(dbRoute, sql);
		}
	}



	@Override
	public String createTableSql(String table,List<Column> columnList) {
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder createTableSQL = new StringBuilder(1024);
		createTableSQL.append("CREATE TABLE ").append(table).append("(");
		// Only builds text. Example: A NUMBER p10 s2 nullable without default, then B VARCHAR2
		// length 20 not null, gives CREATE TABLE T(A NUMBER(10,2) DEFAULT 0,B VARCHAR2(20) DEFAULT
		// ' ' NOT NULL  ENABLE ).
		int n = columnList.size();
		for (int i = 0; i < n; i++) {
			Column column = columnList.get(i);
			if (i > 0) {
				createTableSQL.append(",");
			}
			createTableSQL.append(getColumnDesc(column, false));
		}
		createTableSQL.append(")");
		return createTableSQL.toString();
	}


	@Override
	public String alterCommentSql(String table,Column column) {
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder sql = new StringBuilder();
		sql.append("COMMENT ON COLUMN ");

		sql.append(table).append(".").append(column.getColumnName());
		// The comment text goes between the quotes with its quotes doubled: A with comment it's
		// gives COMMENT ON COLUMN T.A  IS 'it''s'.
		sql.append("  IS '");
		sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
		return sql.toString();
	}

	/**
	 * Builds one column clause in the order name, type with optional size, optional DEFAULT,
	 * optional NOT NULL; createTableSql and addColumn both rely on this order.
	 */
	private String getColumnDesc(Column column, boolean isAddColumn)
	{
		StringBuilder columnDesc = new StringBuilder(1024);

		columnDesc.append(column.getColumnName()).append(" ");
		String dataType = column.getDataType();
		long dataLength = column.getDataLength();
		int dataScale = column.getDataScale();
		int dataPrecision = column.getDataPrecision();
		columnDesc.append(dataType);
		switch (dataType) {
			case "NUMBER":
			case "DECIMAL":
				// Scale set gives (precision,scale); precision alone gives (precision); both 0
				// leave the bare type.
				if (dataScale != 0)
				{
					columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
				}
				else if (dataPrecision != 0) {
					columnDesc.append('(').append(dataPrecision).append(")");
				}
				break;
			case "CHAR":
			case "NCHAR":
			case "VARCHAR":
			case "NVARCHAR":
			case "VARCHAR2":
			case "NVARCHAR2":
				// A length of 0 writes the character type with no size.
				if (dataLength != 0) {
					columnDesc.append('(').append(dataLength).append(')');
				}
				break;
			default:
				break;
		}


		// 缺省值处理 数字类型默认值为0,varchar类型默认值为空格
		Object dataDefault = column.getDataDefault();
		if (dataDefault != null && dataDefault.toString().length() > 0) {
			columnDesc.append(" DEFAULT ");
			// For these character types a default made only of spaces, e.g. "   ", becomes ' '.
			// Any other default is appended verbatim, so it must already be a valid SQL literal or
			// expression.
			if ("CHAR".equals(dataType) || "NCHAR".equals(dataType) || "VARCHAR2".equals(dataType)
					|| "NVARCHAR2".equals(dataType)) {
				// 传入多个空格，去掉全部空格变成空串的情况
				columnDesc.append(dataDefault.toString().trim().length() == 0 ? "' '" : dataDefault);
			} else {
				columnDesc.append(dataDefault);
			}
		} else {
			// Without a default, NUMBER and DECIMAL get 0, VARCHAR2 and NVARCHAR2 get ' ', and
			// one-character CHAR or NCHAR gets '0'. Other types, such as VARCHAR, get no DEFAULT.
			if ("NUMBER".equals(dataType) || "DECIMAL".equals(dataType)) {
				columnDesc.append(" DEFAULT 0");
			} else if ("VARCHAR2".equals(dataType) || "NVARCHAR2".equals(dataType)) {
				columnDesc.append(" DEFAULT ' '");
			} else if (("CHAR".equals(dataType) && dataLength == 1) || ("NCHAR".equals(dataType) && dataLength == 1)) {
				columnDesc.append(" DEFAULT '0'");
			}
		}

		// NOT NULL comes after DEFAULT, which is the order Oracle accepts in a column definition.
		if (!column.isNullable()) {
			columnDesc.append(" NOT NULL ");
			if (!isAddColumn) {
				columnDesc.append(" ENABLE ");
			}
		}
		return columnDesc.toString();
	}


	@Override
	public PkInfo queryPkInfo(String dbRoute,String table) {
		table = table.toUpperCase(Locale.ENGLISH);
		// Only constraints of type P are joined in, and rows are ordered by position so the
		// columns keep the key's order.
		String sql = "select cu.constraint_name,cu.column_name from user_cons_columns cu,user_constraints au where cu.constraint_name = au.constraint_name "
				+ "and au.constraint_type = 'P' and au.table_name = ? order by cu.position";
		sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
		PkInfo pkInfo = new PkInfo();
		try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
			xdbe.query(dbRoute, sql, new Object[]{table}, rs -> {
				try {
					// One row per key column, in key order. With no primary key, pkInfo stays
					// without a name or columns.
					while(rs.next())
					{
						String constraint_name = rs.getString("constraint_name");
						String column_name = rs.getString("column_name");
						// Every row carries the same constraint name, so overwriting it on each
						// row leaves that one name.
						pkInfo.setIndexName(constraint_name);
						pkInfo.addColumn(column_name, true);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
			return pkInfo;
		}
	}


	@Override
	public String createPkIndexSql(String table,PkInfo pkInfo)
	{
		table = table.toUpperCase(Locale.ENGLISH);
		StringBuilder createTablePK = new StringBuilder(256);
		createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
		String indexName = pkInfo.getIndexName();
		// The key is created under the alias that AliasManager gives the original name for this
		// table. With no columns in pkInfo, the text ends in PRIMARY KEY().
		String shardingIndexName = AliasManager.get().getIndexAliasName(table,indexName);
		createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
		int n = pkInfo.getColumnNameList().size();
		for (int i = 0; i < n; i++) {
			String column = pkInfo.getColumnNameList().get(i).getColumn();
			if (i > 0) {
				createTablePK.append(",");
			}
			createTablePK.append(column);
		}
		createTablePK.append(")");
		return createTablePK.toString();
	}


	@Override
	public List<CreateIndexSqlInfo> createIndexSql(String dbRoute,String oriTable,String likeTable,PkInfo pkInfo) {
		String table = oriTable.toUpperCase(Locale.ENGLISH);
		// Definitions are read from likeTable, which is bound exactly as passed and not
		// upper-cased. Rebuilt statements target the upper-cased oriTable.
		String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		final List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<CreateIndexSqlInfo>(50);
		try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
			xdbe.query(dbRoute, queryIndexSql, new Object[]{likeTable}, rs -> {
				try {
					while (rs.next()) {
						CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
						String createIndexSQL = rs.getString(1);
						// Definitions whose text contains this marker are not copied.
						if (createIndexSQL.indexOf("$$\" ON \"") != -1)
						{
							continue;
						}

						// Keeps the text up to the first ")". Example: CREATE UNIQUE INDEX
						// "S"."IX1" ON "S"."T1" ("F1", "F2" DESC) PCTFREE 10 ... is cut after
						// DESC).
						String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
						StringBuilder sb = new StringBuilder(buf.length());
						int p1 = buf.indexOf("INDEX");
						// INDEX missing, or found at position 0, means the text is not a usable
						// CREATE statement.
						if (p1 <= 0)
						{
							continue;
						}
						int p2 = buf.indexOf(" ON ");
						if (p2 <= 0) {
							p2 = buf.indexOf(" on ");
						}
						// p1 + 6 skips "INDEX ". In the example the span is "S"."IX1"; its last
						// dot-separated part, unwrapped, gives IX1.
						String indexNameStr = buf.substring(p1 + 6, p2);
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);

						// The primary key's index is left out; createPkIndexSql produces that key
						// separately.
						if (oriIndexName.equalsIgnoreCase(pkInfo.getIndexName()))// 跳过主键
						{
							continue;
						}

						// Keeps "CREATE UNIQUE INDEX " or "CREATE INDEX ", then appends the alias,
						// the target table and the column list, e.g. CREATE UNIQUE INDEX <alias>
						// ON T2 ("F1", "F2" DESC).
						sb.append(buf, 0, p1 + 6);
						String shardingIndexName = AliasManager.get().getIndexAliasName(table,oriIndexName);
						sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
						sb.append(buf.substring(buf.indexOf('(')));

						// The original index name is recorded here, while the single-index
						// overload records the alias.
						createIndexSqlInfo.setIndexName(oriIndexName);
						createIndexSqlInfo.setCreateIndexSql(sb.toString());
						createIndexSqlInfoList.add(createIndexSqlInfo);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
			return createIndexSqlInfoList;
		}
	}



	@Override
	public CreateIndexSqlInfo createIndexSql(String table,IndexInfo indexInfo) {
		table = table.toUpperCase(Locale.ENGLISH);

		String oriCreateSql  = indexInfo.getCreateIndexSql();

		// Only the head of the stored statement is reused: the text through "INDEX " keeps UNIQUE,
		// and the name is the original index name. The column list comes from indexInfo.
		String buf = oriCreateSql.substring(0, oriCreateSql.indexOf(")") + 1);
		StringBuilder sb = new StringBuilder(buf.length());
		int p1 = buf.indexOf("INDEX");
		int p2 = buf.indexOf(" ON ");
		String indexNameStr = buf.substring(p1 + 6, p2);
		String[] indexNameArr = indexNameStr.split("\\.");
		String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
		sb.append(buf, 0, p1 + 6);


		String shardingIndexName = AliasManager.get().getIndexAliasName(table,oriIndexName);
		sb.append(shardingIndexName).append(" ON ").append(table).append(' ');
		sb.append('(');

		List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
		int i = 0;
		// Each column is quoted and descending ones get DESC. Example: F1 asc, F2 desc gives
		// ("F1","F2" DESC).
		for (IndexColumnString columnString : columnStringList) {
			sb.append("\"").append(columnString.getColumn()).append("\"");
			if (!columnString.isAsc()) {
				sb.append(" DESC");
			}
			if (i < columnStringList.size() - 1) {
				sb.append(",");
			}
			i++;
		}
		sb.append(")");

		CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
		createIndexSqlInfo.setIndexName(shardingIndexName);
		createIndexSqlInfo.setCreateIndexSql(sb.toString());
		return createIndexSqlInfo;
	}



	@Override
	public List<IndexInfo> queryIndexInfos(String dbRoute,String likeTable) {
		likeTable = likeTable.toUpperCase(Locale.ENGLISH);
		final String queryIndexSql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
		String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
		final List<IndexInfo> indexInfoList = new ArrayList<IndexInfo>(50);

		try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
			xdbe.query(dbRoute, sql, new Object[]{likeTable}, rs -> {
				try {
					while (rs.next()) {
						IndexInfo indexInfo = new IndexInfo();
						String returnCreateSQL = rs.getString(1);
						if (returnCreateSQL.indexOf("$$\" ON \"") != -1)
						{
							continue;
						}
						int p1 = returnCreateSQL.indexOf(")");
						String createIndexSQL = returnCreateSQL.substring(0, p1 + 1);
						indexInfo.setCreateIndexSql(createIndexSQL);
						int p2 = createIndexSQL.indexOf("INDEX");

						if (p2 <= 0)
						{
							continue;
						}

						// Characters from position 6 up to INDEX are trimmed; in CREATE UNIQUE
						// INDEX they give UNIQUE, and in CREATE INDEX they give an empty string.
						String uniqueStr = createIndexSQL.substring(6, p2).trim();
						if (uniqueStr.equals("UNIQUE")) {
							indexInfo.setUnique(true);
						}

						int p3 = createIndexSQL.indexOf(" ON ");
						if (p3 <= 0) {
							p3 = createIndexSQL.indexOf(" on ");
						}
						String indexNameStr = createIndexSQL.substring(p2 + 6, p3);
						String[] indexNameArr = indexNameStr.split("\\.");
						String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
						indexInfo.setIndexName(oriIndexName);

						int p4 = createIndexSQL.indexOf('(');
						String columnList = createIndexSQL.substring(p4 + 1, p1);

						// Quotes are removed and the list is split on commas. An entry with more
						// than one word, such as F2 DESC, becomes descending; F1 stays ascending.
						String[] columnArray = columnList.replace("\"", "").split(",");
						for (String columnDesc : columnArray) {
							String[] column = columnDesc.trim().split(" ");
							IndexColumnString columnString = column.length > 1 ? new IndexColumnString(column[0], false)
									: new IndexColumnString(column[0], true);
							indexInfo.addIndexColumn(columnString);
						}
						indexInfoList.add(indexInfo);
					}
				} catch (SQLException e) {
					throw ExceptionUtil.wrap(e);
				}
			});
			return indexInfoList;
		}
	}


	@Override
	public void dropIndex(String dbRoute,String table,String index) {
		table = table.toUpperCase(Locale.ENGLISH);
		try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
			// The statement uses the index name exactly as given, with no alias lookup.
			String sql = "drop index " + index;
			sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(dbRoute, sql);
		}
	}


	@Override
	public void dropPkIndex(String dbRoute, String table,String index) {
		table = table.toUpperCase(Locale.ENGLISH);
		try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
			// Removes the named constraint from the upper-cased table.
			String sql = "alter table " + table + " drop constraint " + index;
			sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
			xdbe.execute(dbRoute, sql);
		}
	}


	@Override
	public void addIndex(String dbRoute,String table,IndexInfo index) {
		table = table.toUpperCase(Locale.ENGLISH);
		String createIndexSql = index.getCreateIndexSql();
		StringBuilder sb = new StringBuilder(createIndexSql.length());
		// Keeps the prefix through "INDEX ", then the name from index as given, the target table,
		// and everything from the first "(" of the stored statement.
		int p1 = createIndexSql.indexOf("INDEX");
		sb.append(createIndexSql, 0, p1 + 6);
		sb.append(index.getIndexName()).append(" ON ").append(table).append(' ');
		sb.append(createIndexSql.substring(createIndexSql.indexOf('(')));

		try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sb.toString()));
			xdbe.execute(dbRoute, sql);
		}
	}



	@Override
	public  void renameTable(String dbRoute,String fromTable,String toTable) {
		fromTable = fromTable.toUpperCase(Locale.ENGLISH);
		toTable = toTable.toUpperCase(Locale.ENGLISH);
		try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
			StringBuilder renameSql = new StringBuilder();
			// Runs at once in its own requiresNew scope.
			renameSql.append("ALTER TABLE ").append(fromTable.toUpperCase()).append(" RENAME TO ").append(toTable.toUpperCase());
			String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
			xdbe.execute(dbRoute, sql);
		}
	}


}

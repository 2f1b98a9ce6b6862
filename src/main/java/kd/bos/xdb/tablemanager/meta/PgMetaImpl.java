/*
 * Reads and changes PostgreSQL table metadata (columns, primary key and indexes) and builds the
 * DDL text that recreates them under another table name. Each catalog query or DDL statement runs
 * in its own XDBExternal.requiresNew scope, closed by try-with-resources. The SQL first goes
 * through NoShardingHint.genNoShardingSQL and then KSQL.dialect. Index handling reads definitions
 * with pg_get_indexdef and rewrites that text by cutting it at INDEX, ON, USING and the
 * parentheses. It swaps in the alias that AliasManager gives for the target table and puts the
 * target table after ON. Table names are lowercased with Locale.ENGLISH before they reach any SQL.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.AliasManager;

public final class PgMetaImpl extends MetaAbs {

    /**
     * Shared instance; the class has no other fields, so one object serves every caller.
     */
    public static final PgMetaImpl instance = new PgMetaImpl();

    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        // Lowercased because the name is compared by equality with information_schema and pg_class
        // names, where PostgreSQL stores unquoted identifiers in lower case; Locale.ENGLISH avoids
        // locale-specific case rules such as the Turkish dotless i.
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position ");
        // The comment is looked up by the table's oid, taken from the schema-qualified name cast
        // through regclass, together with the column's ordinal position.
        sql.append(" ,col_description((table_schema||'.'||table_name)::regclass::oid, ordinal_position) as column_comment ");
        sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
        // typname comes from pg_type through pg_attribute, matched on ordinal_position = attnum.
        // The column names and positions come from information_schema, limited to the current
        // schema, and pg_class to the visible table of that name.
        sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and pg_table_is_visible(c.oid) and s.ordinal_position = a.attnum ");
        sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ");
        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
        List<Column> columnList = new ArrayList<>(50);
        // Rows are appended to columnList from inside the result callback, in ordinal_position
        // order.
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            xdbe.query(dbRoute, querySql, new Object[]{table}, (rs) -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();
                        String column_name = rs.getString("column_name");
                        String dataType = rs.getString("data_type");
                        // information_schema leaves length, precision and scale null where they
                        // don't apply, such as precision on a varchar, so they are read as strings
                        // and passed to the inherited parse helpers rather than read with getInt.
                        long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
                        // Only the exact text YES makes the column nullable; NO, null or anything
                        // else marks it NOT NULL.
                        boolean nullable = "YES".equals(rs.getString("is_nullable"));
                        int column_id = rs.getInt("ordinal_position");
                        String column_comment = rs.getString("column_comment");
                        String column_default = rs.getString("column_default");
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(dataType);
                        column.setDataDefault(column_default);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setColumnComment(column_comment);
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
    public void addColumn(String dbRoute, String table, Column column) {
        table = table.toLowerCase(Locale.ENGLISH);
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {
            StringBuilder addColumnSql = new StringBuilder(1024);
            // Add-column mode (true) makes getColumnDesc cut a type cast off the default, so a
            // default read back by queryColumns, such as 'abc'::character varying, is written as
            // 'abc'.
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Column clauses are joined with commas in list order; an empty list gives just the table
        // name followed by ().
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; ++i) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            // false keeps the default text whole, except that an all-blank default is replaced in
            // getColumnDesc.
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String table, Column column) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        sql.append("COMMENT ON COLUMN ");
        sql.append(table).append(".").append(column.getColumnName());
        // Produces for example COMMENT ON COLUMN t_a.fname  IS 'it''s'. The column name is not
        // lowercased. A null comment is written as the text null, because String.valueOf on a null
        // Object returns "null".
        sql.append("  IS '");
        // quotes inside the comment text are doubled for the SQL literal
        sql.append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("'");
        return sql.toString();
    }

    /**
     * Builds one column clause: the name, the type with an optional size, NULL or NOT NULL, then
     * an optional DEFAULT. There is no trailing comma, so callers join the clauses themselves.
     */
    private String getColumnDesc(Column column, boolean isAddColumn) {
        StringBuilder columnDesc = new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        // Only numeric takes precision and scale; every other type gets a length suffix when the
        // length is non-zero. Examples: numeric with precision 18 and scale 2 gives numeric(18,2);
        // precision 10 and scale 0 gives numeric(10); both zero gives bare numeric; varchar with
        // length 50 gives varchar(50); int4 with length 0 stays int4.
        switch (dataType) {
            case "numeric":
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            default:
                if (dataLength != 0) {
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
        }
        columnDesc.append(column.isNullable() ? " NULL" : " NOT NULL");
        // A null default or one whose text is empty adds no DEFAULT clause.
        if (column.getDataDefault() != null && column.getDataDefault().toString().length() > 0) {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            if (isAddColumn) {
                // Text from the first :: onward is dropped, so 'x'::character varying becomes 'x'.
                // When :: is absent (seq -1) or sits at position 0 (seq 0), the whole string is
                // kept.
                int seq = dataDefault.indexOf("::");
                columnDesc.append(dataDefault, 0, seq > 0 ? seq : dataDefault.length());
            } else {
                // The default is kept as it is, but an all-blank default becomes a quoted single
                // space, so the clause never ends in DEFAULT followed only by blanks.
                columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
            }
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        table = table.toLowerCase(Locale.ENGLISH);
        // The constraint name is looked up first. When the table has no primary key, the returned
        // PkInfo has a null name and a null column list.
        String pkName = queryPkName(dbRoute, table);
        PkInfo pkInfo = new PkInfo();
        if (pkName != null) {
            // Rows are filtered by constraint name and the current schema. Each row adds one
            // column, marked ascending, and sets the same index name again.
            String sql = "select constraint_name,column_name from information_schema.key_column_usage  where table_schema = current_schema () and constraint_name = ? ";
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
                xdbe.query(dbRoute, sql, new Object[]{pkName}, (rs) -> {
                    try {
                        while (rs.next()) {
                            String constraint_name = rs.getString("constraint_name");
                            String column_name = rs.getString("column_name");
                            pkInfo.setIndexName(constraint_name);
                            pkInfo.addColumn(column_name, true);
                        }
                    } catch (SQLException e) {
                        throw ExceptionUtil.wrap(e);
                    }
                });
            }
        }
        return pkInfo;
    }

    private String queryPkName(String dbRoute, String table) {
        table = table.toLowerCase(Locale.ENGLISH);
        // contype 'p' selects the primary key constraint of the visible table of that name. Only
        // the first row is read, and null is returned when there is none.
        String queryPkNameSql = "select b.conname from pg_class a,pg_constraint b where a.oid=b.conrelid and a.relname =? and pg_table_is_visible(a.oid) and b.contype = 'p' ";
        queryPkNameSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryPkNameSql));
        // The lambda needs a mutable holder, because a captured local variable must be effectively
        // final.
        AtomicReference<String> pkName = new AtomicReference<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkName")) {
            xdbe.query(dbRoute, queryPkNameSql, new Object[]{table}, (rs) -> {
                try {
                    if (rs.next()) {
                        pkName.set(rs.getString(1));
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return pkName.get();
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String indexName = pkInfo.getIndexName();
        // The constraint is created under the alias that AliasManager gives for the target table
        // and the original constraint name, not under the original name.
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for (int i = 0; i < n; ++i) {
            // Example result: ALTER TABLE t_b ADD CONSTRAINT pk_alias PRIMARY KEY(fid,fseq). The
            // asc flag of each column is not written.
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    /**
     * like用于创建相同结构索引的模板表，也可以用oriTable来生成
     */
    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String oriTable, String likeTable, PkInfo pkInfo) {
        // Indexes are read from likeTable, but every statement is rewritten to target oriTable, so
        // the template table's indexes can be reproduced on another table.
        String table = oriTable.toLowerCase(Locale.ENGLISH);
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<CreateIndexSqlInfo> createIndexSqlInfoList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("createIndexSql")) {
            for (String indexName : indexNameList) {
                // PostgreSQL names a primary key's backing index after its constraint, so this
                // comparison leaves that index out of the result. A null name in pkInfo matches
                // nothing, and then every index is kept.
                if (indexName.equalsIgnoreCase(pkInfo.getIndexName())) {// 忽略主键相关索引
                    continue;
                }
                CreateIndexSqlInfo createIndexSqlInfo = new CreateIndexSqlInfo();
                createIndexSqlInfo.setIndexName(indexName);
                // The index name is spliced into a SQL literal. quoteReplacement stops
                // replaceFirst from reading $ or \ in the name as regex group references.
                String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
                queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
                // No parameters, since the statement has no placeholders. If more than one row
                // were read, the last would win; with no row the info keeps only its name and is
                // still added.
                xdbe.query(dbRoute, queryCreateSql, null, (rs) -> {
                    try {
                        while (rs.next()) {
                            String returnCreateSql = rs.getString(1);
                            createIndexSqlInfo.setCreateIndexSql(assembleCreateIndexSql(returnCreateSql, table));
                        }
                    } catch (SQLException e) {
                        throw ExceptionUtil.wrap(e);
                    }
                });
                createIndexSqlInfoList.add(createIndexSqlInfo);
            }
        }

        return createIndexSqlInfoList;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        table = table.toLowerCase(Locale.ENGLISH);
        String oriCreateSql = indexInfo.getCreateIndexSql();
        StringBuilder sb = new StringBuilder(oriCreateSql.length());
        int indexKeywordPos = oriCreateSql.indexOf("INDEX");// CREATE INDEX / UNIQUE INDEX
        int onPos = oriCreateSql.indexOf("ON");
        int usingPos = oriCreateSql.indexOf("USING");
        int openParenPos = oriCreateSql.indexOf("(");
        // The name lies between INDEX plus the following space (offset 6) and the first ON.
        // Example: for CREATE UNIQUE INDEX idx_a ON public.t_a USING btree (fid, fname DESC), the
        // name is idx_a.
        String oriIndexName = oriCreateSql.substring(indexKeywordPos + 6, onPos).trim();
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
        sb.append(oriCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(table).append(' ');
        // Copies the text from USING through the first opening parenthesis, e.g. USING btree (.
        // The columns are appended after it, and the original column text and everything after it
        // are not copied.
        sb.append(oriCreateSql, usingPos, openParenPos + 1);
        List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
        int i = 0;
        for (IndexColumnString columnString : columnStringList) {
            sb.append(columnString.getColumn());
            if (!columnString.isAsc()) {
                sb.append(" DESC");
            }
            // Commas go only between columns; i counts positions because the loop is a for-each.
            // Example output: CREATE UNIQUE  INDEX alias ON t_b USING btree (fid,fname DESC).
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

    /**
     * Rewrites a pg_get_indexdef statement for table. It keeps the text before INDEX, swaps the
     * name for its alias and the ON target for table, and copies everything from USING to the end
     * unchanged, including the column list and any WHERE clause. Example: CREATE INDEX idx_a ON
     * public.t_a USING btree (fid) for t_b becomes CREATE  INDEX alias ON t_b USING btree (fid).
     */
    private String assembleCreateIndexSql(String returnCreateSql, String table) {
        table = table.toLowerCase(Locale.ENGLISH);
        StringBuilder sb = new StringBuilder(returnCreateSql.length());
        int indexKeywordPos = returnCreateSql.indexOf("INDEX");// CREATE INDEX / UNIQUE INDEX
        int onPos = returnCreateSql.indexOf("ON");
        int usingPos = returnCreateSql.indexOf("USING");
        // The name goes through SQLUtil.unWrapSQLTableName before the alias lookup.
        String oriIndexName = SQLUtil.unWrapSQLTableName(returnCreateSql.substring(indexKeywordPos + 6, onPos).trim());
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, oriIndexName);
        sb.append(returnCreateSql, 0, indexKeywordPos).append(" INDEX ").append(shardingIndexName);
        sb.append(" ON ").append(table).append(' ');
        sb.append(returnCreateSql.substring(usingPos));
        return sb.toString();
    }

    /**
     * 查询相同结构索引的模板表索引信息
     */
    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        // Returns one IndexInfo per index of likeTable, the primary key index included, each
        // holding its raw definition, a unique flag and the parsed columns.
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        List<String> indexNameList = queryIndexNameList(dbRoute, likeTable);
        String queryCreateIndexSql = "select pg_get_indexdef('#indexname#'::regclass)";
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            for (String indexName : indexNameList) {
                IndexInfo indexInfo = new IndexInfo();
                // Added before its query runs, so an index that returns no definition row still
                // appears, holding only its name.
                indexInfoList.add(indexInfo);
                indexInfo.setIndexName(indexName);
                String queryCreateSql = queryCreateIndexSql.replaceFirst("#indexname#", Matcher.quoteReplacement(indexName));
                queryCreateSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryCreateSql));
                xdbe.query(dbRoute, queryCreateSql, null, (rs) -> {
                    try {
                        while (rs.next()) {
                            String returnCreateSql = rs.getString(1);
                            indexInfo.setCreateIndexSql(returnCreateSql);
                            int indexKeywordPos = returnCreateSql.indexOf("INDEX");// CREATE INDEX / UNIQUE INDEX
                            // CREATE is 6 characters long, so the text between it and INDEX is
                            // UNIQUE for a unique index and empty otherwise. The flag stays false
                            // unless that text is exactly UNIQUE.
                            String uniqueStr = returnCreateSql.substring(6, indexKeywordPos).trim();// CREATE INDEX xxx的情况返回为空
                            if (uniqueStr.equals("UNIQUE")) {
                                indexInfo.setUnique(true);
                            }
                            int openParenPos = returnCreateSql.indexOf('(');
                            int closeParenPos = returnCreateSql.indexOf(')');
                            // Columns are taken between the first ( and the first ). For example,
                            // (fid, fname DESC) yields fid ascending and fname descending, because
                            // any extra word after a column name marks it descending.
                            String columnList = returnCreateSql.substring(openParenPos + 1, closeParenPos);
                            String[] columnArray = columnList.split(",");
                            for (String columnDesc : columnArray) {
                                String[] column = columnDesc.trim().split(" ");
                                IndexColumnString columnString = column.length > 1 ? new IndexColumnString(column[0], false) : new IndexColumnString(column[0], true);
                                indexInfo.addIndexColumn(columnString);
                            }
                        }
                    } catch (SQLException e) {
                        throw ExceptionUtil.wrap(e);
                    }
                });
            }
        }
        return indexInfoList;
    }

    private List<String> queryIndexNameList(String dbRoute, String likeTable) {
        likeTable = likeTable.toLowerCase(Locale.ENGLISH);
        // relkind 'i' selects indexes of the visible table of that name, so primary key and unique
        // indexes are both listed. Only relname is read from each row.
        String queryIndexNameSql = "select i.relname,ix.indisunique,ix.indisprimary,ix.indkey from pg_class i, pg_index ix,pg_class t where i.relkind = 'i' and i.oid = ix.indexrelid  and t.oid = ix.indrelid and t.relname = ? and pg_table_is_visible(t.oid) ";
        queryIndexNameSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexNameSql));
        List<String> indexNames = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexNameList")) {
            xdbe.query(dbRoute, queryIndexNameSql, new Object[]{likeTable}, (rs) -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        indexNames.add(indexName);
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return indexNames;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        table = table.toLowerCase(Locale.ENGLISH);
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {
            String sql = "drop index " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        table = table.toLowerCase(Locale.ENGLISH);
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {
            // A primary key is dropped as a constraint of its table, which in PostgreSQL also
            // removes its backing index.
            String sql = "alter table " + table + " drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        table = table.toLowerCase(Locale.ENGLISH);
        // The stored definition is rewritten through assembleCreateIndexSql, so the new index gets
        // this table's alias and targets this table, whatever table the definition came from.
        String createIndexSql = assembleCreateIndexSql(index.getCreateIndexSql(), table);
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renameTable(String dbRoute, String fromTable, String toTable) {
        fromTable = fromTable.toLowerCase(Locale.ENGLISH);
        toTable = toTable.toLowerCase(Locale.ENGLISH);
        try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
            StringBuilder renameSql = new StringBuilder();
            renameSql.append("alter table ").append(fromTable.toLowerCase()).append(" rename to ")
                    .append(toTable.toLowerCase());
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }

}

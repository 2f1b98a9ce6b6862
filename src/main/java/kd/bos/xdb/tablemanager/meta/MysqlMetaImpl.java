/*
 * Reads and changes MySQL table structure for the table manager. Column, primary-key and index
 * metadata are queried from information_schema for the current schema, and DDL text is built for
 * creating tables, primary keys and indexes, adding or modifying columns, dropping indexes and
 * renaming tables. Every statement run here is first passed through
 * NoShardingHint.genNoShardingSQL and then KSQL.dialect, and executed on the given dbRoute inside
 * its own XDBExternal, opened with requiresNew and closed by try-with-resources. Column objects
 * read by queryColumns are turned back into definitions by getColumnDesc, so the sizes and
 * defaults chosen on read decide what later DDL contains. The createTableSql, createPkIndexSql,
 * alterCommentSql and createIndexSql methods only return text; the other methods execute.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * Holds no state apart from the shared instance; every method works only on its arguments and
 * locals, so one object can serve all callers.
 */
public final class MysqlMetaImpl extends MetaAbs {

    public static final MysqlMetaImpl instance = new MysqlMetaImpl();

    @Override
    public List<Column> queryColumns(String dbRoute, String table) {

        // The condition table_schema = schema() limits the lookup to the connection's current
        // database, and ordering by ordinal_position keeps the list in the table's column order,
        // which createTableSql later follows when given this list.
        String sql = "select column_name,data_type,character_maximum_length,"
                + "numeric_precision,numeric_scale,is_nullable,column_default,"
                + "ordinal_position,column_comment "
                + "from information_schema.columns where table_schema = schema() and (table_name=?) order by ordinal_position";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
        List<Column> columnList = new ArrayList<Column>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {

            xdbe.query(dbRoute, sql, new Object[]{table}, rs -> {
                try {
                    while (rs.next()) {

                        Column column = new Column();

                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");
                        // Length, precision and scale are read as text and parsed. A zero in any
                        // of them is what getColumnDesc takes as absent, so these three values
                        // decide which size suffix, if any, is written back.
                        long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
                        int data_scale = parseIntNullAsZero(
                                rs.getString("numeric_scale"));
                        // Only the exact string YES counts as nullable; any other value, including
                        // null, later yields a NOT NULL column.
                        boolean nullable = "YES".equals(rs.getString("is_nullable"));
                        int column_id = rs.getInt("ordinal_position");
                        String column_comment = rs.getString("column_comment");

                        column.setColumnId(column_id);
                        column.setColumnName(column_name);

                        column.setDataType(data_type);
                        column.setDataLength(data_length);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        // todo 默认值都只设置了一部分常用类型的转换，另外，时间等类型还没有设置
                        if ("bigint".equals(data_type)
                                || "smallint".equals(data_type)
                                || "int".equals(data_type)
                                || "decimal".equals(data_type)) {
                            // Numeric types get the Integer 0 and varchar the Character space,
                            // whatever the real column_default is; getColumnDesc writes fixed
                            // DEFAULT clauses for these types anyway. Types outside the three
                            // branches get no setDataDefault call at all.
                            column.setDataDefault(0);
                        }
                        else if ("varchar".equals(data_type)) {
                            column.setDataDefault(' ');
                        }
                        else if ("char".equals(data_type)) {
                            // column_default is trimmed when present. The result then picks the
                            // stored default: an empty value gives the Character ' ', the exact
                            // text '0' with its quotes gives the Character '0', and anything else
                            // stays a String. For example, "'0' " trims to "'0'", becomes '0', and
                            // is later written as DEFAULT '0'.
                            String data_default = (rs.getString("column_default") == null ?
                                    rs.getString("column_default") :
                                    rs.getString("column_default").trim());
                            column.setDataDefault(StringUtils.isEmpty(data_default) ?
                                    ' ' :
                                    "'0'".equals(data_default) ? '0' : data_default);
                        }
                        column.setColumnComment(column_comment);

                        columnList.add(column);
                    }
                } catch (SQLException e) {
                    // SQLException cannot leave the lambda as a checked exception, so it is
                    // rethrown through ExceptionUtil.wrap.
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        // The list is empty when the table is not found in the current schema; no error is raised
        // for that case.
        return columnList;
    }

    @Override
    public void addColumn(String dbRoute, String table, Column column) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("addColumn")) {

            StringBuilder addColumnSql = new StringBuilder(1024);
            // The definition comes from getColumnDesc, so the new column follows the same type,
            // NOT NULL, DEFAULT and COMMENT rules as createTableSql.
            addColumnSql.append("alter table ").append(table).append(" add column ")
                    .append(getColumnDesc(column));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public String createTableSql(String table, List<Column> columnList) {
        // Columns appear in list order with commas between them. For example, two columns give
        // CREATE TABLE t(a ...,b ...), and an empty list gives CREATE TABLE t().
        StringBuilder createTableSQL = new StringBuilder(1024);
        // 各个字段通过","分隔
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            Column column = columnList.get(i);
            if (i > 0) {
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String tableName, Column column) {
        // The statement restates the whole column definition, so type, nullability and default are
        // modified along with the comment. A trailing space is left after it.
        StringBuilder sql = new StringBuilder();

        sql.append("ALTER TABLE ");
        sql.append(tableName).append(" MODIFY COLUMN ");
        sql.append(getColumnDesc(column)).append(" ");

        return sql.toString();
    }

    /**
     * Builds the MySQL column definition: name, type, nullability, default and comment.
     */
    private String getColumnDesc(Column column) {
        StringBuilder columnDesc = new StringBuilder(1024);
        // 字段
        columnDesc.append(column.getColumnName()).append(" ");
        // 字段类型与长度的匹配
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        // date and datetime are written bare, so no size suffix is ever added to them.
        switch (dataType) {
            case "date":
                columnDesc.append("date");
                break;
            case "datetime":
                columnDesc.append("datetime");
                break;
            // 默认按照 dataType+dataLength实现
            default:
                columnDesc.append(dataType);
                int dataScale = column.getDataScale();
                int dataPrecision = column.getDataPrecision();
                // Scale wins over precision, and precision wins over length. For example, decimal
                // with precision 23 and scale 10 gives decimal(23,10); varchar with precision 0,
                // scale 0 and length 50 gives varchar(50); a type with all three at zero gets no
                // parentheses.
                if (dataScale != 0) {
                    columnDesc.append("(").append(dataPrecision).append(",").append(dataScale).append(")");
                }
                else if (dataPrecision != 0) {
                    columnDesc.append("(").append(dataPrecision).append(")");
                }
                else if (dataLength != 0) {
                    // 字段长度
                    columnDesc.append("(").append(dataLength).append(")");
                }
                break;
        }

        // 是否为空
        if (!column.isNullable()) {
            columnDesc.append(" NOT NULL");
        }
        // 默认值
        if ("bigint".equals(dataType)
                || "smallint".equals(dataType)
                || "int".equals(dataType)
                || "decimal".equals(dataType)) {
            // Numeric types and varchar always get these fixed defaults, whatever
            // column.getDataDefault() holds.
            columnDesc.append(" DEFAULT 0");
        }
        else if ("varchar".equals(dataType)) {
            columnDesc.append(" DEFAULT ' '");
        }
        else if ("char".equals(dataType)) {
            // A char column only gets a DEFAULT when its length is exactly 1; longer char columns
            // get none.
            if (dataLength == 1) {
                // A default kept as a char (' ' or '0') is quoted; a string default is appended as is.
                Object dataDefault = column.getDataDefault();
                columnDesc.append(" DEFAULT ").append(dataDefault instanceof Character ? "'" + dataDefault + "'" : dataDefault);
            }
        }
        // COMMENT
        if (column.getColumnComment() != null) {
            // quotes inside the comment text are doubled for the SQL literal
            columnDesc.append(" COMMENT ").append("'").append(column.getColumnComment().replace("'", "''")).append("'");
        }
        // For example, a column fname of type varchar with length 50, not nullable, with comment
        // it's gives fname varchar(50) NOT NULL DEFAULT ' ' COMMENT 'it''s'. A null comment adds
        // no COMMENT clause.
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table) {
        // Rows come from key_column_usage for the constraint named PRIMARY, ordered by
        // ordinal_position so the key's column order is kept.
        String sql = "select column_name from information_schema.key_column_usage "
                + "where table_schema = schema() and constraint_name='PRIMARY' and table_name=? order by ordinal_position";
        sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));

        PkInfo pkInfo = new PkInfo();

        try (XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo")) {
            xdbe.query(dbRoute, sql, new Object[]{table}, rs -> {
                try {
                    // One row per key column, in key order. When the table has no primary key,
                    // the PkInfo stays empty and its index name is never set.
                    while (rs.next()) {
                        // This is set on every row with the same value, so it ends as PRIMARY once
                        // any key column is found.
                        pkInfo.setIndexName("PRIMARY");

                        String column_name = rs.getString("column_name");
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
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        // Columns follow pkInfo's list order. For example, fid and fentryid on table t give ALTER
        // TABLE t ADD   PRIMARY KEY(fid,fentryid), and an empty list gives PRIMARY KEY().
        StringBuilder createTablePK = new StringBuilder(256);
        // 各个字段通过","分隔
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD  ");
        createTablePK.append(" PRIMARY KEY(");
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
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable,
            PkInfo pkInfo) {
        // Indexes are read from likeTable and re-rendered against table, each keeping its name;
        // nothing is executed here.
        List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);

        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<CreateIndexSqlInfo>(indexInfoList.size());
        for (IndexInfo indexInfo : indexInfoList) {

            String indexName = indexInfo.getIndexName();
            // 跳过主键索引
            if ("PRIMARY".equalsIgnoreCase(indexName)) {
                continue;
            }

            CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo, table);

            createIndexSqlInfos.add(createIndex);
        }

        return createIndexSqlInfos;
    }

    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        // Uses the same rendering as the list form, but for a single index and with no PRIMARY
        // check.
        return assembleCreateIndexSql(indexInfo, table);
    }

    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table) {
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();

        createIndexSql.append("CREATE  ");
        // FULLTEXT takes precedence over uniqueness, so a unique FULLTEXT index is rendered with
        // FULLTEXT only. For example, a unique BTREE index idx_u on a and b for table t2 gives
        // CREATE  UNIQUE INDEX idx_u ON t2 (a,b).
        if ("FULLTEXT".equalsIgnoreCase(indexInfo.getIndexType())) {
            createIndexSql.append("FULLTEXT ");
        }
        else if (indexInfo.isUnique()) {
            createIndexSql.append("UNIQUE ");
        }
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
        // 各个字段通过","分隔
        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; i++) {
            String column = indexInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }
        createIndexSql.append(")");

        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        // The statistics view has one row per index column. Ordering by index_name and then
        // seq_in_index puts each index's rows together and in key order.
        String queryIndexSql = "select index_name,column_name,non_unique,index_type "
                + " from information_schema.statistics where table_schema = schema() "
                + "and table_name = ? order by index_name,seq_in_index";
        queryIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql));
        log.info(MessageFormat
                .format(
                        "AbstractTableManager MysqlMetaImpl queryIndexInfos queryIndexSql:{0},likeTable{1}",
                        queryIndexSql, likeTable));

        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        // temp maps an index name to its IndexInfo, so later rows of the same index append to it,
        // while indexInfoList keeps indexes in first-seen order, which is index_name order.
        Map<String, IndexInfo> temp = new HashMap<>();
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(dbRoute, queryIndexSql,
                    new Object[]{likeTable}, rs -> {
                        try {
                            while (rs.next()) {
                                String indexName = rs.getString(1);
                                String columnName = rs.getString(2);
                                // Type and uniqueness are taken from the first row of each index
                                // only. For example, rows (idx_a,c1,1,BTREE) and
                                // (idx_a,c2,1,BTREE) give one non-unique BTREE index idx_a with
                                // columns c1 and c2.
                                if (temp.get(indexName) == null) {
                                    IndexInfo indexInfo = new IndexInfo();
                                    indexInfoList.add(indexInfo);
                                    indexInfo.setIndexName(indexName);
                                    int nonUnique = rs.getInt(3);
                                    String indexType = rs.getString(4);
                                    indexInfo.setIndexType(indexType);
                                    // non_unique 0 means the index enforces uniqueness.
                                    if (0 == nonUnique) {
                                        indexInfo.setUnique(true);
                                    }
                                    else {
                                        indexInfo.setUnique(false);
                                    }
                                    temp.put(indexName, indexInfo);
                                }
                                temp.get(indexName).addColumn(columnName, true);
                            }
                        } catch (SQLException e) {
                            throw ExceptionUtil.wrap(e);
                        }
                    });
        }

        return indexInfoList;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")) {

            // mysql dialect，这里直接做处理
            String sql = "drop index " + index + " on  " + table;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }

    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")) {

            // mysql-dialect，直接在这里做处理吧
            String sql = "alter table " + table + " drop primary key ";
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute, sql);
        }

    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        // The statement is the same text that createIndexSql returns for this index and table, but
        // here it runs immediately on dbRoute.
        CreateIndexSqlInfo createIndex = assembleCreateIndexSql(index, table);
        try (XDBExternal xdbe = XDBExternal.requiresNew("addIndex")) {

            // mysql dialect，直接在这里做处理
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndex.getCreateIndexSql()));
            xdbe.execute(dbRoute, sql);
        }
    }

    @Override
    public void renameTable(String dbRoute, String fromTable, String toTable) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("renameTable")) {
            StringBuilder renameSql = new StringBuilder();

            // Runs a single RENAME TABLE statement, with fromTable and toTable used exactly as
            // given.
            renameSql.append("rename table ").append(fromTable).append(" to ").append(toTable);
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }
}

/*
 * Reads a table's column and index metadata from the database's data dictionary views. It also
 * rebuilds one table's secondary indexes as CREATE INDEX statements for another table.
 * queryColumns first looks up the connected user name and then uses it to filter column comments.
 * createIndexSql calls queryIndexInfos on the source table and passes each index other than the
 * primary key to assembleCreateIndexSql. Each query runs in its own XDBExternal opened with
 * requiresNew, and its SQL is wrapped by NoShardingHint and then KSQL.dialect before it runs.
 */
package kd.bos.xdb.tablemanager.meta;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AliasManager;

/**
 * @Description: YASDB 数据库元数据查询实现
 */
public class YasdbMetaImpl extends OracleMetaImpl {

    /**
     * Shared instance; the class declares no instance fields of its own, so one object serves
     * every caller.
     */
    public final static YasdbMetaImpl instance = new YasdbMetaImpl();

    /**
     * Returns one Column per dictionary row, ordered by column_id; a table with no rows in
     * user_tab_columns yields an empty list. The table name is upper-cased because the WHERE
     * clause compares it for exact equality.
     */
    @Override
    public List<Column> queryColumns(String dbRoute, String table) {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder sql = new StringBuilder();
        // The owner is held in an AtomicReference because the result-set lambda can only capture
        // effectively final locals; it stays empty when user_users returns no row.
        AtomicReference<String> owner = new AtomicReference<>("");
        sql.append("select username from user_users ");
        // Only the first row of user_users is read.
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryUsername")) {
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), null, rs -> {
                try {
                    if (rs.next()){
                        owner.set(rs.getString("username"));
                    }
                } catch (SQLException sqlException) {
                    throw ExceptionUtil.wrap(sqlException);
                }
            });
        }
        // The same builder is reused for the column query, so it must be cleared first.
        sql.setLength(0);
        sql.append(" select c.column_name,c.data_type,c.data_length,c.data_precision,c.data_scale,c.nullable,c.data_default,c.column_id,co.comments ");
        sql.append(" from user_tab_columns  c left join all_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name ");
        sql.append(" where c.table_name= ? ");
        List<String> params = new ArrayList<>(2);
        params.add(table);
        // The owner condition is added only when a user name was found, so the statement carries
        // one or two parameters, and the params list grows to match.
        if (StringUtils.isNotEmpty(owner.get())){
            sql.append(" and co.owner = ? ");
            params.add(owner.get());
        }
        sql.append(" order by c.column_id ");
        List<Column> columnList = new ArrayList<>(50);
        try (XDBExternal xdbe = XDBExternal.requiresNew("queryColumns")) {
            // The parameter array length always equals the number of placeholders appended above:
            // 1 without an owner, 2 with one.
            xdbe.query(dbRoute, KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString())), params.toArray(new String[params.size()]), rs -> {
                try {
                    while (rs.next()) {
                        Column column = new Column();

                        String column_name = rs.getString("column_name");
                        String data_type = rs.getString("data_type");

                        String data_default = rs.getString("data_default");
                        // Default expressions are trimmed of surrounding whitespace; a null
                        // default stays null.
                        data_default = (data_default != null) ? data_default.trim() : data_default;

                        // Numeric columns are read as strings and handed to the inherited parse
                        // helpers rather than read with getLong or getInt, which would return 0
                        // for SQL NULL with no way to tell.
                        long data_length = parseLongNullAsZero(rs.getString("data_length"));
                        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));

                        // Only the exact value "Y" marks a column nullable; any other value,
                        // including null, is treated as NOT NULL.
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

                } catch (SQLException sqlException) {
                    throw ExceptionUtil.wrap(sqlException);
                }
            });
        }
        return columnList;
    }

    /**
     * Copies likeTable's index layout onto table: indexes are read from likeTable, and every
     * generated statement targets table. Both names are upper-cased so the dictionary lookup
     * matches.
     */
    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable, PkInfo pkInfo) {
        table = table.toUpperCase(Locale.ENGLISH);
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);
        // The resulting list keeps the order from queryIndexInfos, which is sorted by index name.
        List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute, likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());

        for (IndexInfo indexInfo : indexInfoList) {
            String indexName = indexInfo.getIndexName();
            // The index behind the primary key is skipped. A null primary key name skips nothing.
            if(indexName.equalsIgnoreCase(pkInfo.getIndexName())){
                continue;
            }
            CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo, table);
            createIndexSqlInfos.add(createIndex);
        }
        return createIndexSqlInfos;
    }

    /**
     * Groups index-column rows into one IndexInfo per index name, with columns in COLUMN_POSITION
     * order. Only rows where GENERATED is 'N' are read, so indexes the dictionary marks as
     * generated are left out.
     */
    @Override
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable) {
        likeTable = likeTable.toUpperCase(Locale.ENGLISH);
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT U.INDEX_NAME, C.COLUMN_NAME,U.UNIQUENESS,U.INDEX_TYPE FROM USER_INDEXES U ");
        // The join matches TABLE_OWNER as well as the index name, so columns of a same-named index
        // under another owner are not mixed in.
        queryIndexSql.append("INNER JOIN ALL_IND_COLUMNS C ON U.INDEX_NAME = C.INDEX_NAME AND U.TABLE_OWNER = C.TABLE_OWNER ");
        queryIndexSql.append("WHERE U.TABLE_NAME = ? AND U.GENERATED ='N' ");
        queryIndexSql.append("ORDER BY U.INDEX_NAME, C.COLUMN_POSITION ");

        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        log.info(MessageFormat.format("AbstractTableManager YasdbMetaImpl queryIndexInfos queryIndexSql:{0},likeTable{1}", querySql, likeTable));

        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        // Maps each index name to the IndexInfo already in the list, so later rows of that index
        // only add a column. Example: rows (IX_A,C1), (IX_A,C2), (IX_B,C3) produce IX_A with C1,C2
        // and IX_B with C3.
        Map<String, IndexInfo> temp = new HashMap<>();

        try (XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos")) {
            xdbe.query(dbRoute, querySql, new Object[]{likeTable}, rs -> {
                try {
                    while (rs.next()) {
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        if (temp.get(indexName) == null) {
                            IndexInfo indexInfo = new IndexInfo();
                            indexInfoList.add(indexInfo);
                            indexInfo.setIndexName(indexName);

                            String uniqueness = rs.getString(3);
                            String indexType = rs.getString(4);
                            indexInfo.setIndexType(indexType);

                            // UNIQUENESS holds UNIQUE or NONUNIQUE.
                            if ("UNIQUE".equalsIgnoreCase(uniqueness)) {
                                indexInfo.setUnique(true);
                            } else {
                                indexInfo.setUnique(false);
                            }

                            temp.put(indexName, indexInfo);
                        }
                        temp.get(indexName).addColumn(columnName, true);
                    }
                } catch (SQLException sqlException) {
                    throw ExceptionUtil.wrap(sqlException);
                }
            });
        }
        return indexInfoList;
    }

    /**
     * FULLTEXT is checked before uniqueness, so an index of type FULLTEXT is never also marked
     * UNIQUE. Example: a unique index IX_A on C1,C2, copied to T_B, becomes CREATE UNIQUE INDEX,
     * then the alias, then ON T_B (C1,C2).
     */
    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo, String table) {
        table = table.toUpperCase(Locale.ENGLISH);
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();
        createIndexSql.append("CREATE  ");
        if ("FULLTEXT".equalsIgnoreCase(indexInfo.getIndexType())) {
            createIndexSql.append("FULLTEXT ");
        } else if (indexInfo.isUnique()) {
            createIndexSql.append("UNIQUE ");
        }
        // The statement uses a name from AliasManager for the target table and the source index
        // name, not likeTable's index name as it stands.
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        createIndexSql.append("INDEX ").append(shardingIndexName).append(" ON ").append(table).append(" (");
        int n = indexInfo.getColumnNameList().size();
        for (int i = 0; i < n; ++i) {
            String column = indexInfo.getColumnNameList().get(i).getColumn();
            if (i > 0) {
                createIndexSql.append(",");
            }
            createIndexSql.append(column);
        }

        createIndexSql.append(")");

        CreateIndexSqlInfo createIndex = new CreateIndexSqlInfo();
        // The returned info keeps the source index name, while the SQL text carries the alias.
        createIndex.setIndexName(indexName);
        createIndex.setCreateIndexSql(createIndexSql.toString());
        return createIndex;
    }

}

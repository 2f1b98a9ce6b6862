/*
 * Reads and changes SQL Server table structure for a given database route. Catalog queries on
 * sys.columns, sys.indexes and related views load a table's columns, primary key and indexes into
 * Column, PkInfo and IndexInfo objects. Builder methods turn those objects back into CREATE TABLE,
 * ALTER TABLE, CREATE INDEX and extended-property statements. The methods ending in Sql only
 * return text, while the others run their statement or query themselves. Each statement this class
 * runs passes through NoShardingHint.genNoShardingSQL and then KSQL.dialect, and executes inside
 * its own XDBExternal opened with try-with-resources. queryIndexInfos on a template table feeds
 * createIndexSql, which copies its non-primary indexes onto another table.
 */
package kd.bos.xdb.tablemanager.meta;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.AliasManager;

public final class MsSqlMetaImpl extends MetaAbs
{
    /**
     * Shared singleton; the class declares no instance fields, so calls through it carry no state
     * from one call to the next.
     */
    public static final MsSqlMetaImpl instance = new MsSqlMetaImpl();
    @Override
    public List<Column> queryColumns(String dbRoute,String table){
        StringBuilder sql = new StringBuilder();
        // Builds one row per column of the user table (D.TYPE = 'U') named by the single bind
        // parameter, in column_id order; ISNULL turns a missing scale into 0 and a missing default
        // or comment into ''.
        sql.append(" SELECT A.NAME column_name,B.NAME data_type,A.MAX_LENGTH data_length, COLUMNPROPERTY(A.object_id,A.NAME,'PRECISION') data_precision, ");
        sql.append(" ISNULL(COLUMNPROPERTY(A.object_id,A.NAME,'SCALE'),0) data_scale, A.is_nullable nullable,ISNULL(E.TEXT,'') data_default, ");
        sql.append(" ISNULL(G.[VALUE],'') column_comment,A.column_id column_id ");
        sql.append(" FROM sys.columns A LEFT JOIN sys.types B ON A.user_type_id = B.user_type_id ");
        sql.append(" INNER JOIN sys.objects D ON A.object_id = D.object_id AND D.TYPE = 'U' "); // 获取表对象;
        sql.append(" LEFT JOIN syscomments E ON A.default_object_id =E.id ");// 字段默认值;
        sql.append(" LEFT JOIN sys.extended_properties G ON A.object_id = G.major_id AND A.column_id = G.minor_id ");// 字段注解;
        sql.append(" WHERE D.NAME = ? "); // 表名
        sql.append(" ORDER BY A.object_id ,A.column_id "); // 按表对象、字段序号排序
        String querySql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
        List<Column> columnList = new ArrayList<>(50);

        try(XDBExternal xdbe = XDBExternal.requiresNew("queryColumns"))
        {
            // The callback fills columnList, captured from the enclosing method, so the list is
            // complete only once query returns.
            xdbe.query(dbRoute,querySql,new Object[]{table},rs->{
                try{
                    while (rs.next())
                    {
                        Column column = new Column();
                        String column_name = rs.getString("column_name");
                        String dataType = rs.getString("data_type");
                        int data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                        int data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                        // Only the string "1" counts as nullable; any other value, including null,
                        // gives a NOT NULL column.
                        boolean nullable = "1".equals(rs.getString("nullable"));
                        int column_id = rs.getInt("column_id");
                        String column_comment = rs.getString("column_comment");
                        String column_default = rs.getString("data_default");
                        // Catalog defaults come back wrapped in parentheses, and this strips them
                        // so the value can later be written after DEFAULT.
                        column_default = decorateDataDefault(column_default);
                        column.setColumnId(column_id);
                        column.setColumnName(column_name);
                        column.setDataType(dataType);
                        column.setDataDefault(column_default);
                        // Both length and precision take the PRECISION property value, which
                        // getColumnDesc later writes as the size of character and binary types.
                        column.setDataLength(data_precision);
                        column.setDataPrecision(data_precision);
                        column.setDataScale(data_scale);
                        column.setNullable(nullable);
                        column.setColumnComment(column_comment);
                        columnList.add(column);
                    }
                }catch (java.sql.SQLException e){
                    // SQLException is checked and cannot leave the lambda, so it is rewrapped by
                    // ExceptionUtil and rethrown.
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return columnList;
    }

    // 去掉 SQL Server 默认值定义外层的括号,如 ((0)) 或 ('')
    private String decorateDataDefault(Object dataDefaultStr)
    {
        // Null or empty input gives null, meaning no default; the ISNULL(...,'') empty string from
        // queryColumns lands here.
        if (dataDefaultStr != null)
        {
            String dataDefault = String.valueOf(dataDefaultStr);
            if (dataDefault.length() > 0)
            {
                int end = dataDefault.indexOf("))");
                if (end < 0)
                {
                    end = dataDefault.indexOf("')");
                }
                // Keeps the text between the two leading characters and the first closing pair:
                // "((0))" has "))" at index 3, giving "0"; "('abc')" has "')" at index 5, giving
                // "abc"; "('')" has "')" at index 2, not above 2, so it returns null.
                if (end > 2)
                {
                    return dataDefault.substring(2, end);
                }
            }
        }
        return null;
    }

    @Override
    public void addColumn(String dbRoute,String table,Column column) {
        try(XDBExternal xdbe = XDBExternal.requiresNew("addColumn")){
            StringBuilder addColumnSql = new StringBuilder(1024);
            // Appends a single column clause, e.g. "alter table t add fname nvarchar(50) NOT
            // NULL".
            addColumnSql.append("alter table ").append(table).append(" add ").append(getColumnDesc(column, true));
            String sql = addColumnSql.toString();
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute,sql);
        }
    }

    @Override
    public String createTableSql(String table,List<Column> columnList) {
        StringBuilder createTableSQL = new StringBuilder(1024);
        // Column clauses are comma-joined in list order with no trailing comma; an empty list
        // yields "CREATE TABLE t()".
        createTableSQL.append("CREATE TABLE ").append(table).append("(");
        int n = columnList.size();
        for(int i=0;i<n;i++)
        {
            Column column = columnList.get(i);
            if(i>0){
                createTableSQL.append(",");
            }
            createTableSQL.append(getColumnDesc(column, false));
        }
        createTableSQL.append(")");
        return createTableSQL.toString();
    }

    @Override
    public String alterCommentSql(String table,Column column) {
        StringBuilder sql = new StringBuilder();
        sql.append("EXEC sys.sp_addextendedproperty ");
        sql.append("@name = 'MS_Description', ");
        // The comment becomes an N'' Unicode literal with each single quote doubled, so "it's" is
        // written as N'it''s'.
        sql.append("@value = N'").append(String.valueOf(column.getColumnComment()).replace("'", "''")).append("', ");
        sql.append("@level0type = N'schema', ");
        // The property is always attached under the dbo schema, whatever schema the table is in.
        sql.append("@level0name = N'dbo', ");
        sql.append("@level1type = N'table', ");
        sql.append("@level1name = N'").append(table ).append("', ");
        sql.append("@level2type = N'column', ");
        sql.append("@level2name = N'").append(column.getColumnName() ).append("'; ");
        return sql.toString();
    }

    /**
     * Produces "name type[(size)] NULL|NOT NULL [DEFAULT value]"; the data type must be non-null
     * because a Java switch on a null String throws NullPointerException.
     */
    private String getColumnDesc(Column column,boolean isAddColumn)
    {
        StringBuilder columnDesc= new StringBuilder(1024);
        columnDesc.append(column.getColumnName()).append(" ");
        String dataType = column.getDataType();
        long dataLength = column.getDataLength();
        int dataScale = column.getDataScale();
        int dataPrecision = column.getDataPrecision();
        columnDesc.append(dataType);
        switch (dataType) {
            case "varbinary":
            case "varchar":
            case "nvarchar":
            case "nchar":
            case "char":
            case "binary":
                // Character and binary types get a size only when the length is non-zero, e.g.
                // nvarchar with length 50 gives "nvarchar(50)" and length 0 gives bare "nvarchar".
                if(dataLength!=0){
                    columnDesc.append('(').append(dataLength).append(')');
                }
                break;
            case "numeric":
            case "decimal":
                // A non-zero scale writes both parts, e.g. decimal(19,6); scale 0 with precision
                // 10 writes decimal(10); both zero leave the type bare.
                if (dataScale != 0) {
                    columnDesc.append('(').append(dataPrecision).append(',').append(dataScale).append(')');
                } else if (dataPrecision != 0) {
                    columnDesc.append('(').append(dataPrecision).append(")");
                }
                break;
            default:
                break;
        }
        columnDesc.append(column.isNullable()? " NULL":" NOT NULL");
        // The default is appended verbatim, so the caller supplies it in SQL form; a value of only
        // spaces is replaced by the literal ' '.
        if (column.getDataDefault() != null && column.getDataDefault().toString().length() > 0)
        {
            columnDesc.append(" DEFAULT ");
            String dataDefault = String.valueOf(column.getDataDefault());
            columnDesc.append(dataDefault.trim().length() == 0 ? "' '" : dataDefault);
        }
        return columnDesc.toString();
    }

    @Override
    public PkInfo queryPkInfo(String dbRoute, String table){
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        // Unlike queryIndexInfos, only primary-key rows are kept, ordered by key position.
        queryIndexSql.append("WHERE t.name = ? AND i.is_primary_key = 1 order by i.index_id, ic.index_column_id ");
        String queryIndexStr=KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        PkInfo pkInfo = new PkInfo();
        try(XDBExternal xdbe = XDBExternal.requiresNew("queryPkInfo");){
            xdbe.query(dbRoute,queryIndexStr,new Object[]{table},rs->{
                try{
                    // One row per key column, in key order.
                    while(rs.next()){
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        pkInfo.setIndexName(indexName);
                        pkInfo.addColumn(columnName,true);
                    }
                }catch (java.sql.SQLException e){
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return pkInfo;
    }

    @Override
    public String createPkIndexSql(String table, PkInfo pkInfo) {
        StringBuilder createTablePK = new StringBuilder(256);
        createTablePK.append("ALTER TABLE ").append(table).append(" ADD CONSTRAINT ");
        String indexName = pkInfo.getIndexName();
        // The constraint is named with the name AliasManager returns for this table and source
        // index name, not the source name itself.
        String shardingIndexName=AliasManager.get().getIndexAliasName(table,indexName);
        createTablePK.append(shardingIndexName).append(" PRIMARY KEY(");
        int n = pkInfo.getColumnNameList().size();
        for(int i=0;i<n;i++)
        {
            String column = pkInfo.getColumnNameList().get(i).getColumn();
            if(i>0){
                createTablePK.append(",");
            }
            createTablePK.append(column);
        }
        createTablePK.append(")");
        return createTablePK.toString();
    }

    @Override
    public List<CreateIndexSqlInfo> createIndexSql(String dbRoute, String table, String likeTable, PkInfo pkInfo) {
        // Indexes are read from likeTable but the statements target table, keeping the source
        // index names.
        List<IndexInfo> indexInfoList = queryIndexInfos(dbRoute,likeTable);
        List<CreateIndexSqlInfo> createIndexSqlInfos = new ArrayList<>(indexInfoList.size());
        for(IndexInfo indexInfo:indexInfoList){
            // The primary key is skipped here; it is rebuilt through createPkIndexSql as a
            // constraint.
            if (indexInfo.isPrimary())
            {
                continue;
            }
            CreateIndexSqlInfo createIndex = assembleCreateIndexSql(indexInfo,table);
            createIndexSqlInfos.add(createIndex);
        }
        return createIndexSqlInfos;
    }
    @Override
    public CreateIndexSqlInfo createIndexSql(String table, IndexInfo indexInfo) {
        return assembleCreateIndexSql(indexInfo,table);
    }

    private CreateIndexSqlInfo assembleCreateIndexSql(IndexInfo indexInfo,String table){
        StringBuilder createIndexSql = new StringBuilder(256);
        String indexName = indexInfo.getIndexName();
        // Yields e.g. "CREATE  UNIQUE INDEX idx_a ON t (a,b)", with column order taken from the
        // IndexInfo list.
        createIndexSql.append("CREATE  ");
        if(indexInfo.isUnique()){
            createIndexSql.append("UNIQUE ");
        }
        createIndexSql.append("INDEX ").append(indexName).append(" ON ").append(table).append(" (");
        int n = indexInfo.getColumnNameList().size();
        for(int i=0;i<n;i++)
        {
            String column = indexInfo.getColumnNameList().get(i).getColumn();
            if(i>0){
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
    public List<IndexInfo> queryIndexInfos(String dbRoute, String likeTable){
        StringBuilder queryIndexSql = new StringBuilder();
        queryIndexSql.append("SELECT i.name AS index_name, c.name AS column_name,i.is_unique,i.is_primary_key ");
        queryIndexSql.append("FROM sys.indexes i ");
        queryIndexSql.append("INNER JOIN sys.index_columns ic ON i.object_id = ic.object_id AND i.index_id = ic.index_id ");
        queryIndexSql.append("INNER JOIN sys.columns c ON ic.object_id = c.object_id AND ic.column_id = c.column_id ");
        queryIndexSql.append("INNER JOIN sys.tables t ON i.object_id = t.object_id ");
        // Rows come one per index column, ordered by index and then by the column's position
        // within the index.
        queryIndexSql.append("WHERE t.name = ? order by i.index_id, ic.index_column_id ");
        String queryIndexStr=KSQL.dialect(NoShardingHint.genNoShardingSQL(queryIndexSql.toString()));
        log.info(MessageFormat.format( "AbstractTableManager MysqlMetaImpl queryIndexInfos queryIndexSql:{0},likeTable{1}",queryIndexStr,likeTable));
        List<IndexInfo> indexInfoList = new ArrayList<>(50);
        // Groups rows by index name: the first row of an index creates its IndexInfo, adds it to
        // the result and reads the unique and primary flags; later rows only add columns. Rows
        // (pk,id), (idx_a,a), (idx_a,b) give two entries, with idx_a holding [a,b].
        Map<String,IndexInfo> temp = new HashMap<>();
        try(XDBExternal xdbe = XDBExternal.requiresNew("queryIndexInfos");){
            xdbe.query(dbRoute,queryIndexStr,new Object[]{likeTable},rs->{
                try{
                    while (rs.next()){
                        String indexName = rs.getString(1);
                        String columnName = rs.getString(2);
                        if(temp.get(indexName)==null){
                            IndexInfo indexInfo = new IndexInfo();
                            // The list, not the map, fixes the result order, so indexes come back
                            // in index_id order.
                            indexInfoList.add(indexInfo);
                            indexInfo.setIndexName(indexName);
                            int is_unique = rs.getInt(3);
                            int is_primary_key = rs.getInt(4);
                            if (1 == is_unique)
                            {
                                indexInfo.setUnique(true);
                            } else {
                                indexInfo.setUnique(false);
                            }
                            if (1 == is_primary_key)
                            {
                                indexInfo.setPrimary(true);
                            } else {
                                indexInfo.setPrimary(false);
                            }
                            temp.put(indexName,indexInfo);
                        }
                        temp.get(indexName).addColumn(columnName,true);
                    }
                }catch (java.sql.SQLException e){
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return indexInfoList;
    }

    @Override
    public void dropIndex(String dbRoute, String table, String index) {
        try(XDBExternal xdbe = XDBExternal.requiresNew("dropIndex")){
            // SQL Server drops a plain index with DROP INDEX ... ON table; a primary key must go
            // through dropPkIndex instead.
            String sql = "drop index "+index+" on  " + table;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute,sql);
        }
    }

    @Override
    public void dropPkIndex(String dbRoute, String table, String index) {
        try(XDBExternal xdbe = XDBExternal.requiresNew("dropPkIndex")){
            // A primary-key index belongs to a constraint, so it is dropped with ALTER TABLE ...
            // DROP CONSTRAINT rather than DROP INDEX.
            String sql = "alter table "+table+" drop constraint " + index;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(dbRoute,sql);
        }
    }

    @Override
    public void addIndex(String dbRoute, String table, IndexInfo index) {
        // The statement is built before the XDBExternal is opened, from the same builder
        // createIndexSql uses.
        String createIndexSql = assembleCreateIndexSql(index,table).getCreateIndexSql();
        try(XDBExternal xdbe = XDBExternal.requiresNew("addIndex")){
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
            xdbe.execute(dbRoute,sql);
        }
    }

    @Override
    public void renameTable(String dbRoute,String fromTable,String toTable){
        try(XDBExternal xdbe = XDBExternal.requiresNew("renameTable")){
            StringBuilder renameSql = new StringBuilder();
            // Names are placed inside single-quoted sp_rename arguments as given, so they are
            // plain table names without quoting of their own.
            renameSql.append("EXEC sp_rename '").append(fromTable).append("' , '").append(toTable).append("';");
            String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(renameSql.toString()));
            xdbe.execute(dbRoute, sql);
        }
    }
}

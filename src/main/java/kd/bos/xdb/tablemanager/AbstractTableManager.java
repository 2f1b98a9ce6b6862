/*
 * Creates physical tables by copying the structure of another table: sharding tables from the
 * prototype, the prototype and original-snapshot tables from the original, the original from the
 * snapshot or prototype, and copies across routes. The name for each role comes from TableName,
 * and each copy goes through createTableLike. That method picks a dialect path from the current
 * connection's database type and, outside the MySQL case, serializes creators through
 * LockCreateTableCall plus an existence check against KSQL_USERTABLES. Derby and the MySQL-like
 * types copy with "create table ... like", while the other supported types assemble DDL from
 * column, primary-key, index and comment metadata. When the copy runs on the context's own route,
 * composite indexes over sharding fields are added to a prototype built from an original, and the
 * XDB_IDX_ ones are dropped from an original rebuilt from a prototype.
 */
package kd.bos.xdb.tablemanager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.Imeta;
import kd.bos.xdb.tablemanager.meta.IndexColumnString;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;
import kd.bos.xdb.xpm.metrics.action.sharding.table.CreateTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public abstract class AbstractTableManager implements TableManager, XDBLogable {
    /**
     * Stays null until setChangeTableCacheNotifier is called; while it is null, fireTableCreated
     * has no effect.
     */
    private ChangeTableCacheNotifier changeTableCacheNotifier;
    /**
     * Initialized eagerly, so the getter works before any setter call; the setter replaces the
     * instance outright.
     */
    protected TableVersionUpdator tableVersionUpdator = new TableVersionUpdator();

    /**
     * Lets subclasses report a newly created table and its version to the registered notifier;
     * with no notifier the call does nothing.
     */
    protected void fireTableCreated(String tableName, long currentVersion) {
        if (changeTableCacheNotifier != null) {
            changeTableCacheNotifier.notifyCreated(tableName, currentVersion);
        }
    }

    public ChangeTableCacheNotifier getChangeTableCacheNotifier() {
        return changeTableCacheNotifier;
    }

    @Override
    public void setChangeTableCacheNotifier(ChangeTableCacheNotifier changeTableCacheNotifier) {
        this.changeTableCacheNotifier = changeTableCacheNotifier;
    }

    @Override
    public void setTableVersionUpdator(TableVersionUpdator tableVersionUpdator) {
        this.tableVersionUpdator = tableVersionUpdator;
    }

    @Override
    public TableVersionUpdator getTableVersionUpdator() {
        return this.tableVersionUpdator;
    }

    /**
     * This class keeps no table cache, so this hook and the two below do nothing; a subclass that
     * caches table names has to override them.
     */
    @Override
    public void clearCahce(String tableName) {
    }

    @Override
    public void add2Cahce(String specificTableName) {
    }

    @Override
    public void removeCahce(String specificTableName) {
    }

    /**
     * Derives the prototype name and the numbered sharding name from the logical name, then copies
     * the prototype on the current route, recording a CreateTableSpan when metrics are on. Returns
     * the sharding name whether the table was created now or already existed.
     */
    @Override
    public String createShardingTable(String tableName, long shardingIndex) throws SQLException {
        TableName tn = TableName.of(tableName);
        String prototypeTable = tn.getPrototypeTable();
        String shardingTable = tn.getShardingTable(shardingIndex);
        createTableLike(shardingTable, prototypeTable);
        return shardingTable;
    }

    /**
     * Same as the two-argument form but on the given route and without the metrics span; the
     * dialect is still chosen from the current connection, not from dbRoute.
     */
    @Override
    public String createShardingTable(String dbRoute, String tableName, long shardingIndex) throws SQLException {
        TableName tn = TableName.of(tableName);
        String prototypeTable = tn.getPrototypeTable();
        String shardingTable = tn.getShardingTable(shardingIndex);
        createTableLike(dbRoute, shardingTable, prototypeTable);
        return shardingTable;
    }

    /**
     * Builds the snapshot copy before the prototype, both from the original. For a main table on
     * the current route, copying into the prototype also adds the sharding-field combination
     * indexes, because the new table is a prototype and its source is an original.
     */
    @Override
    public String createPrototypeTable(String tableName) throws SQLException {
        TableName tn = TableName.of(tableName);
        createTableLike(tn.getOriginalsnapTable(), tn.getOriginalName());
        createTableLike(tn.getPrototypeTable(), tn.getOriginalName());
        return tn.getPrototypeTable();
    }

    /**
     * With isOriSnap the original is rebuilt from the snapshot; otherwise it is rebuilt from the
     * prototype, which for a main table on the current route also drops the XDB_IDX_ combination
     * indexes the prototype carried. Returns the original name even if that table already existed.
     */
    @Override
    public String createOriginalTable(String tableName, boolean isOriSnap) throws SQLException {
        TableName tn = TableName.of(tableName);
        if (isOriSnap) {
            createTableLike(tn.getOriginalName(), tn.getOriginalsnapTable());
        } else {
            createTableLike(tn.getOriginalName(), tn.getPrototypeTable());
        }
        return tn.getOriginalName();
    }

    /**
     * The dialect work is wrapped in a Callable so the same body can run either directly or inside
     * the per-table lock below.
     */
    private void createTableLike(String dbRoute, String table, String likeTable) throws SQLException {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        Callable<?> call = () -> {
            switch (dbType) {
                case dm:
                case oracle:
                case yasdb:
                case oceanbase_oracle:
                case hana:
                    __doCreateTableLike_oracle(dbRoute, table, likeTable);
                    break;
                case derby:
                case mysql:
                case tdsql:
                case tidb:
                    __doCreateTableLike(dbRoute, table, likeTable);
                    break;
                case postgresql:
                case gs:
                case gs100:
                case gaussdb:
                case gauss200:
                case gbase:
                case kingbase:
                case vastbase:
                case sqlserver:
                    __doCreateTableLike_pg(dbRoute, table, likeTable);
                    break;
                // Unsupported types throw only when the callable runs, so on the locked path an
                // existing target table returns without error even for such a type.
                default:
                    throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0", "尚未实现复制表结构和索引: dbType={0}", dbType));
            }
            return null;
        };
        // MySQL builds the copy with "create table if not exists ... like", so a concurrent
        // creator cannot fail on an existing table and no lock is taken. The prototype table and
        // every other database go through the lock plus existence check below, since the
        // prototype's index handling must run only for the creator. The dialect is picked from the
        // current connection's type, not from dbRoute.
        boolean withIfNotExists = dbType == DBType.mysql && !TableName.of(table).isPrototypeTable();
        if (withIfNotExists) {
            try {
                call.call();
            } catch (Exception e) {
                // SQLException passes through unchanged so callers can catch it by type; any other
                // exception is wrapped through ExceptionUtil.
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw ExceptionUtil.wrap(e);
            }
        } else {
            LockCreateTableCall.lockAndCall(table, () -> {
                // The existence check sits inside the lock, so a caller that waited behind another
                // creator finds the table and skips the copy instead of failing on a duplicate
                // create.
                if (!existTable(dbRoute, table)) {
                    try {
                        call.call();
                    } catch (Exception e) {
                        if (e instanceof SQLException) {
                            throw (SQLException) e;
                        }
                        throw ExceptionUtil.wrap(e);
                    }
                }
            });
        }
    }

    /**
     * Records a CreateTableSpan when action metrics are enabled, then copies on the route held by
     * ExtContext.
     */
    private void createTableLike(String table, String likeTable) throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new CreateTableSpan(table, likeTable));
        }
        createTableLike(ExtContext.get().getDBRoute(), table, likeTable);
    }

    private void __doCreateTableLike(String dbRoute, String table, String likeTable) throws SQLException {
        // 创建子表时，不需要分库分表
        String sql = NoShardingHint.genNoShardingSQL("create table if not exists " + table + " like " + likeTable);
        // The hint is added first, then KSQL.dialect rewrites the whole statement for the target
        // database.
        sql = KSQL.dialect(sql);
        try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.__doCreateTableLike")) { // 立即生效
            xdbe.execute(dbRoute, sql);
            // 不是当前数据源（可能是跨库的情况） 则 不需要处理 索引字段组合
            if (!ExtContext.get().getDBRoute().equalsIgnoreCase(dbRoute)) {
                return;
            }
            // Reuses the same XDBExternal, so the index changes run in the context opened for the
            // copy.
            handleIndexFieldCombinations(xdbe, table, likeTable);
        }
    }

    // 会考虑 dbRoute
    private void __doCreateTableLike_pg(String dbRoute, String table, String likeTable) throws SQLException {
        // pg 表名小写
        likeTable = likeTable.toLowerCase();
        // Only the source name is lowercased; the new table name is passed on as given. This path
        // also serves sqlserver, gaussdb, kingbase and the other types grouped with postgresql.
        __doCreateTableLikeByAssembleSql(dbRoute, table, likeTable);
    }

    // 会考虑 dbRoute
    private void __doCreateTableLike_oracle(String dbRoute, String table, String likeTable) throws SQLException {
        // The oracle-style group (dm, yasdb, oceanbase_oracle, hana) looks up the source under its
        // uppercased name, while the new table keeps the caller's spelling.
        likeTable = likeTable.toUpperCase();
        __doCreateTableLikeByAssembleSql(dbRoute, table, likeTable);
    }

    /**
     * Rebuilds the source table on dbRoute from metadata, in this order: the columns and CREATE
     * TABLE, then the primary key, then the other indexes, then the column comments. Each
     * statement is marked no-sharding and dialect-converted before it runs. If the table already
     * exists, nothing runs.
     */
    private void __doCreateTableLikeByAssembleSql(String dbRoute, String table, String likeTable) throws SQLException {
        if (!existTable(dbRoute, table)) {
            try (XDBExternal xdbe = XDBExternal.notSupported("xdb.__doCreateTableLikeByAssembleSql")) { // 立即生效
                Imeta meta = MetaFactory.getMeta();
                // 创建表结构
                List<Column> columnList = meta.queryColumns(dbRoute, likeTable);
                String createTableSQL = meta.createTableSql(table, columnList);
                createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));
                xdbe.execute(dbRoute, createTableSQL);
                // 创建主键
                PkInfo pkInfo = meta.queryPkInfo(dbRoute, likeTable);
                // A null index name means the source has no primary key, so no key statement is
                // issued.
                if (null != pkInfo.getIndexName()) {
                    String createTablePK = meta.createPkIndexSql(table, pkInfo);
                    createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
                    xdbe.execute(dbRoute, createTablePK);
                }
                // 创建索引
                List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(dbRoute, table, likeTable, pkInfo);
                // The index DDL is built from the source's indexes on dbRoute under the new
                // table's name, with pkInfo passed along.
                for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                    String createIndexSql = indexInfo.getCreateIndexSql();
                    createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
                    xdbe.execute(dbRoute, createIndexSql);
                }
                // 设置注释
                List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null).collect(Collectors.toList());
                // Only columns whose comment is non-null get an ALTER statement; an empty comment
                // still produces one.
                for (Column column : commentColumnList) {
                    String alterCommentSql = meta.alterCommentSql(table, column);
                    alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                    xdbe.execute(dbRoute, alterCommentSql);
                }
                // 不是当前数据源（可能是跨库的情况） 则 不需要处理 索引字段组合
                if (!ExtContext.get().getDBRoute().equalsIgnoreCase(dbRoute)) {
                    return;
                }
                handleIndexFieldCombinations(xdbe, table, likeTable);
            }
        }
    }

    /**
     * Looks up the sharding config by the new table's original name and acts only for a
     * MainTableConfig. A prototype copied from an original gains combination indexes, an original
     * copied from a prototype loses them, and any other pairing is left untouched.
     */
    private void handleIndexFieldCombinations(XDBExternal xdbe, String table, String likeTable) {
        TableName likeTableName = TableName.of(likeTable);
        TableName tableName = TableName.of(table);
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName.getOriginalName());
        if (config instanceof MainTableConfig) {
            // 由原表创建原型表
            if (tableName.isPrototypeTable() && likeTableName.isOriginalTable()) {
                createIndexShardFieldCombinations(xdbe, likeTable, table);
            }
            // 由原型表创建原表
            if (tableName.isOriginalTable() && likeTableName.isPrototypeTable()) {
                dropIndexShardFieldCombinations(table);
            }
        }
    }

    // 创建索引字段组合: 按照分库字段和分表字段的顺序进行组合索引
    private void createIndexShardFieldCombinations(XDBExternal xdbe, String likeTable, String table) {
        // Works from the original table's config and its non-key indexes. For map, date-day,
        // date-month and ID-sequence strategies, sharding fields outside the retain list are
        // stripped from the index definitions, and the trimmed indexes are dropped and rebuilt on
        // the new table. Afterwards, each combination of the remaining fields, minus the primary
        // key, that no index starts with gets a new XDB_IDX_ index. Other strategies keep every
        // sharding field for that step.
        MainTableConfig mainTableConfig = (MainTableConfig) XDBConfig.getShardingConfigProvider().getConfig(likeTable);
        String[] shardingFields = mainTableConfig.getShardingFields();
        String[] retainFields = shardingFields;
        Imeta imeta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = getIndexInfoListExcludePk(likeTable);
        //组合索引，可能会有大小索引，需要考虑去重
        if (log.isInfoEnabled()) {
            log.info("AbstractTableManager getTableIndex likeTable:{},table,{},indexInfoList:{}", likeTable, table, toJsonString(indexInfoList));
        }
        //索引去重
        ShardingStrategy shardingStrategy = XDBConfig.getShardingConfigProvider().getConfig(likeTable).getShardingStrategy();
        if (shardingStrategy instanceof MapStrategy
                || shardingStrategy instanceof DateDayStrategy
                || shardingStrategy instanceof DateMonthSrategy
                || shardingStrategy instanceof IDSequenceStrategy) {
            // Only MapStrategy supplies retain fields; for the date and ID-sequence strategies
            // this is empty, so every sharding field is stripped and no combination index is
            // created afterwards.
            retainFields = getRetainFields(shardingStrategy); //路由字段索引即使在重复索引中也不删除
            List<String> delFieldsList = new ArrayList<>(Arrays.asList(shardingFields));
            List<String> retainFieldsList = new ArrayList<>(Arrays.asList(retainFields));
            delFieldsList.removeAll(retainFieldsList);
            // With nothing to strip the method returns here, so in this branch no combination
            // indexes are created either, for example a MapStrategy whose retain fields cover all
            // sharding fields.
            if (CollectionUtils.isEmpty(delFieldsList)){
                return;
            }
            Set<String> delIndex = new HashSet<>();
            List<IndexInfo> retainIndexInfoList = new ArrayList<>(10); //重复索引删除后保留的索引集合(临时去重，有重复索引需要删除重建)
            for (IndexInfo indexInfo : indexInfoList) {
                List<IndexColumnString> columnList = indexInfo.getColumnNameList();
                // Example: with fdate to strip, an index on (fdate, fbillno) becomes (fbillno) and
                // its name goes into delIndex, while an index on (fdate) alone becomes empty and
                // is dropped without being rebuilt. The match against delFieldsList is
                // case-sensitive, and the IndexInfo is changed in place.
                List<IndexColumnString> newColumnList = columnList.stream().filter(c -> !delFieldsList.contains(c.getColumn())).collect(Collectors.toList());
                boolean isChanged = columnList.size() != newColumnList.size();
                if (isChanged) {
                    indexInfo.setColumnNameList(newColumnList);
                    delIndex.add(indexInfo.getIndexName());
                }
                //字段不为空则保留
                if (CollectionUtils.isNotEmpty(indexInfo.getColumnNameList())) {
                    retainIndexInfoList.add(indexInfo);
                }
            }
            if (log.isInfoEnabled()) {
                log.info("AbstractTableManager delIndex:{},retainFields:{}", delIndex, Arrays.toString(retainFields));
            }
            //重复索引。删除原索引，创建新索引
            if (CollectionUtils.isNotEmpty(delIndex) && CollectionUtils.isNotEmpty(retainIndexInfoList)) {
                //索引去重
                if (log.isInfoEnabled()) {
                    log.info("AbstractTableManager duplicate removal before retainIndexInfoList:{}", toJsonString(retainIndexInfoList));
                }
                // Deduplication runs only when something was trimmed and something remains; the
                // duplicates found are dropped too and are left out of the list used for the
                // coverage check below.
                Set<String> duplicateKeySet = getDuplicateKeySet(retainIndexInfoList);
                delIndex.addAll(duplicateKeySet);
                retainIndexInfoList = retainIndexInfoList.stream().filter(indexInfo -> !duplicateKeySet.contains(indexInfo.getIndexName())).collect(Collectors.toList());
                log.info("AbstractTableManager delIndex:{}", delIndex);
                //删除原索引，创建新索引
                this.dropIndex(table, delIndex);
                if (log.isInfoEnabled()) {
                    log.info("AbstractTableManager duplicate removal after retainIndexInfoList:{}", toJsonString(retainIndexInfoList));
                }
                for (IndexInfo indexInfo : retainIndexInfoList) {
                    // Only trimmed indexes are rebuilt, with their reduced columns; unchanged
                    // survivors were never put in delIndex and still exist on the new table.
                    if (delIndex.contains(indexInfo.getIndexName())) {
                        CreateIndexSqlInfo createIndexSqlInfo = imeta.createIndexSql(table, indexInfo);
                        String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSqlInfo.getCreateIndexSql()));
                        xdbe.execute(sql);
                    }
                }
            } else if (CollectionUtils.isNotEmpty(delIndex)) {
                this.dropIndex(table, delIndex);
            }
            // The coverage check below then sees the trimmed, deduplicated index set rather than
            // the source's own indexes.
            indexInfoList = retainIndexInfoList;
        }
        String pkField = mainTableConfig.getPKField();
        // Collecting into a LinkedHashSet drops the primary-key field (compared ignoring case) and
        // any repeats, and keeps the sharding-field order for the combinations built below.
        Set<String> retainFieldsSet = new LinkedHashSet<>();
        // When the config has no primary-key field, retainFields stays as it is, repeats included.
        if (pkField != null) {
            for (String retainField : retainFields) {
                if (!retainField.equalsIgnoreCase(pkField)) {
                    retainFieldsSet.add(retainField);
                }
            }
            retainFields = retainFieldsSet.toArray(new String[0]);
        }
        // Each missing combination becomes a plain index named XDB_IDX_ plus a generated id;
        // dropIndexShardFieldCombinations later matches that prefix.
        List<String[]> notExistsIndexs = getNotExistsIndexFieldCombinations(retainFields, indexInfoList);
        for (String[] fields : notExistsIndexs) {
            String indexName = "XDB_IDX_" + IDUtil.stringId();
            createTableIndex(xdbe, table, indexName, fields);
        }
    }

    /**
     * Compares every pair once and marks the index with fewer columns when one is a prefix of the
     * other, or the earlier one when the lengths are equal. Example: A(fa), B(fa, fb), C(fa, fb,
     * fc): A against B marks A, A against C marks A, and B against C marks B, so the result is {A,
     * B} and only C survives.
     */
    private Set<String> getDuplicateKeySet(List<IndexInfo> retainIndexInfoList) {
        Set<String> duplicateKeySet = new HashSet<>();
        for (int i = 0; i < retainIndexInfoList.size() - 1; i++) {
            for (int j = i + 1; j < retainIndexInfoList.size(); j++) {
                IndexInfo indexInfo = retainIndexInfoList.get(i);
                IndexInfo innerIndexInfo = retainIndexInfoList.get(j);
                boolean isDel = this.isDuplicate(indexInfo, innerIndexInfo);
                if (isDel) {
                    if (indexInfo.getColumnNameList().size() > innerIndexInfo.getColumnNameList().size()) {
                        duplicateKeySet.add(innerIndexInfo.getIndexName());
                    } else {
                        duplicateKeySet.add(indexInfo.getIndexName());
                    }
                }
            }
        }
        return duplicateKeySet;
    }

    /**
     * Removes the primary-key index by case-insensitive name; if the table has no key its index
     * name is null, nothing matches, and every index is kept.
     */
    private List<IndexInfo> getIndexInfoListExcludePk(String table) {
        Imeta imeta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = imeta.queryIndexInfos(table);
        PkInfo pkInfo = imeta.queryPkInfo(table);
        return indexInfoList.stream().filter(indexInfo -> !indexInfo.getIndexName().equalsIgnoreCase(pkInfo.getIndexName())).collect(Collectors.toList());
    }

    /**
     * Two indexes count as duplicates when their columns agree, case-sensitively and in order,
     * over the length of the shorter one, so (fa) and (fa, fb) match while (fb, fa) does not; an
     * empty list matches anything.
     */
    private boolean isDuplicate(IndexInfo index1, IndexInfo index2) {
        List<IndexColumnString> columnNameList = index1.getColumnNameList();
        List<IndexColumnString> innerColumnNameList = index2.getColumnNameList();
        int n = Math.min(columnNameList.size(), innerColumnNameList.size());
        boolean isDuplicate = true;
        for (int i = 0; i < n; i++) {
            if (!columnNameList.get(i).getColumn().equals(innerColumnNameList.get(i).getColumn())) {
                isDuplicate = false;
                break;
            }
        }
        return isDuplicate;
    }

    /**
     * Only MapStrategy carries retain fields; every other strategy yields an empty array.
     */
    private String[] getRetainFields(ShardingStrategy shardingStrategy) {
        String[] retainFields = new String[0];
        if (shardingStrategy instanceof MapStrategy) {
            retainFields = ((MapStrategy) shardingStrategy).getRetainIndexFields();
        }
        return retainFields;
    }

    /**
     * Wraps the checked IOException from JSON serialization through ExceptionUtil so the call can
     * sit directly inside log statements.
     */
    private String toJsonString(Object obj) {
        try {
            return JSONUtils.toString(obj);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The index name is mapped through AliasManager for the table before use, and the fields are
     * joined with commas in the given order, so fields fa and fb give "CREATE INDEX alias ON
     * t(fa,fb)". Names go into the SQL as given, without quoting.
     */
    private void createTableIndex(XDBExternal xdbe, String table, String indexName, String[] fields) {
        log.info(MessageFormat.format("AbstractTableManager createTableIndex table:{0}, indexName:{1}, fields:{2}", table, indexName, Arrays.toString(fields)));
        String shardingIndexName = AliasManager.get().getIndexAliasName(table, indexName);
        StringBuilder createTableIndex = new StringBuilder(256);
        createTableIndex.append("CREATE INDEX ").append(shardingIndexName).append(" ON ").append(table).append('(');
        int i = 0;
        for (String field : fields) {
            if (i > 0) {
                createTableIndex.append(',');
            }
            createTableIndex.append(field);
            i++;
        }
        createTableIndex.append(')');

        String sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableIndex.toString()));
        xdbe.execute(sql);
    }

    // 删除索引字段组合
    private void dropIndexShardFieldCombinations(String table) {
        // Drops every index whose uppercased name starts with XDB_IDX_, the prefix given to
        // combination indexes; other indexes copied from the prototype stay. Unlike dropIndex
        // below, the names are passed without alias mapping.
        Imeta meta = MetaFactory.getMeta();
        List<IndexInfo> indexInfoList = meta.queryIndexInfos(table);
        for (IndexInfo indexInfo : indexInfoList) {
            if (indexInfo.getIndexName().toUpperCase().startsWith("XDB_IDX_")) {
                meta.dropIndex(table, indexInfo.getIndexName());
            }
        }
    }

    /**
     * Only the oracle type gets an uppercased table name here; each index name is mapped through
     * AliasManager for that table before it is dropped.
     */
    private void dropIndex(String table, Set<String> indexs) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        if (dbType == DBType.oracle) {
            table = table.toUpperCase();
        }
        for (String index : indexs) {
            String indexName = AliasManager.get().getIndexAliasName(table, index);
            MetaFactory.getMeta().dropIndex(table, indexName);
        }
    }

    /**
     * For each start position i, checks whether some index begins with the suffix
     * shardingFields[i..n-1], ignoring case, and adds that suffix if none does. Example: fields
     * (a, b, c) and one index on (b, c, d): i=0 fails on b against a and adds (a, b, c); i=1
     * matches b and c and counts as covered; i=2 fails on b against c and adds (c). An index
     * shorter than the suffix never covers it, and an empty input yields an empty list.
     */
    private List<String[]> getNotExistsIndexFieldCombinations(String[] shardingFields, List<IndexInfo> retainIndexInfoList) {
        List<String[]> indexCombinas = new ArrayList<>(shardingFields.length);
        int n = shardingFields.length;
        for (int i = 0; i < n; i++) {
            boolean isContain = false;
            for (IndexInfo indexInfo : retainIndexInfoList) {
                List<IndexColumnString> columnStringList = indexInfo.getColumnNameList();
                int l = columnStringList.size();
                for (int j = 0; j < l; j++) { // 判断是否最左前缀
                    if (!columnStringList.get(j).getColumn().equalsIgnoreCase(shardingFields[i + j])) { // 忽略大小写
                        break; //不是最左前缀，则break,尝试下个索引
                    }
                    if (i + j == n - 1) { // 遍历到最后一个，也都匹配上则isContain为true
                        isContain = true;
                        break;
                    }
                }
                if (isContain) { //already exists
                    break;
                }
            }
            if (!isContain) {
                //不存在则生成组合
                String[] index = new String[shardingFields.length - i];
                System.arraycopy(shardingFields, i, index, 0, shardingFields.length - i);
                indexCombinas.add(index);
            }
            // 字段数超过3个时只处理第一个组合
            if (n > 3) {
                return indexCombinas;
            }
        }
        return indexCombinas;
    }

    /**
     * Looks the name up in KSQL_USERTABLES on dbRoute in its own requiresNew context, doubling
     * single quotes so the name stays one literal; returns true when at least one row comes back.
     */
    @Override
    public boolean existTable(String dbRoute, String tableName) throws SQLException {
        String sql = NoShardingHint.genNoShardingSQL("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME='" + tableName.replace("'", "''") + "'");
        AtomicBoolean exist = new AtomicBoolean(false);
        try (XDBExternal xdbe = XDBExternal.requiresNew("existTable")) {
            xdbe.query(dbRoute, sql, null, rs -> {
                try {
                    if (rs.next()) {
                        exist.set(true);
                        rs.close();
                    }
                } catch (SQLException e) {
                    throw ExceptionUtil.wrap(e);
                }
            });
        }
        return exist.get();
    }

    /**
     * Unlike createTableLike, this always takes the lock on the target name and checks existence
     * on targetRoute; the copy then reads metadata from originalRoute. No dialect-specific name
     * casing and no combination-index handling apply on this path.
     */
    @Override
    public void createCrossTable(String originalRoute, String originalTable, String targetRoute, String targetTable) throws SQLException {
        Callable<?> call = () -> {
            __docreateCrossTableLike(originalRoute, originalTable, targetRoute, targetTable);
            return null;
        };
        LockCreateTableCall.lockAndCall(targetTable, () -> {
            if (!existTable(targetRoute, targetTable)) {
                try {
                    call.call();
                } catch (Exception e) {
                    if (e instanceof SQLException) {
                        throw (SQLException) e;
                    }
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    /**
     * Follows the same step order as the assembled-SQL copy, but across routes: metadata,
     * including the index DDL, is read on originalRoute, and every statement runs on targetRoute.
     */
    private void __docreateCrossTableLike(String originalRoute, String originalTable, String targetRoute, String targetTable) throws SQLException {
        if (!existTable(targetRoute, targetTable)) {
            try (XDBExternal xdbe = XDBExternal.notSupported("xdb.__docreateCrossTableLike")) { // 立即生效
                Imeta meta = MetaFactory.getMeta();
                // 创建表结构
                List<Column> columnList = meta.queryColumns(originalRoute, originalTable);
                String createTableSQL = meta.createTableSql(targetTable, columnList);
                createTableSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTableSQL));
                xdbe.execute(targetRoute, createTableSQL);
                // 创建主键
                PkInfo pkInfo = meta.queryPkInfo(originalRoute, originalTable);
                if (null != pkInfo.getIndexName()) {
                    String createTablePK = meta.createPkIndexSql(targetTable, pkInfo);
                    createTablePK = KSQL.dialect(NoShardingHint.genNoShardingSQL(createTablePK));
                    xdbe.execute(targetRoute, createTablePK);
                }
                // 创建索引
                List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(originalRoute, targetTable, originalTable, pkInfo);
                for (CreateIndexSqlInfo indexInfo : createIndexSqlInfoList) {
                    String createIndexSql = indexInfo.getCreateIndexSql();
                    createIndexSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(createIndexSql));
                    xdbe.execute(targetRoute, createIndexSql);
                }
                // 设置注释
                List<Column> commentColumnList = columnList.stream().filter(item -> item.getColumnComment() != null).collect(Collectors.toList());
                for (Column column : commentColumnList) {
                    String alterCommentSql = meta.alterCommentSql(targetTable, column);
                    alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
                    xdbe.execute(targetRoute, alterCommentSql);
                }
            }
        }
    }
}

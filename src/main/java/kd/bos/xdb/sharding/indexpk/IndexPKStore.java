/*
 * Maps primary keys of sharded tables to the shard index that holds each row, backed by a local
 * cache and a per-table index table. Lookups go through getCache, which at most once per heartbeat
 * period compares the held version with the persisted one from IndexPKVersion. On a mismatch it
 * clears the sharding strategies' caches and reports every requested key as unknown. Keys missing
 * from the cache are queried through QueryIndexPKAction and then cached. Inserts are queued on the
 * current BatchInsertIndexPKAction, updates are written at once on the index route, and both
 * refresh the local cache.
 */
package kd.bos.xdb.sharding.indexpk;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.UpdatePKIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 分表主键缓存
 */
public final class IndexPKStore {

    // 默认心跳周期为120秒
    private static int hearttime = 120 * 1000;

    /**
     * 表主键索引部署版本
     */
    private AtomicLong version = new AtomicLong(0);

    /**
     * 版本维护持久对象
     */
    private IndexPKVersion indexPKVersion;

    /*
     * 索引表主键对象
     */
    private static final String pkField = "fpk";

    /**
     * 最近一次更新时间
     */
    private long lastUpdateTimes = 0;

    private final IndexPKCache pkCache;

    private final String name;

    static {
        // The period in milliseconds follows the configuration key xdb.indexpk.heart.time,
        // starting at 120000; a changed value replaces the static field, so it applies to every
        // store at once.
        ConfigurationUtil.observeInteger("xdb.indexpk.heart.time", hearttime, value -> {
            IndexPKStore.hearttime = value;
        });
    }

    /**
     * lastUpdateTimes starts at the current time, so the first version comparison happens only
     * after one full heartbeat period.
     */
    public IndexPKStore(String name) {
        this.name = name;
        this.pkCache = new IndexPKLocalCache(name);
        this.indexPKVersion = new IndexPKVersion(name);
        this.lastUpdateTimes = System.currentTimeMillis();
        // 当前缓存版本
        this.version.set(indexPKVersion.getLastVersion());
    }

    public void initCacheSize(String tableName) {
        pkCache.initCache(tableName);
    }

    public void clear(String... tableNames) {
        pkCache.clear(tableNames);
    }

    public void clearParentPk(String tableName, Object pk) {
        pkCache.clearParentPk(tableName, pk);
    }

    /**
     * Walks from a child config up to its parent, then clears the strategy cache of that table and
     * of all its children, so the whole family is reset whichever table triggered it.
     */
    public void clearCache(String tableName) {
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
        if (config != null) {
            while (config instanceof ChildrenTableConfig) {
                config = ((ChildrenTableConfig) config).getParent();
            }
            config.getShardingStrategy().clearCache();
            for (ShardingConfig cc : ((MainTableConfig) config).getChildrenConfigMap().values()) {
                cc.getShardingStrategy().clearCache();
            }
        }
    }

    public void setCache(String tableName, long index, Object pk) {
        pkCache.set(tableName, index, pk);
    }

    /**
     * A null result means the key is not cached or the version check just found a change.
     */
    public Long getCache(ActionMetric am, String tableName, Object pk) {
        return getCache(am, tableName, new Object[] {pk}).get(pk);
    }

    public Map<Object, Long> getCache(ActionMetric am, String tableName, Object... pks) {
        long currentTimes = System.currentTimeMillis();
        // With the default 120000 ms, a call 119999 ms after the last check uses the cache
        // directly, while a call 120001 ms after it reads the persisted version.
        if (currentTimes - lastUpdateTimes > hearttime) { // 检查是否有更新
            lastUpdateTimes = currentTimes;
            long lastVersion = -1;
            if (version.get() != (lastVersion = indexPKVersion.getLastVersion())) {
                clearCache(tableName);
                // 当前缓存版本
                version.set(lastVersion);
                // Every requested key maps to null for this call, forcing callers to query the
                // index table instead of trusting entries cached under the old version.
                Map<Object, Long> ret = new HashMap<>(pks.length);
                for (Object pk : pks) {
                    ret.put(pk, null);
                }
                return ret;
            }
        }
        return pkCache.get(am, tableName, pks);
    }

    /**
     * 强制版本号递增1
     */
    public void incVersion() {
        // Both counters are raised by one, so a store whose versions matched still matches and
        // skips clearing at its next check, while stores holding the old value will see a
        // mismatch.
        version.incrementAndGet();
        indexPKVersion.incVersion();
    }
    /**
     * 查询分表主键所在的分表序号 nonSharding catalog->findex,fpk tablePK -> index, pks
     */
    public long[] getOrQueryPKShardingIndex(ActionMetric am, String tableName, Object... pks) {
        // When a single argument is an array, whether from a varargs call given one array or a
        // primitive array, it is unpacked into an Object[] and looked up again. For example,
        // long[] {5, 7} becomes Object[] {5L, 7L} and takes the multi-key path.
        if (pks.length == 1) {
            if (pks[0] == null) {
                return ArrayUtil.EMPTY_INDEXIES;
            }
            if (pks[0].getClass().isArray()) {
                if (pks[0].getClass() == Object[].class) {
                    pks = (Object[])pks[0];
                } else {
                    Object array = pks[0];
                    int n = Array.getLength(array);
                    pks = new Object[n];
                    for (int i = 0; i < n; ++i) {
                        pks[i] = Array.get(array, i);
                    }
                }
                return getOrQueryPKShardingIndex(am, tableName, pks);
            }
            Long v = getCache(am, tableName, pks[0]);
            if (v != null) {
                return new long[] {v};
            }
            // The result is cached only when exactly one index came back, so a key with no row or
            // with several indexes is queried again next time.
            long[] indexes = QueryIndexPKAction._queryShardingIndexWithoutCache(tableName, pkField, pks);
            if (indexes.length == 1) {
                setCache(tableName, indexes[0], pks[0]);
            }
            return indexes;
        }

        // Indexes are gathered in a set, so duplicates collapse and the order of pks is lost. For
        // example, if a maps to 2 in the cache and a query for b and c returns b to 2 and c to 5,
        // the result is {2, 5}. A key with no index row adds nothing.
        Set<Long> ret = new HashSet<>(pks.length);
        List<Object> noCachePKs = new ArrayList<>(pks.length);
        Map<Object, Long> pkIndexMap = getCache(am, tableName, pks);
        for (Map.Entry<Object, Long> entry : pkIndexMap.entrySet()) {
            Long index = entry.getValue();
            if (index != null) {
                ret.add(index);
            } else {
                noCachePKs.add(entry.getKey());
            }
        }
        if (!noCachePKs.isEmpty()) {
            Map<Object, Long> map = QueryIndexPKAction._queryShardingIndexWithoutCache(tableName, noCachePKs);
            if (!map.isEmpty()) {
                ret.addAll(map.values());
                Iterator<Map.Entry<Object, Long>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, Long> entry = iterator.next();
                    setCache(tableName, entry.getValue(), entry.getKey());
                }
            }
        }
        return ArrayUtil.toArray(ret);
    }

    /**
     * tablePK -> index, pk 插入分表主键索引表记录
     */
    public void insertPKShardingIndex(String dbRoute, String tableName, long index, String pkField,
        IndexDefine[] indexDefines,
        ParamsGroup pg) {
        // The pk is the first value of the first parameter key found for pkField; a row without
        // that field makes next() throw NoSuchElementException.
        Object pk = pg.get(pg.keys(pkField).iterator().next()).get(0);

        BatchInsertIndexPKAction action = BatchInsertIndexPKAction.getOrCreate();
        // Every row builds its SQL. A batch runs one SQL on one route, so a row whose SQL or route
        // differs from the pending rows' (another table, or an index field present in one row and
        // not in the other) commits those rows first and starts a new batch.
        StringBuilder sql = new StringBuilder(256).append("insert into ").append(TableName.of(tableName).getPKTable()).append("(findex,fpk");
        Object[] params;
        // 存在冗余索引
        if (indexDefines != null && indexDefines.length > 0) {
            List<Object> list = new ArrayList<>();
            list.add(index);
            list.add(pk);
            int indexCount = 0;
            for (IndexDefine def : indexDefines) {
                Set<ParamsGroup.ParameterKey> fieldKeys = pg.keys(def.getField());
                if (!fieldKeys.isEmpty()) {
                    sql.append(',').append(def.getField());
                    list.add(pg.get(fieldKeys.iterator().next()).get(0));
                    indexCount++;
                }
            }
            sql.append(") values (?,?");
            for (int i = 0; i < indexCount; i++) {
                sql.append(',').append('?');
            }
            sql.append(')');
            params = list.toArray();
        } else {
            sql.append(") values (?,?)");
            params = new Object[] {index, pk};
        }

        // The hint and dialect are applied before the comparison, so rows are matched on the final
        // SQL text.
        String rowSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
        if (action.hasSetSQL() && !(rowSQL.equals(action.getSQL()) && Objects.equals(dbRoute, action.getDbRoute()))) {
            action.commitAction();
        }
        if (!action.hasSetSQL()) {
            action.setDbRoute(dbRoute);
            action.setSQL(rowSQL);
        }
        action.addBatch(params);
        // The cache gets the mapping when the row is queued, before the batch has run.
        setCache(tableName, index, pk);
    }


    /**
     * tablePK -> index, pk 更新分表主键索引表的分表号
     */
    public void updatePKShardingIndex(String tableName, long index, Object pk) {
        // 使用非分库分表SQL
        String sql = NoShardingHint.genNoShardingSQL("update " + TableName.of(tableName).getPKTable() + " set findex=? where fpk=?");
        sql = KSQL.dialect(sql);
        // The route is picked by the main table's index route from the new index value.
        String indexDbRoute = XDBConfig.getShardingConfigProvider().getMainConfig(tableName).getOptions().getIndexRoute().getRoute(index);
        // 更新索引表
        try (XDBManageContext xm = XDB.get().withManageContext()) {
            xm.setRoute(indexDbRoute);
            XDB.get().execute(sql, index, pk);
            // The cache changes only after the update succeeded; a SQLException skips it and also
            // skips the metric below.
            setCache(tableName, index, pk);
        } catch (SQLException ex) {
            throw ExceptionUtil.wrap(ex);
        }
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new UpdatePKIndexSpan(tableName, pk, index));
        }
    }

    public long[] queryShardingIndexWithCompare(String tableName, String cp, Object pk) {
        return QueryIndexPKAction._queryShardingIndexWithCompare(tableName, cp, pk);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Only main-table configs get an index table, and it is created on the current ExtContext
     * route only when it does not exist and a pk type is given.
     */
    public static void ensureCreatePKTable(ShardingConfig config, String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
        if (config instanceof MainTableConfig) {
            try {
                if (!XDBConfig.getTableManager().existTable(pkTable) && null != type) {
                    XDBConfig.getTableManager().createPKTable(ExtContext.get().getDBRoute(), pkTable,
                            type, drr, indexDefines);
                }
            } catch (SQLException ex) {
                throw ExceptionUtil.wrap(ex);
            }
        }
    }
}

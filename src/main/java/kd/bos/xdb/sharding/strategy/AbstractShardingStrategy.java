/*
 * Routes a statement's parameter groups to the sharding tables it must run against, and keeps the
 * related caches and index stores in step when sharded rows move. shardingGroups is the entry
 * point. With mix sharding enabled it hands main, spare and no-table callbacks to
 * MixShardingGroupTables. Otherwise it runs doShardingGroups for this strategy and, when that
 * lacks conditions, tries the spare strategies (primary-key index, field indexes) and intersects
 * their multi-table results. doShardingGroups checks a hint context first, then the params group's
 * AlwaysValue, then combines explicit sharding conditions into per-index groups, creating missing
 * tables where the statement type needs them. initConfig must run before routing because it sets
 * config, tableName and indexPKStore; subclasses supply shardingIndex, isExplicitFilter and
 * onInitConfig.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.SQLShardingException;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.ShardingFieldValue;
import kd.bos.xdb.sharding.ShardingGroupTable;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.condition.AlwaysValue;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.MixShardingGroupTables.ShardingGroupsInovker;
import kd.bos.xdb.sharding.strategy.ShardingParamsCombiner.ShardingParameter;
import kd.bos.xdb.sharding.strategy.children.ChildrenStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexPKSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.IndexSpareStrategy;
import kd.bos.xdb.sharding.strategy.spare.SpareStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.action.sharding.MixShardingSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingAllSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.ShardingParameterSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public abstract class AbstractShardingStrategy implements ShardingStrategy, SupportBetweenAndSharding, XDBLogable {

    /**
     * Single-element filter arrays reused by shardingIndexBetweenAnd, so each BETWEEN bound is
     * routed as one plain comparison.
     */
    private static final FilterType[] between_and_filter_lt = { FilterType.lt };
    private static final FilterType[] between_and_filter_gt = { FilterType.gt };
    private static final FilterType[] between_and_filter_ge = { FilterType.ge };
    private static final FilterType[] between_and_filter_le = { FilterType.le };
    /**
     * Shared result for a spare strategy that cannot route: the false key makes shardingGroups
     * skip that spare without calling the supplier.
     */
    private static final Pair<Boolean, Supplier<ShardingGroupTable[]>> empty_spare_ret_value = new Pair<>(false, () -> null);

    /**
     * Holds earlier shardingIndex results for shardingIndexUseEqCache; it is named in initConfig,
     * seeded on committed data moves and emptied by clearCache.
     */
    protected final ShardingFieldsCache shardingIndexEqCache = new ShardingFieldsCache(this);

    /**
     * Guards the double-checked lazy build of spareStrategies.
     */
    private final Object spareStrategiesLock = new Object();

    /**
     * Passed to IndexPKSpareStrategy and to indexPKStore when an insert records its primary key;
     * setPKField stores it lower-cased.
     */
    private String pkField = "fid";
    /**
     * Copied into the config by initConfig, so setIndexPK must be called before initConfig for the
     * config to see it; with a MainTableConfig it turns on PK index storage on insert and the
     * spare strategies.
     */
    private boolean indexPK;
    private boolean IDSequence;

    protected IndexPKStore indexPKStore;
    /**
     * Built once by getCreateSpareStrategies and then held as an unmodifiable list.
     */
    private List<SpareStrategy> spareStrategies;
    //~ 分片表配置
    protected ShardingConfig config;

    //~ 原始表名
    protected TableName tableName;
    //~ 是否单分片字段
    protected boolean singleShardingField;
    //~ 原型表是否已被初始化
    protected boolean ensureTableInited = false;

    @Override
    public final ShardingConfig getConfig() {
        return config;
    }

    /**
     * Rejects a config with a null or empty sharding field list, then derives the table name, the
     * single-field flag and the cache name, pushes indexPK into the config, builds the PK index
     * store and only then calls onInitConfig, so the subclass hook can rely on all of these being
     * set.
     */
    @Override
    public final void initConfig(ShardingConfig config) {
        this.config = config;
        String[] configFields = config.getShardingFields();
        if (null == configFields || configFields.length == 0) {
            throw new IllegalArgumentException(
                    BosRes.get("bos-xdb", "AbstractShardingStrategy_0", "{0}分片属性不能为空.", config.getTable()));
        }
        this.tableName = TableName.of(config.getTable());
        this.singleShardingField =
                config.getShardingFields().length == 1;
        // The cache is named only once, so a later initConfig keeps the first name; a table t_a on
        // subclass HashStrategy gives "t_a#HashStrategy".
        if (shardingIndexEqCache.getName() == null) {
            shardingIndexEqCache.setName(config.getTable() + '#' + getClass().getSimpleName());
        }
        config.setIndexPK(indexPK);
        initConfigAssignIndexPKStore();
        onInitConfig();
    }

    /**
     * Protected so subclasses can assign a different store; the store is keyed by the config name
     * and sized for the table.
     */
    protected void initConfigAssignIndexPKStore() {
        indexPKStore = new IndexPKStore(config.getName());
        indexPKStore.initCacheSize(config.getTable());
    }

    /**
     * Runs its body once per instance: it clears the table manager cache for the table, creates
     * the prototype table if it is missing, and lets strategies that implement
     * WithMapTableStrategy create their map table. The flag is set only after these succeed, so a
     * wrapped SQLException leaves it false and the next call tries again.
     */
    @Override
    public void ensureTableInited() {
        if (!this.ensureTableInited) {
            TableManager tm = XDBConfig.getTableManager();
            tm.clearCahce(this.config.getTable());
            String prototypeTable = this.tableName.getPrototypeTable();
            try {
                if (!XDB.get().existTable(prototypeTable)) {
                    tm.createPrototypeTable(prototypeTable);
                }
                if (WithMapTableStrategy.class.isAssignableFrom(this.getClass())) {
                    ((WithMapTableStrategy) this).ensureCreateMapTable(this);
                }
            } catch (SQLException e) {
                throw ExceptionUtil.wrap(
                        BosRes.get("bos-xdb", "AbstractShardingStrategy_1", "原型表创建错误:{0}", e.getMessage()), e);
            }
            this.ensureTableInited = true;
        }
    }

    @Override
    public boolean notValueExcludeSharding() {
        return false;
    }

    /**
     * Returns sharding indexes for BETWEEN v1 AND v2 as the intersection of the indexes for >= v1
     * and <= v2.
     */
    @Override
    public long[] shardingIndexBetweenAnd(Object v1, Object v2, boolean not) {
        // NOT BETWEEN is the union of indexes for < v1 and > v2, without removing duplicates. For
        // example, {1,2} and {2,3} give {1,2,2,3}; {} and {3} give {3}.
        if (not) {
            long[] froms = shardingIndex(between_and_filter_lt, new Object[] { v1 });
            long[] tos = shardingIndex(between_and_filter_gt, new Object[] { v2 });
            // Both sides empty means no table matches, so the shared empty array is returned.
            if (froms.length == 0 && tos.length == 0) {
                return ArrayUtil.EMPTY_INDEXIES;
            }
            long[] indexies = new long[froms.length + tos.length];
            int i = 0;
            for (long index : froms) {
                indexies[i++] = index;
            }
            for (long index : tos) {
                indexies[i++] = index;
            }
            return indexies;
        } else {
            // Example: >= v1 gives {2,3,4} and <= v2 gives {1,2,3}, so the result is {2,3}, in the
            // order of the <= side.
            long[] froms = shardingIndex(between_and_filter_ge, new Object[] { v1 });
            long[] tos = shardingIndex(between_and_filter_le, new Object[] { v2 });
            // If either bound matches no index, the intersection is empty, so the loop is skipped.
            if (froms.length == 0 || tos.length == 0) {
                return ArrayUtil.EMPTY_INDEXIES;
            }
            // Only the >= side is deduplicated; a duplicate on the <= side survives, e.g. froms
            // {2} and tos {2,2} give {2,2}.
            Set<Long> set = new HashSet<Long>(froms.length);
            for (long index : froms) {
                set.add(index);
            }
            List<Long> list = new ArrayList<Long>(Math.max(froms.length, tos.length));
            for (long index : tos) {
                if (set.contains(index)) {
                    list.add(index);
                }
            }
            if (list.isEmpty()) {
                return ArrayUtil.EMPTY_INDEXIES;
            }
            long[] indexies = new long[list.size()];
            int i = 0;
            for (long index : list) {
                indexies[i++] = index;
            }
            return indexies;
        }
    }

    /**
     * Walks from the current ShardingContext up through its parents and stops at the first one
     * that holds hint tables for this strategy. With no hint anywhere it falls back to
     * getAllShardingTables(onlyExists).
     */
    @Override
    public final String[] getAllShardingTablesUseHintContext(boolean onlyExists) {
        ShardingContext ctx = ShardingContext.get();
        String[] hintShardingTables = ctx.getHintShardingTables(this);
        while (hintShardingTables == null && (ctx = ctx.getParent()) != null) {
            hintShardingTables = ctx.getHintShardingTables(this);
        }
        if (hintShardingTables != null) {
            // Only the first hint table is compared, so every hint table is taken to share its
            // original name. Hints naming another table are re-mapped by suffix: suffixes 3 and 5
            // of that table become this table's sharding tables 3 and 5.
            if (!this.tableName.getOriginalName().equals(TableName.of(hintShardingTables[0]).getOriginalName())) {
                String[] buf = new String[hintShardingTables.length];
                for (int i = 0; i < hintShardingTables.length; i++) {
                    buf[i] = this.tableName.getShardingTable(TableName.of(hintShardingTables[i]).getSuffix());
                }
                hintShardingTables = buf;
            }
            return hintShardingTables;
        } else {
            return getAllShardingTables(onlyExists);
        }
    }

    @Override
    public final ShardingGroupTable[] shardingGroups(final ParamsGroup pg,
                                                     final boolean fullShardingValueRequired) {
        try {
            ShardingGroupTable[] ret = null;
            MetricsCollector mc = MetricsCollector.getCurrent();

            // doShardingGroups and allTableShardingResultSupplier overwrite the params group's
            // AlwaysValue, so each attempt and the final return put this entry value back.
            final AlwaysValue oldValue = pg.getAlwaysValue();
            // Deferred so the hint-aware table listing runs only on the paths that route to every
            // table.
            Supplier<String[]> lazyTableCache = () -> getAllShardingTablesUseHintContext(true);
            // MixShardingGroupTables gets three callbacks: main routing, one invoker per spare
            // strategy, and the no-table result. Each invoker resets AlwaysValue before routing,
            // and the finally block restores it whatever the mix outcome.
            if (XDBConfig.get().isMixSharding()) {
                MixShardingGroupTables mix = new MixShardingGroupTables(this,
                        () -> {
                            pg.setAlwaysValue(oldValue);
                            return doShardingGroups(pg, lazyTableCache, fullShardingValueRequired, false, mc);
                        },
                        () -> {
                            List<Pair<ShardingGroupsInovker, ShardingStrategy>> sps = new ArrayList<>(8);
                            for (ShardingStrategy spareStrategy : getCreateSpareStrategies()) {
                                sps.add(new Pair<>(
                                        () -> {
                                            pg.setAlwaysValue(oldValue);
                                            return ((AbstractShardingStrategy) spareStrategy).doShardingGroups(pg,
                                                    lazyTableCache, fullShardingValueRequired, true, mc);
                                        },
                                        spareStrategy));
                            }
                            return sps;
                        },
                        () -> noneTableShardingResultSupplier(pg));
                try {
                    return mix.shardingGroups();
                } finally {
                    pg.setAlwaysValue(oldValue);
                }
            }

            MixShardingSpan mss = null;
            // When action metrics are enabled, the span records the main, spare and final table
            // sets.
            boolean actionMetric = mc.isActionMetricEnabled();
            if (actionMetric) {
                mss = new MixShardingSpan(this, false);
                mc.actionMetric().stat(mss);
            }

            Pair<Boolean, Supplier<ShardingGroupTable[]>> pair =
                    doShardingGroups(pg, lazyTableCache, fullShardingValueRequired, false, mc);
            // Spares route only when the main strategy lacks conditions (a false key).
            if (!pair.getKey()) {
                Map<String, ShardingGroupTable> retMap = null;
                for (ShardingStrategy spareStrategy : getCreateSpareStrategies()) {
                    // The PK spare strategy is skipped when the collected SQL features report that
                    // the statement updates an index field.
                    if (spareStrategy instanceof IndexPKSpareStrategy && (mc.sqlFeature().isDoUpdateIndexField())) {
                        continue;
                    }

                    // A previous spare attempt may have set always_true or always_false, so each
                    // spare starts from the entry value.
                    pg.setAlwaysValue(oldValue);
                    Pair<Boolean, Supplier<ShardingGroupTable[]>> spareResult = ((AbstractShardingStrategy) spareStrategy)
                            .doShardingGroups(pg, lazyTableCache, fullShardingValueRequired, true, mc);
                    // A spare strategy without usable conditions adds nothing to the result.
                    if (!spareResult.getKey()) {
                        continue;
                    }

                    ret = spareResult.getValue().get();
                    if (mc.isPerformanceMetricEnabled()) {
                        PerformanceMetric pm = mc.performanceMetric();
                        if (spareStrategy instanceof IndexPKSpareStrategy) {
                            pm.setUsePK(true);
                            if (actionMetric) {
                                mss.setPK(ret);
                            }
                        } else if (spareStrategy instanceof IndexSpareStrategy) {
                            pm.setUseIndex(true);
                            if (actionMetric) {
                                mss.getIndexMap().put(spareStrategy, ret);
                            }
                        } else {
                            pm.setPartShardingCondition(true);
                            if (actionMetric) {
                                mss.getSpareMap().put(spareStrategy, ret);
                            }
                        }
                    }
                    // A spare result of at most one table stops the loop. A larger result is keyed
                    // by table name and intersected with earlier multi-table results: spare A
                    // giving t_1,t_2,t_3 and spare B giving t_2,t_3,t_4 leaves t_2,t_3.
                    if (ret.length <= 1) {
                        break;
                    } else {
                        Map<String, ShardingGroupTable> spareMap = new HashMap<>(ret.length);
                        for (ShardingGroupTable sr : ret) {
                            // putIfAbsent keeps the first group seen for a table name when a spare
                            // returns the same table twice.
                            spareMap.putIfAbsent(sr.getShardingTable(), sr);
                        }
                        if (retMap == null) {
                            retMap = spareMap;
                        } else {
                            // Iterates over a copy of the keys so entries can be removed from
                            // retMap during the loop.
                            for (String table : new ArrayList<>(retMap.keySet())) {
                                if (!spareMap.containsKey(table)) {
                                    retMap.remove(table);
                                }
                            }
                        }
                    }
                }
                // When any spare produced a multi-table result, the tables left in retMap become
                // the result.
                if (retMap != null) {
                    ret = retMap.values()
                            .toArray(new ShardingGroupTable[retMap.size()]);
                }
            }
            // The main result is used when the main strategy had full conditions or when no spare
            // strategy routed.
            if (ret == null) {
                ret = pair.getValue().get();
                if (actionMetric) {
                    mss.setMain(ret);
                }
            }
            // Routing to exactly one table counts as a full sharding condition for performance
            // metrics.
            if (ret.length == 1 && mc.isPerformanceMetricEnabled()) {
                mc.performanceMetric().setFullShardingCondition(true);
            }

            pg.setAlwaysValue(oldValue);
            if (actionMetric) {
                mss.setMixed(ret);
            }
            return ret;
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Routes with this strategy alone. The key is true when the result comes from explicit
     * information (a hint, an always value, or full conditions). A false key comes from the main
     * strategy when it lacks conditions, paired with an all-tables supplier; a spare strategy in
     * that case returns empty_spare_ret_value. Checks run in order: hint, always value, usable
     * parameters, combination of parameters into sharding indexes, table resolution for the
     * statement type, and group building.
     */
    private Pair<Boolean, Supplier<ShardingGroupTable[]>> doShardingGroups(ParamsGroup pg, Supplier<String[]> lazyTableCache,
                                                                           boolean fullShardingValueRequired, boolean spareStrategy, MetricsCollector mc)
            throws SQLException {
        ShardingHintContext ctx = ShardingHintContext.get();
        if (ctx != null && !ctx.isSkipHint()) {
            // A null array means the hint does not apply to this config; an empty array routes to
            // no table.
            long[] shardingIndex = ctx.tryShardingIndex(this.config);
            if (shardingIndex != null) {
                if (mc.isPerformanceMetricEnabled()) {
                    mc.performanceMetric().setUseHint(true);
                }
                if (shardingIndex.length == 0) {
                    return new Pair<>(true, noneTableShardingResultSupplier(pg));
                } else {
                    // The hint picks the tables, not the values, so every group carries each key
                    // of the params group with all of its values.
                    ShardingGroupTable[] groups = new ShardingGroupTable[shardingIndex.length];
                    TableName tn = TableName.of(this.config.getTable());
                    int i = 0;
                    for (long index : shardingIndex) {
                        ShardingGroupTable group = new ShardingGroupTable(tn.getShardingTable(index));
                        group.setShardingHintContext(ctx);
                        for (ParameterKey pk : pg.keys()) {
                            group.addShardingFieldValue(new ShardingFieldValue(pk, pg));
                        }
                        groups[i++] = group;
                    }
                    // Hinted tables are created up front when missing, so the groups never point
                    // at absent tables.
                    TableManager tm = XDBConfig.getTableManager();
                    for (long index : shardingIndex) {
                        if (!tm.existTable(tn.getShardingTable(index))) {
                            try {
                                tm.createShardingTable(this.config.getTable(), index);
                            } catch (SQLException e) {
                                throw ExceptionUtil.wrap(e);
                            }
                        }
                    }
                    return new Pair<>(true, () -> groups);
                }
            }
        }
        AlwaysValue alwaysValue = pg.getAlwaysValue();
        // always_true routes to every existing table; always_false routes only to the prototype
        // table.
        if (alwaysValue == AlwaysValue.always_true) {
            return new Pair<>(true,
                    allTableShardingResultSupplier(pg, lazyTableCache.get()));
        }
        if (alwaysValue == AlwaysValue.always_false) {
            return new Pair<>(true, noneTableShardingResultSupplier(pg));
        }

        String[] shardingFields = config.getShardingFields();
        //~ 明确有效重新测试分片属性
        pg.reTestShardingEffectiveKeys(shardingFields);
        Set<ParameterKey> shardingEffectiveKeys = pg.shardingEffectiveKeys();
        List<ParameterKey> shardingParameters = new ArrayList<>(shardingEffectiveKeys.size());
        // Keeps only keys whose filter type the subclass treats as explicit and that have at least
        // one bound value.
        for (ParameterKey pk : shardingEffectiveKeys) {
            if (!isExplicitFilter(pk.getFilterType())) {
                continue;
            }
            List<Object> values = pg.get(pk);
            if (values == null || values.isEmpty()) {
                continue;
            }
            shardingParameters.add(pk);
        }

        // With no usable parameters, a spare reports that it cannot route, and a main strategy
        // that needs full values throws. Otherwise control falls through and lackingField routes
        // to every table.
        if (shardingParameters.isEmpty()) {
            if (spareStrategy) {
                return empty_spare_ret_value;
            } else if (fullShardingValueRequired) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AbstractShardingStrategy_2", "分片属性{0}必须有明确有效的条件.", Arrays.asList(shardingFields)));
            }
        }
        //~分片组合字段缺失条件
        boolean lackingField = shardingParameters.isEmpty();
        // Composite sharding needs a condition on every field. With fields [a,b] and conditions
        // only on a, the name set is {a}, whose size 1 is not 2, so the statement lacks a field.
        // Two conditions on a alone still lack b.
        if (shardingFields.length > 1) {
            Set<String> pkFieldNameSet = new HashSet<>(16);
            for (ParameterKey pk : shardingParameters) {
                pkFieldNameSet.add(pk.field);
            }
            if (pkFieldNameSet.size() != shardingFields.length) {
                lackingField = true;
                if (fullShardingValueRequired) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb", "AbstractShardingStrategy_4",
                            "分片组合属性{0}缺少条件,当前语句只含:{1}", Arrays.asList(shardingFields), pkFieldNameSet));
                }
            }
        }
        if (lackingField) {
            if (spareStrategy) {
                return empty_spare_ret_value;
            }
            // The false key lets shardingGroups try the spare strategies before it accepts every
            // table.
            return new Pair<>(false, allTableShardingResultSupplier(pg, lazyTableCache.get()));
        } else if (!spareStrategy && mc.isPerformanceMetricEnabled()) {
            mc.performanceMetric().setFullShardingCondition(true);
        }
        if (mc.isActionMetricEnabled()) {
            mc.actionMetric().stat(new ShardingParameterSpan(shardingParameters));
        }
        // The combiner maps each sharding index to the parameter combinations that land on it,
        // using the eq-cache lookup with the sharding field count. An empty map means no table
        // matches.
        ShardingParamsCombiner spCombiner = new ShardingParamsCombiner(shardingParameters, pg, shardingFields);
        Map<Long, List<ShardingParameter>> shardingMap = spCombiner.combineShardingParams((fts, vs) ->
                        shardingIndexUseEqCache(fts, vs, shardingFields.length)
                , this);
        if (shardingMap.isEmpty()) {
            return new Pair<>(true, noneTableShardingResultSupplier(pg));
        }

        Map<Long, String> shardingTableMap = new HashMap<>();
        StatementType statementType = pg.getStatementType();
        String originalTableName = this.config.getTable();
        switch (statementType) {
            case insert:
                // For a main table with PK indexing, all target indexes must resolve to one
                // database route. Indexes 1 and 2 routing to different routes raise
                // LimitedSQLException before anything is written.
                boolean mainAndIndexPK = isIndexPK() && config instanceof MainTableConfig;
                String dbRoute = null;
                if (mainAndIndexPK) {
                    Set<String> routes = new HashSet<>(10);
                    for (Long shardingIndex : shardingMap.keySet()) {
                        String indexDbRoute = config.getOptions().getIndexRoute().getRoute(shardingIndex);
                        routes.add(indexDbRoute);
                    }
                    // 分片索引路由到多个库时不允许写入
                    if (routes.size() > 1) {
                        StringBuilder msg = new StringBuilder(1024);
                        msg.append("Can not write more than one database: ").append(String.join(",", routes));
                        throw new LimitedSQLException(
                                XDBErrorCode.xdbMultiDBWrited, msg.toString());
                    }
                    dbRoute = routes.iterator().next();
                }

                TableManager tm = XDBConfig.getTableManager();
                TableName tn = TableName.of(originalTableName);
                // Inserts create any missing sharding table, so an insert never falls back to the
                // prototype table.
                for (Long shardingIndex : shardingMap.keySet()) {
                    String shardingTable = tn.getShardingTable(shardingIndex);
                    if (!tm.existTable(shardingTable)) {
                        try {
                            tm.createShardingTable(originalTableName, shardingIndex);
                        } catch (SQLException e) {
                            throw ExceptionUtil.wrap(e);
                        }
                    }
                    shardingTableMap.put(shardingIndex, shardingTable);
                    // Records the primary key's sharding index in the index store on the single
                    // route found above, and creates each group table's sharding table at the same
                    // index.
                    if (mainAndIndexPK) {
                        // 存储主键索引到索引库
                        indexPKStore.insertPKShardingIndex(dbRoute, originalTableName,
                                shardingIndex, pkField, config.getOptions().getIndexDefines(), pg);
                        // 创建索引分片表
                        for (String tb : ((MainTableConfig) config).getGroupTables()) {
                            TableName itn = TableName.of(tb);
                            if (!tm.existTable(itn.getShardingTable(shardingIndex))) {
                                try {
                                    tm.createShardingTable(tb, shardingIndex);
                                } catch (SQLException e) {
                                    throw ExceptionUtil.wrap(e);
                                }
                            }
                        }
                    } else if (this.config instanceof ChildrenTableConfig) {
                        // Caches the child row's PK value against its index. It takes the first
                        // value of the first key on the child's PK field, so an insert that does
                        // not bind that field fails here with NoSuchElementException.
                        Object currentTablePKValue =
                                pg.get(pg.keys(((ChildrenTableConfig) this.config).getPKField()).iterator().next()).get(0);
                        indexPKStore.setCache(originalTableName, shardingIndex, currentTablePKValue);
                    }
                }
                if (mc.isPerformanceMetricEnabled()) {
                    mc.performanceMetric().setFullShardingCondition(true);
                }
                break;
            case select:
            case delete:
            case update:
                // For queries, deletes and updates: when a hint context exists, missing sharding
                // tables are created; without one, a missing table is replaced by the prototype
                // table.
                tm = XDBConfig.getTableManager();
                tn = TableName.of(originalTableName);
                for (Long shardingIndex : shardingMap.keySet()) {
                    String shardingTable = tn.getShardingTable(shardingIndex);
                    if (ctx != null) {
                        if (tm.existTable(shardingTable)) {
                            //~ 分片表存在
                        } else {
                            try {
                                tm.createShardingTable(originalTableName, shardingIndex);
                            } catch (SQLException e) {
                                throw ExceptionUtil.wrap(e);
                            }
                        }
                    } else {
                        //~ 分片表不存在则使用原型表
                        if (!tm.existTable(shardingTable)) {
                            shardingTable = tn.getPrototypeTable();
                        }
                    }
                    shardingTableMap.put(shardingIndex, shardingTable);
                }
                break;
            // Statement types other than insert, select, delete and update are rejected.
            default:
                throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractShardingStrategy_6", "分片策略不支持的语句类型:{0}", statementType));
        }

        // Builds one group per sharding index. Values for the same key from different combinations
        // are merged without duplicates: combinations giving k=[1] and k=[2] yield k=[1,2].
        int i = 0;
        ShardingGroupTable[] groups = new ShardingGroupTable[shardingMap.size()];
        Iterator<Entry<Long, List<ShardingParameter>>> iterator = shardingMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Long, List<ShardingParameter>> entry = iterator.next();
            Long index = entry.getKey();
            String shardingTable = shardingTableMap.get(index);
            ShardingGroupTable group = new ShardingGroupTable(shardingTable);
            List<ShardingParameter> groupParams = entry.getValue();
            Map<ParameterKey, ShardingFieldValue> fieldValueMap = new HashMap<>(16);
            Set<ParameterKey> shardedPK = new HashSet<>(16);
            for (ShardingParameter sp : groupParams) {
                int j = 0;
                for (ParameterKey pk : sp.keys()) {
                    Object[] params = sp.getValue(j);
                    ShardingFieldValue fv = fieldValueMap.get(pk);
                    if (fv == null) {
                        fv = new ShardingFieldValue(pk, Arrays.asList(params));
                        group.addShardingFieldValue(fv);
                        fieldValueMap.put(pk, fv);
                    } else {
                        List<Object> vs = fv.getValues();
                        for (Object p : params) {
                            if (vs.indexOf(p) == -1) {
                                vs.add(p);
                            }
                        }
                    }
                    shardedPK.add(pk);
                    j++;
                }
            }
            // Keys that did not take part in sharding keep all their values from the params group.
            for (ParameterKey pk : pg.keys()) {
                if (!shardedPK.contains(pk)) {
                    group.addShardingFieldValue(new ShardingFieldValue(pk, pg));
                }
            }

            // A group that received fewer keys than there are sharding parameters is pointed at
            // the prototype table. The exception is one between_and or not_between_and key out of
            // two parameters, which keeps its sharding table.
            if (shardedPK.size() < shardingParameters.size()) {
                boolean betweenAnd = false;
                if (shardedPK.size() == 1 && shardingParameters.size() == 2) {
                    ParameterKey pk = shardedPK.iterator().next();
                    betweenAnd = pk.getFilterType() == FilterType.between_and
                            || pk.getFilterType() == FilterType.not_between_and;
                }
                if (!betweenAnd) {
                    group.setShardingTableAsPrototypeTable(
                            TableName.of(originalTableName).getPrototypeTable());
                }
            }
            groups[i++] = group;
        }
        return new Pair<>(true, () -> groups);
    }

    /**
     * An empty table list marks the group always_false and returns the no-table result, which
     * throws for inserts. Otherwise always_true is set at once, while the groups are built only
     * when the supplier runs. The hint context is attached only when it targets this table.
     */
    private Supplier<ShardingGroupTable[]> allTableShardingResultSupplier(ParamsGroup pg, String[] shardingTables) {
        if (shardingTables.length == 0) {
            pg.setAlwaysValue(AlwaysValue.always_false);
            return noneTableShardingResultSupplier(pg);
        }
        pg.setAlwaysValue(AlwaysValue.always_true);
        return () -> {
            MetricsCollector mc = MetricsCollector.getCurrent();
            if (mc.isActionMetricEnabled()) {
                mc.actionMetric().stat(ShardingAllSpan.INSTANCE);
            }
            ShardingHintContext ctx = ShardingHintContext.get();
            if (ctx != null && !ctx.isHintForTable(tableName.getOriginalName())) {
                ctx = null;
            }
            ShardingGroupTable[] ret = new ShardingGroupTable[shardingTables.length];
            for (int i = 0; i < shardingTables.length; i++) {
                ShardingGroupTable group = new ShardingGroupTable(shardingTables[i]);
                group.setShardingHintContext(ctx);
                for (ParameterKey pk : pg.keys()) {
                    group.addShardingFieldValue(new ShardingFieldValue(pk, pg));
                }
                ret[i] = group;
            }
            return ret;
        };
    }

    /**
     * For inserts, every path through this branch throws: first when any sharding field has no
     * key, then with a message naming the parent table for child strategies, and otherwise with a
     * generic message. Other statements get one group on the prototype table carrying every key of
     * the params group.
     */
    private Supplier<ShardingGroupTable[]> noneTableShardingResultSupplier(final ParamsGroup pg) {
        if (pg.getStatementType() == StatementType.insert) {
            boolean missShardingFields = false;
            for (String field : this.config.getShardingFields()) {
                if (pg.keys(field).isEmpty()) {
                    missShardingFields = true;
                }
            }
            if (missShardingFields) {
                throw new SQLShardingException("Insert sql miss sharding fields " + Arrays.asList(this.config.getShardingFields()) + ": " + pg);
            }
            ShardingHintContext ctx = ShardingHintContext.get();
            // The hint text is only appended to the exception messages, to help trace routing.
            String hint = ctx == null ? "" : ", with hint " + ctx.toString();
            if (this instanceof ChildrenStrategy) {
                String parentTable = ((ChildrenTableConfig) this.config).getParent().getTable();
                throw new SQLShardingException(
                        "Insert into " + this.config.getTable() + ", but no sharding data in parent table "
                                + parentTable + ": " + pg + hint);
            }
            throw new SQLShardingException("Insert find none shard table: " + pg + hint);
        }
        return () -> {
            ShardingGroupTable group = new ShardingGroupTable(this.tableName.getPrototypeTable());
            for (ParameterKey pk : pg.keys()) {
                group.addShardingFieldValue(new ShardingFieldValue(pk, pg));
            }
            group.setIfExistsShardingHintContext(this.tableName.getOriginalName());
            return new ShardingGroupTable[] { group };
        };
    }

    /**
     * Subclasses may return false to bypass shardingIndexEqCache, both for lookups and when
     * seeding it after a committed data move.
     */
    protected boolean isUseEqCache() {
        return true;
    }

    public boolean isIndexPK() {
        return indexPK;
    }

    public void setIndexPK(boolean indexPK) {
        this.indexPK = indexPK;
    }

    public boolean isIDSequence() {
        return IDSequence;
    }

    public void setIDSequence(boolean sequence) {
        this.IDSequence = sequence;
    }

    public String getPKField() {
        return pkField;
    }

    public IndexPKStore getIndexPKStore() {
        return this.indexPKStore;
    }

    /**
     * Stored lower-cased, so "FID" becomes "fid".
     */
    public void setPKField(String pkField) {
        this.pkField = pkField.toLowerCase();
    }

    /**
     * Only main table configs get spare strategies; the list is built once under the lock and
     * reused. Other configs get an empty list on every call.
     */
    public final List<SpareStrategy> getCreateSpareStrategies() {
        if (config instanceof MainTableConfig) {
            if (spareStrategies == null) {
                synchronized (spareStrategiesLock) {
                    if (spareStrategies == null) {
                        spareStrategies = Collections.unmodifiableList(createSpareStrategies());
                    }
                }
            }
            return spareStrategies;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Empty unless the config is a main table with PK indexing. The PK spare comes first, then one
     * IndexSpareStrategy per index define, and shardingGroups tries them in this order.
     */
    protected List<SpareStrategy> createSpareStrategies() {
        List<SpareStrategy> list = new ArrayList<>(2);
        if (config instanceof MainTableConfig && isIndexPK()) {
            list.add(new IndexPKSpareStrategy(pkField, this));
            IndexDefine[] indexDefines = config.getOptions().getIndexDefines();
            if (indexDefines != null && indexDefines.length > 0) {
                for (IndexDefine def : indexDefines) {
                    list.add(new IndexSpareStrategy(def.getField(), this));
                }
            }
        }
        return list;
    }

    //~ -----------------------------------------------------------------------------------------------------------------------------------------------
    //~ need override methods
    protected abstract void onInitConfig();

    /**
     * Maps filter types and values to sharding indexes; an empty array means no table matches.
     */
    public abstract long[] shardingIndex(FilterType[] filterTypes, Object[] values);

    @Override
    public abstract boolean isExplicitFilter(FilterType filterType);

    /**
     * Spare strategies skip clearing the eq cache, table names and index store and only pass the
     * call on; main and other strategies clear their own state first. The main table also clears
     * its group tables from the index store.
     */
    @Override
    public void clearCache() {
        if (!(this instanceof SpareStrategy)) {
            this.shardingIndexEqCache.clear();
            TableName.clear(this.config.getTable());
            if (this.config instanceof MainTableConfig) {
                this.indexPKStore.clear(((MainTableConfig) this.config).getGroupTables().toArray(new String[] {}));
            }
        }
        for (ShardingStrategy ss : this.getCreateSpareStrategies()) {
            ss.clearCache();
        }
    }

    /**
     * For a main table, points each moved row's PK at its new index in the index store, then
     * forwards the moves to the strategies of the child configs and to the spare strategies.
     */
    @Override
    public void onShardingDataMoved(List<ShardingDataMoveMeta> dmList) {
        if (!(this instanceof SpareStrategy) && config instanceof MainTableConfig) {
            String table = config.getTable();
            Iterator<ShardingDataMoveMeta> iter = dmList.iterator();
            while (iter.hasNext()) {
                ShardingDataMoveMeta dm = iter.next();
                indexPKStore.updatePKShardingIndex(table, dm.getToShardingIndex(), dm.getPKValue());
            }
            for (ShardingConfig sc : config.getChildrenConfigMap().values()) {
                sc.getShardingStrategy().onShardingDataMoved(dmList);
            }
        }
        for (ShardingStrategy ss : getCreateSpareStrategies()) {
            ss.onShardingDataMoved(dmList);
        }
    }

    /**
     * For a main table, seeds the eq cache with each row's new values mapped to its new index,
     * when the eq cache is in use, and caches the PK against that index. It then forwards the
     * moves to the child and spare strategies.
     */
    @Override
    public void onShardingDataMoveCommitted(List<ShardingDataMoveMeta> dmList, boolean receivedEventCall) {
        if (!(this instanceof SpareStrategy) && config instanceof MainTableConfig) {
            String table = config.getTable();
            Iterator<ShardingDataMoveMeta> iter = dmList.iterator();
            while (iter.hasNext()) {
                ShardingDataMoveMeta dm = iter.next();
                long toShardingIndex = dm.getToShardingIndex();
                if (isUseEqCache()) {
                    shardingIndexEqCache.set(dm.getNewValues(), toShardingIndex);
                }
                indexPKStore.setCache(table, toShardingIndex, dm.getPKValue());
            }
            for (ShardingConfig sc : config.getChildrenConfigMap().values()) {
                sc.getShardingStrategy().onShardingDataMoveCommitted(dmList, receivedEventCall);
            }
        }
        for (ShardingStrategy ss : getCreateSpareStrategies()) {
            ss.onShardingDataMoveCommitted(dmList, receivedEventCall);
        }
    }

    /**
     * The cache falls back to shardingIndex when it has no entry for these filter types and
     * values.
     */
    @Override
    public long[] shardingIndexUseEqCache(FilterType[] filterTypes, Object[] values, int shardingFieldCount) {
        if (isUseEqCache()) {
            return shardingIndexEqCache.get(filterTypes, values, shardingFieldCount, () -> shardingIndex(filterTypes, values));
        }
        return shardingIndex(filterTypes, values);
    }

}

/*
 * Holds the XDB runtime settings in two layers. Static fields are kept up to date by the
 * ConfigurationUtil observers in the static block. Instance fields belong to the one shared
 * XDBConfig reached through get(), and most of their defaults are read from JVM system properties
 * when that instance is built. The static setup methods take the pluggable parts (table manager
 * factory, sharding cache and config, connection provider, distributed lock, ID generator,
 * external supplier) and mostly hand them to the classes that own them. Enable flags and the web
 * timeout are read through Suppliers, so each call gets the supplier's current answer.
 */
package kd.bos.xdb;

import static kd.bos.xdb.XDBConstant.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

public class XDBConfig {

    /**
     * 属性请先定义在XDBConstant里
     */

    private final static XDBConfig instance = new XDBConfig();

    /**
     * Always returns the same instance, so a call to any instance setter changes the setting for
     * every caller. That instance is built during class loading, before the static fields further
     * down get their initial values. A non-numeric value in any system property parsed with
     * Integer.parseInt makes that construction throw NumberFormatException, so XDBConfig fails to
     * load with ExceptionInInitializerError.
     */
    public static XDBConfig get() {
        return instance;
    }

    /**
     * Starts as the default factory; setup replaces it only when it is given a non-null factory.
     */
    private static TableManagerFactory tmf = new DefaultTableManagerFactory();
    /**
     * Stays null until setup receives a non-null supplier; getXDBExternalSupplier hands out
     * whatever is stored here, null included.
     */
    private static Supplier<XDBExternal> xdbExternalSupplier;
    /**
     * Null until setupXDBEnable is called; isXDBEnabled reads a missing supplier as false.
     */
    private static Supplier<Boolean> xdbEnableSupplier;
    /**
     * Set either by the XDB_MERGE_STABLE_ENABLE observer or through the public setter, whichever
     * ran last.
     */
    private static Supplier<Boolean> mergeStableEnableSupplier;
    private static Supplier<Integer> webRequestTimeoutSupplier;
    //param中带有时间时，时间格式为KSQL格式
    private static boolean paramWithKSQLTimePattern = false;
    //参数是否使用OpenGauss填充器
    private static boolean paramUseOpenGaussFiller = true;
    //查询语句分表查询数量的上限
    private static int exceedShardingtableQueryLimit = 12;
    //是否将distinct转换为group by
    private static boolean distinctTransGroupby = false;
    //稳定性归并的exector的线程池Size
    private static int mergeStableParallelSize = 3;
    //流式归并的exector的线程池Size
    private static int mergeStreamParallelSize = 10;
    //stable和stream都需要进行单节点内分表的并发查询
    //对任务Range进行拆分，拆成logic*perSegSize个segNode
    //指定使用单独的线程池
    private static int mergePerSegSize = 3;
    /**
     * Per-store split count used alongside mergePerSegSize; its observer also raises any
     * configured value below 2 to 2.
     */
    private static int mergePerStoreSize = 10;
    /**
     * Driven by the XDB_MERGE_SEG_PARALLEL_EXECUTE key, whose string is
     * "xdb.merge.parallel.execute".
     */
    private static boolean mergeSegParallelExecute = true;
    //single连接允许跳过SQL解析
    private static boolean parseSkip = true;
    //忽略的单据实体编码
    private static Set<String> ignoreNotifyCacheNumbers = new HashSet<>();

    static {
        // Each observer registers a callback that writes the value it is given into the matching
        // static field. The second argument is the default for the key. A value written through a
        // setter is replaced the next time its callback runs.
        ConfigurationUtil.observeBoolean(XDB_PARAM_WITH_KSQL_TIME_PATTERN, false,
                v -> paramWithKSQLTimePattern = v);
        // Stored as given, with no lower or upper bound.
        ConfigurationUtil.observeInteger(XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT, 12,
                v -> exceedShardingtableQueryLimit = v);
        ConfigurationUtil.observeBoolean(XDB_DISTINCT_TRANS_GROUPBY, false,
                v -> distinctTransGroupby = v);

        //归并相关
        ConfigurationUtil.observeBoolean(XDB_MERGE_STABLE_ENABLE, true,
                v -> setMergeStableEnableSupplier(() -> v));
        // A value of 1 or less becomes 2, so 0 or 1 gives 2 and 5 stays 5. The merge-stable enable
        // observer just above wraps each value in a constant supplier, which replaces any supplier
        // installed through setMergeStableEnableSupplier.
        ConfigurationUtil.observeInteger(XDB_MERGE_STABLE_PARALLEL_SIZE, 3,
                v -> mergeStableParallelSize = v > 1 ? v : 2);
        // Unlike the neighbouring pool sizes, this one has no lower bound, so 0 or a negative
        // value is stored unchanged.
        ConfigurationUtil.observeInteger(XDB_MERGE_STREAM_PARALLEL_SIZE, 10,
                v -> mergeStreamParallelSize = v);
        // Same floor of 2 as the stable pool size: 1 becomes 2 and 4 stays 4.
        ConfigurationUtil.observeInteger(XDB_MERGE_PER_SEG_SIZE, 3,
                v -> mergePerSegSize = v > 1 ? v : 2);
        // A configured 1 becomes 2; the default stays 10.
        ConfigurationUtil.observeInteger(XDB_MERGE_PER_STORE_SIZE, 10,
                v -> mergePerStoreSize = v > 1 ? v : 2);
        ConfigurationUtil.observeBoolean(XDB_MERGE_SEG_PARALLEL_EXECUTE, true,
                v -> mergeSegParallelExecute = v);

        //是否允许跳过parse解析
        ConfigurationUtil.observeBoolean(XDB_PARSE_SKIP_ENABLE, true,
                v -> parseSkip = v);
        //忽略的单据编码，逗号分隔
        ConfigurationUtil.observeString(XDB_NOTIFY_CACHE_IGNORE_NUMBERS, "", numberStr -> {
            // A null or empty string leaves the current set in place; only a non-empty value
            // builds a new one.
            if (numberStr != null && numberStr.length() > 0) {
                // Splits on bare commas without trimming, so "A, B" gives "A" and " B". The set is
                // replaced as a whole rather than edited.
                ignoreNotifyCacheNumbers = new HashSet<>(Arrays.asList(numberStr.split(",")));
            }
        });
    }

    /**
     * A null tmf, dsp or external supplier keeps the value already in place.
     */
    public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory ssf, ShardingConfigProvider scp,
                             ConnectionProvider dsp, Supplier<XDBExternal> xdbExternalSupplier) {
        if (tmf != null)
            XDBConfig.tmf = tmf;
        if (xdbExternalSupplier != null) {
            XDBConfig.xdbExternalSupplier = xdbExternalSupplier;
        }
        // Called whatever ssf and scp are, null included.
        ShardingEngineFactory.setup(ssf, scp);
        if (dsp != null)
            ConnectionProvider.set(dsp);
    }

    /**
     * Only forwards the lock to DLockImpl; XDBConfig keeps no reference to it.
     */
    public static void setupDLock(DLock dlock) {
        DLockImpl.setupDLock(dlock);
    }

    public static void setupIDGenner(IDGenner genner) {
        IDUtil.setIDGenner(genner);
    }

    /**
     * 设置知道xdb开启的参数
     *
     * @param xdbEnableSupplier xdb是否启用
     */
    public static void setupXDBEnable(Supplier<Boolean> xdbEnableSupplier) {
        // Stores the supplier itself, not its value, so isXDBEnabled asks it again on every call;
        // passing null makes isXDBEnabled return false.
        XDBConfig.xdbEnableSupplier = xdbEnableSupplier;
    }

    public static Supplier<Boolean> getXDBEnableSupplier() {
        return xdbEnableSupplier;
    }

    /**
     * May return null until an observer callback or a setter has installed a supplier;
     * isMergeStableEnable treats null as false.
     */
    public static Supplier<Boolean> getMergeStableEnableSupplier() {
        return mergeStableEnableSupplier;
    }

    public static void setMergeStableEnableSupplier(Supplier<Boolean> mergeStableEnableSupplier) {
        XDBConfig.mergeStableEnableSupplier = mergeStableEnableSupplier;
    }

    /**
     * Asks the current factory on every call, so a factory installed later through setup takes
     * effect at once.
     */
    public static TableManager getTableManager() {
        return tmf.getTableManager();
    }

    public static ShardingSQLCache getShardingSQLCache() {
        return ShardingEngineFactory.getShardingSQLCache();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return ShardingEngineFactory.getShardingConfigProvider();
    }

    /**
     * Returns whatever ConnectionProvider.get gives and lets its checked Exception pass through.
     */
    public static ConnectionProvider getConnectionProvider() throws Exception {
        return ConnectionProvider.get();
    }

    static Supplier<XDBExternal> getXDBExternalSupplier() {
        return xdbExternalSupplier;
    }

    /**
     * Short-circuits, so get is called only once a supplier has been installed.
     */
    public static boolean isXDBEnabled() {
        return xdbEnableSupplier != null && xdbEnableSupplier.get();
    }

    //未设置超时来源时视为不限时
    public static int handleWebRequestTimeout() {
        // A supplier that returns 30 gives 30; with none installed the result is 2147483647.
        return webRequestTimeoutSupplier != null ? webRequestTimeoutSupplier.get() : Integer.MAX_VALUE;
    }

    public static void setupGovernTimeout(Supplier<Integer> webRequestTimeoutSupplier) {
        XDBConfig.webRequestTimeoutSupplier = webRequestTimeoutSupplier;
    }

    /**
     * 5 * 60 = 300 seconds by default.
     */
    private int queryTimeoutSeconds = 5 * 60;

    private int queryFetchSize = 1000;

    /**
     * Read once, when the shared instance is built; after that only setSingleParallelSize changes
     * it. The default is 3.
     */
    private int singleParallelSize = Integer.parseInt(System.getProperty(XDB_SINGLE_PARALLEL_SIZE, String.valueOf(3)));

    /**
     * Same one-time read as the single size, with a default of 12.
     */
    private int globalParallelSize = Integer.parseInt(System.getProperty(XDB_GLOBAL_PARALLEL_SIZE, String.valueOf(12)));

    private boolean enableParallelExecute = true;

    private boolean forceParallelConn = false;

    private boolean ignoreUnsupportedStatement = true;

    private boolean useKSQL = false;

    private int fetchSize = -1;

    //KSQL转换器
    private KSQLTransfer KSqlTransfer;

    private boolean devMode = false;

    private boolean pkSeg = false;

    /**
     * Starts at 10000 and changes only through setModMax.
     */
    private int modMax = 10000;

    private boolean enableSharding = false;

    private boolean shardingSameGroupTable = true;

    private boolean enableLogShardingSQL = true;

    private boolean enableLogNoShardingSQL = true;

    private boolean enableLogStat = true;

    private boolean spaceAsEmptyString = false;

    /**
     * Boolean.parseBoolean returns true only for "true" in any case. Any other set value, such as
     * "yes" or "1", turns mixed sharding off; an unset property leaves it on.
     */
    private boolean mixSharding = Boolean.parseBoolean(System.getProperty(XDB_MIXSHARDING, "true"));

    /**
     * The size defaults here are 10 * 1024 = 10240, each read once from its system property.
     */
    private int cacheDefaultSize = Integer.parseInt(System.getProperty(XDB_CACHE_DEFAULT_SIZE, String.valueOf(10 * 1024)));
    private int cacheShardingFieldValueSize = Integer.parseInt(System.getProperty(XDB_CACHE_SHARDINGFIELDVALUE_SIZE, String.valueOf(10 * 1024)));
    private int cachePKSize = Integer.parseInt(System.getProperty(XDB_CACHE_PK_SIZE, String.valueOf(10 * 1024)));
    /**
     * The default is 1024 * 1024 = 1048576.
     */
    private int cacheSqlMaxLength = Integer.parseInt(System.getProperty(XDB_CACHE_SQL_MAX_LENGTH, String.valueOf(1024 * 1024)));
    private int cacheSqlSize = Integer.parseInt(System.getProperty(XDB_CACHE_SQL_SIZE, String.valueOf(10 * 1024)));

    /**
     * Read once from system properties, defaulting to 2000 here and to 500 for updates below.
     */
    private int queryIndexBatchSize = Integer.parseInt(System.getProperty(XDB_QUERY_INDEX_BATCHSIZE, String.valueOf(2000)));

    private int updateIndexBatchSize = Integer.parseInt(System.getProperty(XDB_UPDATE_INDEX_BATCHSIZE, String.valueOf(500)));

    /**
     * Always reports false, and the matching setter discards its argument.
     */
    @Deprecated
    public boolean isEnableLogOriginalSQL() {
        return false;
    }

    @Deprecated
    public void setEnableLogOriginalSQL(boolean enableLogOriginalSQL) {
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    public boolean isEnableParallelExecute() {
        return enableParallelExecute;
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
        this.enableParallelExecute = enableParallelExecute;
    }

    public boolean isForceParallelConn() {
        return forceParallelConn;
    }

    public void setForceParallelConn(boolean forceParallelConn) {
        this.forceParallelConn = forceParallelConn;
    }

    public KSQLTransfer getKSqlTransfer() {
        return KSqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer KSqlTransfer) {
        this.KSqlTransfer = KSqlTransfer;
    }

    public boolean isUseKSQL() {
        return useKSQL;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    public boolean isEnableLogShardingSQL() {
        return enableLogShardingSQL;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public boolean isEnableLogNoShardingSQL() {
        return enableLogNoShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public boolean isIgnoreUnsupportedStatement() {
        return ignoreUnsupportedStatement;
    }

    public void setIgnoreUnsupportedStatement(boolean ignoreUnsupportedStatement) {
        this.ignoreUnsupportedStatement = ignoreUnsupportedStatement;
    }

    public boolean isEnableSharding() {
        return enableSharding;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public boolean isEnableLogStat() {
        return enableLogStat;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public int getSingleParallelSize() {
        return singleParallelSize;
    }

    public void setSingleParallelSize(int singleParallelSize) {
        this.singleParallelSize = singleParallelSize;
    }

    public int getExceedShardingtableQueryLimit() {
        return exceedShardingtableQueryLimit;
    }

    /**
     * An instance method that writes a static field: the limit applies to the whole process and is
     * replaced the next time the XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT observer runs.
     */
    public void setExceedShardingtableQueryLimit(int exceedShardingtableQueryLimit) {
        XDBConfig.exceedShardingtableQueryLimit = exceedShardingtableQueryLimit;
    }

    public int getGlobalParallelSize() {
        return globalParallelSize;
    }

    public void setGlobalParallelSize(int globalParallelSize) {
        this.globalParallelSize = globalParallelSize;
    }

    /**
     * Reads the supplier installed by the observer in the static block or by
     * setMergeStableEnableSupplier; returns false while none is set.
     */
    public static boolean isMergeStableEnable() {
        return mergeStableEnableSupplier != null && mergeStableEnableSupplier.get();
    }

    /**
     * The stable, per-seg and per-store sizes are always at least 2, because they start at 3, 3
     * and 10 and are only ever reassigned through the clamping callbacks.
     */
    public static int getMergeStableParallelSize() {
        return mergeStableParallelSize;
    }

    public static int getMergeStreamParallelSize() {
        return mergeStreamParallelSize;
    }

    public static int getMergePerSegSize() {
        return mergePerSegSize;
    }

    public static int getMergePerStoreSize() {
        return mergePerStoreSize;
    }

    public static boolean isMergeSegParallelExecute() {
        return mergeSegParallelExecute;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean isSpaceAsEmptyString() {
        return spaceAsEmptyString;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
        this.spaceAsEmptyString = spaceAsEmptyString;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public int getModMax() {
        return modMax;
    }

    public void setModMax(int modMax) {
        this.modMax = modMax;
    }

    public boolean isPkSeg() {
        return pkSeg;
    }

    public void setPkSeg(boolean pkSeg) {
        this.pkSeg = pkSeg;
    }

    public int getCacheSqlMaxLength() {
        return cacheSqlMaxLength;
    }

    public int getCacheSqlSize() {
        return cacheSqlSize;
    }

    public int getCacheDefaultSize() {
        return cacheDefaultSize;
    }

    public int getCachePKSize() {
        return cachePKSize;
    }

    public int getCacheShardingFieldValueSize() {
        return cacheShardingFieldValueSize;
    }

    public boolean isShardingSameGroupTable() {
        return shardingSameGroupTable;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
        this.shardingSameGroupTable = shardingSameGroupTable;
    }

    public boolean isMixSharding() {
        return mixSharding;
    }

    public void setMixSharding(boolean mixSharding) {
        this.mixSharding = mixSharding;
    }

    public static boolean isParamWithKSQLTimePattern() {
        return paramWithKSQLTimePattern;
    }

    public static boolean isDistinctTransGroupby() {
        return distinctTransGroupby;
    }

    public static boolean paramUseOpenGaussFiller() {
        return paramUseOpenGaussFiller;
    }

    public int getQueryIndexBatchSize() {
        return queryIndexBatchSize;
    }

    public int getUpdateIndexBatchSize() {
        return updateIndexBatchSize;
    }

    /**
     * A static field behind instance accessors: setParseSkip changes it for every caller, and the
     * XDB_PARSE_SKIP_ENABLE observer can overwrite it.
     */
    public boolean isParseSkip() {
        return XDBConfig.parseSkip;
    }

    public void setParseSkip(boolean parseSkip) {
        XDBConfig.parseSkip = parseSkip;
    }

    //未配置忽略编码时，全部视为忽略
    public static boolean isNotifyCacheNumberIgnore(String number) {
        // With "A,B" configured, "A" gives true and "C" gives false. A null number against a
        // non-empty set gives false, since splitting never produces a null element.
        return ignoreNotifyCacheNumbers.isEmpty() || ignoreNotifyCacheNumbers.contains(number);
    }
}

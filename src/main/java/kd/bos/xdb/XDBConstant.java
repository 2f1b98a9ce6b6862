/*
 * Collects the string keys of XDB settings as interface constants, so each is implicitly public,
 * static and final, and XDBConfig reads them through a static import. Within XDBConfig, some keys
 * are watched by ConfigurationUtil observers that keep static fields current. Others are read with
 * System.getProperty only once, when the shared instance is built. Check which way a key is read
 * before relying on a runtime change to it.
 */
package kd.bos.xdb;

public interface XDBConstant {

    /**
     * XDBConfig's own enable check, isXDBEnabled, goes through the supplier passed to
     * setupXDBEnable rather than through this key.
     */
    String XDB_ENABLE = "xdb.enable";

    //指定历史表是否需要在表级别作分库分表
    //默认需要，除非评估确定无需分库分表，则可以关闭
    String XDB_MIXSHARDING = "xdb.mixSharding";

    //只有mixSharding=true有效，分库分表逻辑表是否需要放在同一个数据库分组
    String XDB_SHARDINGSAMEGROUPTABLE = "xdb.shardingSameGroupTable";

    String XDB_ENABLE_ACCOUNTIDS = "xdb.enable.accountids";

    /**
     * XDBConfig's devMode field starts false and changes only through setDevMode.
     */
    String XDB_DEVMODE = "xdb.devmode";

    //devMode模式下，是否开启精细化调度，如果是，则可以免部署其他组件
    @Deprecated
    String XDB_DEVMODE_RUNALONE = "xdb.devmode.runAlone";

    /**
     * XDBConfig's pkSeg and modMax fields start at false and 10000 and change only through their
     * setters.
     */
    @Deprecated
    String XDB_PKSEG = "xdb.pkseg";

    @Deprecated
    String XDB_MOD_MAX = "xdb.mod.max";

    /**
     * XDBConfig's sharding and non-sharding log flags both start true and change only through
     * their setters.
     */
    String XDB_LOG_SHARDING = "xdb.log.sharding";

    String XDB_LOG_NOSHARDING = "xdb.log.nosharding";

    //是否使用多连接并发执行SQL，默认关闭
    String XDB_FORCEPARALLELCONN = "xdb.forceParallelConn";

    //是否跨表分表merge的时候通过多线程并发执行
    String XDB_ENABLEPARALLELEXECUTE = "xdb.enableParallelExecute";

    /**
     * XDBConfig's original-SQL log getter always returns false, and its setter ignores its
     * argument.
     */
    @Deprecated
    String XDB_LOG_ORIGINAL = "xdb.log.original";

    /**
     * XDBConfig's stat-logging flag starts true and changes only through setEnableLogStat.
     */
    String XDB_LOG_STAT = "xdb.log.stat";

    String XDB_MVTASK_RUNNING_APPID = "xdb.mvtask.running.appid";

    String XDB_SHARDINGMOVING_THREADS = "xdb.shardingmoving.threads";

    String XDB_SHARDINGMOVING_PARALLEL_ENABLE = "xdb.shardingmoving.parallel.enable";

    String XDB_SHARDINGMOVING_PARALLEL_THREADS = "xdb.shardingmoving.parallel.threads";

    String XDB_SHARDINGMOVING_ENABLE = "xdb.shardingmoving.enable";

    String XDB_SHARDINGMOVING_INTERVAL = "xdb.shardingmoving.interval";

    String XDB_SHARDINGMOVING_BACKUP_ENABLE = "xdb.shardingmoving.backup.enable";

    String XDB_SHARDINGMOVING_ITEMS = "xdb.shardingmoving.items";

    String XDB_SHARDINGMOVING_DISABLE_QUICK = "xdb.shardingmoving.disable.quick";

    /**
     * XDBConfig reads these cache keys with System.getProperty once, when its shared instance is
     * built, and provides no setters for them.
     */
    String XDB_CACHE_SQL_MAX_LENGTH = "xdb.cache.sql.maxLength";

    String XDB_CACHE_DEFAULT_SIZE = "xdb.cache.default.size";

    String XDB_CACHE_SQL_SIZE = "xdb.cache.sql.size";

    String XDB_CACHE_SHARDINGFIELDVALUE_SIZE = "xdb.cache.shardingfieldvalue.size";

    String XDB_CACHE_PK_SIZE = "xdb.cache.pk.size";

    /**
     * Read once as system properties, with defaults of 2000 for queries and 500 for updates.
     */
    String XDB_QUERY_INDEX_BATCHSIZE = "xdb.query.index.batchsize";

    String XDB_UPDATE_INDEX_BATCHSIZE = "xdb.update.index.batchsize";

    /**
     * Observed by XDBConfig with a default of false.
     */
    String XDB_PARAM_WITH_KSQL_TIME_PATTERN = "xdb.param.withKSQLTimePattern";

    String XDB_PARAM_USEOPENGAUSSFILLER = "xdb.param.useOpenGaussFiller";

    /**
     * The single and global sizes are read once as system properties, defaulting to 3 and 12; a
     * non-numeric value stops XDBConfig from loading.
     */
    String XDB_SINGLE_PARALLEL_SIZE = "xdb.single.parallel_query_size";

    String XDB_GLOBAL_PARALLEL_SIZE = "xdb.global.parallel_query_size";

    //查询语句分表查询数量的上限
    String XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT = "xdb.exceed.shardingtable.query.limit";

    //是否将distinct转换为group by
    String XDB_DISTINCT_TRANS_GROUPBY = "xdb.distinct.trans.groupby";

    //是否使用贪婪归并来处理Orderby和OrderbyLimit
    String XDB_ORDERBY_USE_GREEDYSTREAM = "xdb.orderby.useGreedyStream";

    //归并相关
    String XDB_MERGE_STABLE_ENABLE = "xdb.merge.stable.enable";
    //stable需要进行多库的并发查询
    String XDB_MERGE_STABLE_PARALLEL_SIZE = "xdb.merge.stable.parallel.size";
    //stream需要进行多库的并发查询
    String XDB_MERGE_STREAM_PARALLEL_SIZE = "xdb.merge.stream.parallel.size";
    //指定sql执行是否seg级别并发，即在同一个store上是否可以并发执行sql查询
    String XDB_MERGE_SEG_PARALLEL_EXECUTE = "xdb.merge.parallel.execute";
    //stable和stream都需要进行单节点内分表的并发查询
    //对任务Range进行拆分，拆成logic*perSegSize个segNode
    //指定使用单独的线程池
    String XDB_MERGE_PER_SEG_SIZE = "xdb.merge.per.seg.size";
    /**
     * Observed by XDBConfig with a default of 10 and a floor of 2, so a configured 1 becomes 2.
     */
    String XDB_MERGE_PER_STORE_SIZE = "xdb.merge.per.store.size";

    //sorting排序计算，查询线程池(Core、max)配置
    String XDB_SORT_THREADPOOL_CORESIZE = "xdb.sort.threadpool.coresize";
    String XDB_SORT_THREADPOOL_MAXSIZE = "xdb.sort.threadpool.maxsize";
    String XDB_DLOCK_TYPE = "xdb.dlock.type";

    /**
     * Unlike the other constants, this is not a dotted "xdb." setting key.
     */
    String XDB_PROJECT_NAME = "bos-xdb";

    String XDB_MANAGER_CHECK_DUPLICATE = "xdb.manager.check.duplicate";

    // xdb 移库日志迁移开关
    String XDB_MANAGER_MOVING_LOG = "xdb.manager.moving.log";

    // 忽略数据库配置错误
    String XDB_MANAGER_IGNORE_CONFIG_ERROR = "xdb.manager.ignore_config_error";

    //快速索引表达式的快速查询条件行数
    String XDB_MOVING_FAST_INDEX_COUNT = "xdb.moving.fastIndex.count";

    //允许跳过路由解析
    String XDB_PARSE_SKIP_ENABLE = "xdb.parse.skip.enable";

    //忽略cache刷新的单据编码，逗号分隔
    String XDB_NOTIFY_CACHE_IGNORE_NUMBERS = "xdb.notify.cache.ignore.numbers";

    //对于无条件的单据是否按主键范围分片扫描数据，避免长事务, 跳过allowShardingField
    String XDB_UNCONDITION = "xdb.uncondition";

    //索引表不依赖zk
    String XDB_EXCLUDE_ZK = "xdb.exclude.zk";

    //索引表PK表心跳间隔
    String XDB_INDEXPK_HEART_TIME = "xdb.indexpk.heart.time";

    //索引表多久没哟id增长重刷version
    String XDB_INDEXPK_VERSION_TIMEOUT = "xdb.indexpk.version.timeout";

    //表结构缓存时间
    String XDB_TABLEVERSION_TIMEOUT = "xdb.tableversion.timeout";

    //是否开启XDBPERFORMANCEMETRICS
    String XDB_XPM_ENABLE = "xdb.xpm.enable";

    String XDB_XPM_IGNORECOLLECTORALL = "xdb.xpm.ignoreCollectorAll";

    String XDB_XPM_FILTER_ONLYSHARDINGQUERY = "xdb.xpm.filter.onlyShardingQuery";

    //配置告警
    String XDB_XPM_ALARM_ENABLE = "xdb.xpm.alarm.enable";

    String XDB_XPM_ALARM_SHARDINGTABLECOUNT = "xdb.xpm.alarm.shardingTableCount";

    String XDB_XPM_ALARM_TOTALSPENT = "xdb.xpm.alarm.totalSpent";

    String XDB_XPM_ALARM_EXECUTEERROR = "xdb.xpm.alarm.executeError";

    String XDB_XPM_ALARM_UPDATESHARDINGFIELD = "xdb.xpm.alarm.updateShardingField";

    String XDB_XPM_ALARM_DISTINCTSQLMETRIC = "xdb.xpm.alarm.distinctSqlMetric";

    String XDB_XPM_ALARM_TYPE = "xdb.xpm.alarm.type";

    //配置日志输出或加入队列
    String XDB_XPM_EXPORT_LOGEACHMETRICS = "xdb.xpm.export.logEachMetrics";

    String XDB_XPM_EXPORT_QUEUE = "xdb.xpm.export.queue";

    String XDB_XPM_EXPORT_INTERVAL = "xdb.xpm.export.interval";

    String XDB_XPM_EXPORT_TYPE = "xdb.xpm.export.type";

    //清理配置
    String XDB_XPM_CLEAN_ENABLE = "xdb.xpm.clean.enable";

    String XDB_XPM_CLEAN_TOPREMAIN = "xdb.xpm.clean.topRemain";

    String XDB_XPM_CLEAN_INTERVAL = "xdb.xpm.clean.interval";
}

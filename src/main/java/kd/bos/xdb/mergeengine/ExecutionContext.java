/*
 * Carries what one sharded SQL execution needs. The connection holder, metrics collector,
 * parallel-execution control and database route are read once, at construction, from the current
 * connection provider and extension context. They sit next to the sharding result, its per-shard
 * SQL infos and select feature, the original SQL, the manager flags, the transaction-write flag
 * and the query timeout. Everything is exposed through getters only.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * 执行SQL所需的上下文信息
 */
public class ExecutionContext {

    /**
     * 连接提供者
     */
    private final ParallelConnectionHolder connectionHolder;

    private final MetricsCollector metrics;

    /**
     * 并行执行任务控制接口
     */
    private ParallelExecuteContext parallelExecuteContext;

    /**
     * 数据库路由
     */
    private final String dbRoute;

    private ShardingResult shardingResult;

    private SQLInfo[] sqlInfos;

    private SelectFeature selectFeature;

    /**
     * 原始SQL
     */
    private String originalSQL;

    /**
     * 是否为功能类型SQL
     */
    private boolean forManager;

    private String forManagerRoute;

    /**
     * 是否已经在事务总写入了数据
     */
    private boolean writtenInTX;

    /**
     * 查询超时时间
     */
    private int queryTimeoutSeconds;

    /**
     * 构造执行上下文。
     * 
     * @param writtenInTX true - 当前连接处于事务中且已经写入数据
     */
    public ExecutionContext(ShardingResult shardingResult, String originalSQL,
            boolean forManager, String forManagerRoute,
            boolean writtenInTX, int queryTimeoutSeconds) {

        // Taken from the provider and current context at construction; the fields keep these
        // references for the life of this object.
        this.connectionHolder = ConnectionProvider.get().getConnectionHolder();
        this.metrics = MetricsCollector.getCurrent();

        this.parallelExecuteContext = ExtContext.getParallelExecuteContext();

        this.dbRoute = ExtContext.get().getDBRoute();

        this.shardingResult = shardingResult;
        // Cached from shardingResult here, so the getters return these same references rather than
        // asking the sharding result again.
        this.sqlInfos = shardingResult.getSQLInfos();
        this.selectFeature = shardingResult.getSelectFeature();

        this.originalSQL = originalSQL;
        this.forManager = forManager;
        this.writtenInTX = writtenInTX;
        this.queryTimeoutSeconds = queryTimeoutSeconds;

        this.forManagerRoute = forManagerRoute;
    }

    public ParallelConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public MetricsCollector getMetrics() {
        return metrics;
    }

    public ParallelExecuteContext getParallelExecuteContext() {
        return parallelExecuteContext;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public ShardingResult getShardingResult() {
        return shardingResult;
    }

    /**
     * Returns the context's own array, so a change made through it is seen by every other user of
     * this context.
     */
    public SQLInfo[] getSqlInfos() {
        return sqlInfos;
    }

    public SelectFeature getSelectFeature() {
        return selectFeature;
    }

    public String getOriginalSQL() {
        return originalSQL;
    }

    public boolean isForManager() {
        return forManager;
    }

    public String getForManagerRoute() {
        return forManagerRoute;
    }

    public boolean isWrittenInTX() {
        return writtenInTX;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }
}

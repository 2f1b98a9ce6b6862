/*
 * Runs SQL for the sharded data layer. Each call first translates the SQL (trans), then has the
 * sharding engine split it into per-shard SQLInfo entries, and swaps temp-table facades for real
 * tables. It then takes connections from XDBConnection and runs the statements, either serially or
 * on ParallelExecutor. Query results are merged through MergeManager or a merge engine. A write
 * may reach only one database route, unless it is DDL, EXEC or truncate. A thread-local stack of
 * manage contexts switches routing to a manager route. Each call owns an AutoCloseSet, which is
 * closed at the end with a rollback flag when a step failed.
 */
package kd.bos.xdb;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.KSQLIfExistsStatement;
import com.alibaba.druid.sql.ast.statement.SQLDDLStatement;
import com.alibaba.druid.sql.ast.statement.SQLEXECStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.thread.ShardingStats;
import kd.bos.util.StringUtils;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.engine.ShardingEngine;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.exception.XdbException;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.jdbc.statement.XDBStatement;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.MergeEngineFactory;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.parameter.batch.AbstractBatchFiller;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.manager.TemptableFacadeResolver;
import kd.bos.xdb.temptable.manager.TemptableManager;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 * Implements XDB by delegating to the static engine and config. All per-call state lives either in
 * local AutoCloseSets or in the thread-local manage-context stack, so one shared instance serves
 * every thread.
 */
public class XDBExecutor implements XDB, XDBLogable {

    /**
     * Per-thread stack of open manage contexts. withManageContext appends to it and each context's
     * close removes the last entry. A non-empty stack puts the thread in manager mode, and the
     * last entry's route, if set, overrides normal routing.
     */
    private static final ThreadLocal<LinkedList<XDBManageContext>> manageContextListTH = new ThreadLocal<>();

    private static final XDBConfig config = XDBConfig.get();

    private static final ShardingEngine engine = ShardingEngineFactory.get();

    /**
     * The shared instance; building it runs the constructor, which starts the exporter service
     * while this class is being initialised.
     */
    static final XDBExecutor instance = new XDBExecutor();

    protected XDBExecutor() {
        ExporterService.start();
    }

    /**
     * True only when XDB is enabled and the sharding config provider holds a config for the name;
     * nothing is parsed or executed.
     */
    @Override
    public boolean isSharding(String tableName) {
        return XDBConfig.isXDBEnabled() && XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
    }

    /**
     * Returns the SQL that would be run, without running it: the SQL is translated and sharded,
     * union branches are flattened, and the dialect rewrite is applied to each entry.
     */
    @Override
    public List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException {
        sql = trans(sql);
        ShardingResult sr = engine.sharding(sql, params);
        List<SQLInfo> ret = new ArrayList<>(4);
        // Union branches form a chain through getUnionShardingResult; the loop collects each
        // branch's SQLInfos in chain order and stops at the null after the last branch.
        if (sr.withUnion()) {
            do {
                ret.addAll(Arrays.asList(sr.getSQLInfos()));
                sr = sr.getUnionShardingResult();
            } while (null != sr);
        } else
            ret.addAll(Arrays.asList(sr.getSQLInfos()));
        for (SQLInfo si : ret) {
            // The rewrite is stored back into each SQLInfo, so callers receive SQL with the
            // no-sharding hint removed and, when KSQL is off, in the database dialect.
            si.setSql(markDialectSQL(si.getSql()));
        }
        return ret;
    }

    /**
     * 特殊类型语句（DDL/存储过程/truncate）允许多库写
     *
     * @return true-特殊语句允许多库写
     */
    private boolean isPermittedMultiWrited(ShardingResult... srs) {
        // Only the first result is inspected, so callers must pass at least one; in the batch path
        // every result comes from the same SQL text.
        StatementInfo statementInfo = srs[0].getStatementInfo();
        // A result with no statement info returns false, so the caller then applies the
        // single-route write check.
        if (statementInfo != null) {
            if (statementInfo.getStatementType().isDDL() ||
                    statementInfo.getStatementType() == StatementType.exec ||
                    statementInfo.getStatementType() == StatementType.truncate) {
                return true;
            }
            // An IF EXISTS wrapper qualifies only when its first inner statement is DDL or EXEC; a
            // wrapper around, for example, an UPDATE falls through to false.
            if (statementInfo.getStatementType() == StatementType.if_exists) {
                SQLStatement stmt = statementInfo.getSQLStatement();
                List<SQLStatement> sqlStatementList = ((KSQLIfExistsStatement) stmt).getStatements();
                if (!sqlStatementList.isEmpty()) {
                    SQLStatement sqlStatement = sqlStatementList.get(0);
                    if (sqlStatement instanceof SQLDDLStatement || sqlStatement instanceof SQLEXECStatement) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return String: SQL指向的数据库
     */
    private String checkMultiDBRouteWrited(ShardingResult... srs) {
        // 检查是否写多个库
        Set<String> routes = new HashSet<>();
        // Collects the distinct routes written to, counting an SQLInfo with an empty route as the
        // context's route. For example, one shard on route a and another on route b give a set of
        // size 2, which throws.
        for (ShardingResult sr : srs) {
            if (sr.getSQLInfos().length > 0) {
                for (SQLInfo sqlInfo : sr.getSQLInfos()) {
                    if (StringUtils.isNotEmpty(sqlInfo.getDbRoute()))
                        routes.add(sqlInfo.getDbRoute());
                    else
                        routes.add(ExtContext.get().getDBRoute());
                }
            }
        }
        if (routes.size() > 1) {
            // The listed SQL is capped at about 10240 characters. The inner break only ends the
            // current result's loop, so later results may still add a line each; the final
            // substring trims the text back to 10240 characters and adds an ellipsis.
            StringBuilder msg = new StringBuilder(1024);
            msg.append("Can not write more than one database: ").append(String.join(",", routes));
            msg.append("\r\n").append("[write-sql]").append("\r\n");
            StringBuilder sql = new StringBuilder(10240);
            for (ShardingResult sr : srs) {
                for (SQLInfo sqlInfo : sr.getSQLInfos()) {
                    sql.append(sqlInfo.getDbRoute()).append(":").append(sqlInfo.getSql()).append("\r\n");
                    if (sql.length() >= 10240) {
                        break;
                    }
                }
            }
            msg.append(sql.length() <= 10240 ? sql : sql.substring(0, 10240) + "...");
            throw new LimitedSQLException(XDBErrorCode.xdbMultiDBWrited, msg.toString());
        }
        // The callers here use this method only for its exception and ignore the returned route.
        return routes.iterator().next();
    }

    /**
     * 获取临时表门面解析器，上下文中没有临时表时返回null
     *
     * @return TemptableFacadeResolver
     */
    private TemptableFacadeResolver getTemptableFacadeResolver() {
        // Returns null when there is no facade context or its table list is empty; the
        // handleTemptable helpers treat null as nothing to replace.
        TemptableFacadeContext context = TemptableFacadeContexts.get();
        if (context != null && !context.isTableListEmpty()) {
            return new TemptableFacadeResolver(context, TemptableManager.get());
        } else {
            return null;
        }
    }

    /**
     * 仅用于处理单条SQL,包含参数的语句
     *
     * @param routeKey      分库路由key
     * @param facadeResolver 临时表门面解析器
     * @param sql            原SQL
     * @return String 替换后的SQL
     */
    private String handleTemptableSingle(String routeKey, TemptableFacadeResolver facadeResolver, String sql) {
        // Without a resolver the SQL is returned unchanged, so callers can pass the result of
        // getTemptableFacadeResolver directly.
        if (facadeResolver == null) {
            return sql;
        }
        return facadeResolver.resolve(routeKey, sql);
    }

    /**
     * 处理更新类语句，逐条替换其中的临时表门面
     *
     * @param dbRoute        分库路由
     * @param facadeResolver 临时表门面解析器
     * @param srs            分库分表结果
     */
    private void handleTemptableForUpdate(String dbRoute, TemptableFacadeResolver facadeResolver,
                                          ShardingResult... srs) {
        if (facadeResolver == null) {
            return;
        }
        // Every SQLInfo is resolved against the same dbRoute (the write route chosen by the
        // caller), including entries that the caller will later skip because they are on another
        // route.
        for (ShardingResult sr : srs) {
            for (SQLInfo sqlInfo : sr.getSQLInfos()) {
                String newSql = facadeResolver.resolve(dbRoute, sqlInfo.getSql());
                sqlInfo.setSql(newSql);
            }
        }
    }

    /**
     * 处理查询语句，逐条替换查询语句
     *
     * @param sr 分库分表结果
     */
    private void handleTemptableForQuery(ShardingResult sr) {
        // Unlike the write path, it builds its own resolver and resolves each SQLInfo against that
        // entry's own route, because one query may read shards on several routes.
        TemptableFacadeContext context = TemptableFacadeContexts.get();
        if (context == null || context.isTableListEmpty()) {
            return;
        }
        TemptableFacadeResolver resolver = new TemptableFacadeResolver(context, TemptableManager.get());
        for (SQLInfo sqlInfo : sr.getSQLInfos()) {
            String newSql = resolver.resolve(sqlInfo.getDbRoute(), sqlInfo.getSql());
            sqlInfo.setSql(newSql);
        }
    }

    /**
     * Translates and shards a SELECT, then runs it in one of three modes: stable-merge mode,
     * parallel union branches, or a single doQuery; the result is a merged ResultSet.
     */
    @Override
    public ResultSet query(String sql, Object... params) throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        String originalSQL = sql;
        sql = trans(sql);
        ShardingResult sr = engine.sharding(sql, params);
        // A null statement info is let through; only a parsed statement of a type other than
        // select is rejected. The message shows the translated SQL.
        if (sr.getStatementInfo() != null && sr.getStatementInfo().getStatementType() != StatementType.select)
            throw new XdbException("Query non select statement: " + sql);

        // Computed on the translated SQL and passed down to XDBConnection.requireConnection for
        // connection selection in every branch.
        boolean writtenInTX = ExtContext.writtenInTX(sql);

        // Facades are replaced before the stable-merge branch, so both execution modes see the
        // rewritten SQL.
        handleTemptableForQuery(sr);

        // Stable-merge mode hands all execution and merging to the merge engine, so the
        // AutoCloseSet and parallel code below are never used.
        if (XDBConfig.isMergeStableEnable()) {
            return doStableQuery(sr, originalSQL);
        }
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        // Read once on the calling thread, so every union branch and shard uses the same timeout.
        int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
        if (sr.withUnion()) {
            // union 查询，各分支并行执行后合并
            List<Pair<ShardingResult, ResultSet>> rss = new ArrayList<>();
            List<Future<Pair<ShardingResult, ResultSet>>> listFS = new ArrayList<>(2);
            ShardingResult unionSR = sr;
            // A first pass over the chain counts the branches so each ParallelTag knows the total.
            // For example, a chain of 3 results gives roundCount 3, and the tags get rounds 1, 2
            // and 3.
            int roundCount = 0;
            while (null != unionSR) {
                unionSR = unionSR.getUnionShardingResult();
                roundCount++;
            }
            unionSR = sr;
            int round = 0;
            AtomicInteger completedCount = new AtomicInteger();
            // Limits how many branches run at once to singleParallelSize. A permit is acquired on
            // the calling thread before each submit and released in the task's finally block, so
            // submission blocks once the limit is reached.
            Semaphore sp = new Semaphore(config.getSingleParallelSize());
            while (null != unionSR) {
                // The parallel context is read on the calling thread and handed to the worker
                // through setupParallelThreadContext, because the worker thread does not have it.
                ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
                // The lambda needs a variable that does not change, and unionSR is advanced after
                // the submit.
                ShardingResult cur = unionSR;
                ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount, completedCount);
                try {
                    sp.acquire();
                } catch (InterruptedException e) {
                    throw convertException(e);
                }
                Future<Pair<ShardingResult, ResultSet>> f =
                        ParallelExecutor
                                .submit(() -> {
                                    if (config.isEnableParallelExecute()) {
                                        ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
                                    }
                                    try {
                                        ResultSet rs =
                                                doQuery(cur, originalSQL, engine, autoCloseSet, queryTimeoutSeconds, tag,
                                                        mc,
                                                        writtenInTX);
                                        return new Pair<ShardingResult, ResultSet>(cur, rs);
                                    } finally {
                                        // Releasing in finally frees the permit and clears the
                                        // thread context even when the branch's query throws.
                                        sp.release();
                                        if (config.isEnableParallelExecute()) {
                                            ParallelExecutor.clearParallelThreadContext(tag);
                                        }
                                    }

                                });
                listFS.add(f);
                unionSR = unionSR.getUnionShardingResult();
            }
            try {
                // Futures are joined in submission order, so rss keeps the branches in chain order
                // for the union merge. The first failure, which the Future wraps, is converted
                // into an SQLException.
                for (Future<Pair<ShardingResult, ResultSet>> f : listFS) {
                    rss.add(f.get());
                }
            } catch (Exception e) {
                throw convertException(e);
            }

            // The union root's select feature is recorded in the metrics before the branch results
            // are merged.
            mc.sqlFeature().setSelectFeature(sr.getUnionRootSelectFeature());
            return MergeManager.union(engine.getShardingConfigProvider(), sr.getStatementInfo(), rss, sr.getParentStmt(),
                    sr.getSelectFeature(), sr.getUnionRootSelectFeature(), mc);
        } else {
            // A query without a union runs once on the calling thread with no parent tag.
            return doQuery(sr, originalSQL, engine, autoCloseSet, queryTimeoutSeconds, null, mc, writtenInTX);
        }
    }

    /**
     * Runs every SQLInfo of one sharding result and merges the ResultSets. Execution is serial for
     * a single SQLInfo or inside a manage context, and parallel otherwise. On failure everything
     * opened is closed with rollback; on success closing is left to the merged result.
     */
    private ResultSet doQuery(ShardingResult sr, String originalSQL, ShardingEngine engine, AutoCloseSet autoCloseSet,
                              int queryTimeoutSeconds, ParallelTag parentTag, MetricsCollector mc, boolean writtenInTX) throws SQLException {
        SQLInfo[] sqlInfos = sr.getSQLInfos();
        int roundCount = sqlInfos.length;
        List<ResultSet> rsList = new ArrayList<>(roundCount);
        // Inside a manage context the shards run one after another on this thread, so the manager
        // route held in this thread's context stays in effect.
        boolean forManager = isForManager();

        try {
            // 只有一条SQL或处于管理上下文时串行执行
            if (roundCount == 1 || forManager) {
                for (SQLInfo si : sqlInfos) {
                    XDBLog.logSharding(si, forManager, null);
                    Connection con = null;
                    try {
                        try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                            // The connection is assigned inside the argument list so the finally
                            // block can release it even if preparing or filling fails. The route
                            // is the manager route or the context route; the SQLInfo's own route
                            // is not passed here.
                            PreparedStatement ps = XDBPrepareStatement.get()
                                    .prepareStatement(autoCloseSet,
                                            con = XDBConnection.get().requireConnection(parentTag, isForManager(),
                                                    autoCloseSet, writtenInTX, originalSQL, getCurrentRoute(null)),
                                            si.getSql(), queryTimeoutSeconds, mc);
                            // The config flag picks the parameter filler. The OpenGauss-style
                            // filler is chosen by the current connection holder's database type;
                            // otherwise ParameterSetter fills the parameters.
                            if (XDBConfig.paramUseOpenGaussFiller()){
                                ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                        .fill(si.isShardingSQL(), ps, si.getParams());
                            }else {
                                ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                            }
                            ResultSet rs = ResultSetFactory.get(ps, null);
                            // 分片SQL先拉取结果
                            if (si.isShardingSQL()) {
                                // Rows of a sharded SQL are fetched through FetchedResultSet,
                                // using the configured fetch size, before the connection goes back
                                // in the finally block.
                                rs = FetchedResultSet.fetch(rs, config.getFetchSize());
                            }
                            rsList.add(rs);
                        }
                    } finally {
                        if (con != null) {
                            XDBConnection.get().releaseConnectionForQuery(getCurrentRoute(null), con,
                                    ConnectionProvider.get().getConnectionHolder());
                        }
                    }
                }
            } else {
                // The shard-count limit is checked only when a limit holder is set for the thread
                // and does not skip. For example, with a limit of 100, a query over 150 shards
                // throws before any task is submitted. The serial path above never checks it.
                if (ExceedShardingQueryLimit.get() != null && !ExceedShardingQueryLimit.get().isSkipExceedLimit()) {
                    if (roundCount > config.getExceedShardingtableQueryLimit()) {
                        throw new LimitedSQLException(XDBErrorCode.exceedShardingTableQueryLimit,
                                BosRes.get("bos-xdb", "XDBExecutor_1",
                                        "查询分片数量过载，请缩小范围进行查询，原始SQL:{0}，分片数量:{1}。",
                                        originalSQL, roundCount));
                    }
                }
                List<Future<ResultSet>> listFS = new ArrayList<>(roundCount);
                int round = 0;
                AtomicInteger completedCount = new AtomicInteger();
                ParallelExecuteContext pec = ExtContext.getParallelExecuteContext();
                // Two limits apply to each shard task: this per-query semaphore, and the global
                // parallel-size semaphore from XDBConnection. They are acquired in that order on
                // the caller and released in reverse order in the task's finally block.
                Semaphore sp = new Semaphore(config.getSingleParallelSize());

                for (SQLInfo si : sqlInfos) {
                    ParallelTag tag = new ParallelTag(autoCloseSet.parallelId(), ++round, roundCount, completedCount);
                    // The tag carries its SQLInfo, so the parallel thread context can tell which
                    // shard a worker is running.
                    tag.setSqlInfo(si);
                    Future<ResultSet> f;
                    try {
                        sp.acquire();
                        XDBConnection.getGlobalParallelSizeSemaphore().acquire();
                    } catch (InterruptedException e) {
                        throw convertException(e);
                    }
                    f = ParallelExecutor
                            .submit(() -> {
                                if (config.isEnableParallelExecute()) {
                                    ParallelExecutor.setupParallelThreadContext(tag, pec, mc);
                                }
                                // Records the original SQL and the total shard count for this
                                // worker's sharding statistics.
                                ShardingStats shardingStats = ShardingStats.create();
                                shardingStats.setOriginalSQL(originalSQL);
                                shardingStats.setShardingCount(roundCount);
                                Connection con = null;
                                try {
                                    try (StatTimeStamp ss = mc.collectExecuteSpentSync()) {
                                        PreparedStatement ps = XDBPrepareStatement.get()
                                                .prepareStatement(autoCloseSet,
                                                        con = XDBConnection.get().requireConnection(tag,
                                                                isForManager(), autoCloseSet, writtenInTX,
                                                                originalSQL, ExtContext.get().getDBRoute()), si.getSql(),
                                                        queryTimeoutSeconds, mc);
                                        if (XDBConfig.paramUseOpenGaussFiller()){
                                            ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                                    .fill(si.isShardingSQL(), ps, si.getParams());
                                        }else {
                                            ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                                        }
                                        ResultSet rs = ResultSetFactory.get(ps, null);
                                        // 分片SQL先拉取结果
                                        if (si.isShardingSQL()) {
                                            // As in the serial path, sharded rows are fetched
                                            // before the connection is released in finally.
                                            rs = FetchedResultSet.fetch(rs, config.getFetchSize());
                                        }
                                        return rs;
                                    }
                                } finally {
                                    if (con != null) {
                                        XDBConnection.get().releaseConnectionForQuery(con);
                                    }
                                    XDBConnection.getGlobalParallelSizeSemaphore().release();
                                    sp.release();
                                    if (config.isEnableParallelExecute()) {
                                        ParallelExecutor.clearParallelThreadContext(tag);
                                    }
                                }
                            });
                    listFS.add(f);
                }
                // Joined in shard order, so rsList lines up with sqlInfos. Any task failure ends
                // up in the catch below.
                for (Future<ResultSet> f : listFS) {
                    rsList.add(f.get());
                }
            }
        } catch (Exception e) {
            // On any failure every statement and connection registered during this query is closed
            // with rollback before the exception is converted.
            close(autoCloseSet, true);
            throw convertException(e);
        }
        // Closing is not done here; it is passed to MergeManager.merge as a callback, so the shard
        // statements stay open while the merged result is read.
        return MergeManager.merge(engine.getShardingConfigProvider(), sr.getStatementInfo(), () -> {
            close(autoCloseSet, false);
        }, rsList.toArray(new ResultSet[rsList.size()]), sr.getSelectFeature(), mc);
    }

    /**
     * Stable-merge mode: the merge engine chosen for this result runs and merges the shards using
     * the execution context.
     */
    private ResultSet doStableQuery(ShardingResult sr, String originalSQL) throws SQLException {
        return MergeEngineFactory.get(sr)
                .merge(createExecutionContext(sr, originalSQL));
    }

    private ExecutionContext createExecutionContext(ShardingResult sr, String originalSQL) throws SQLException {
        // Passes the manager flag, the innermost manager route, the timeout and writtenInTX;
        // writtenInTX is recomputed by translating the original SQL again.
        return new ExecutionContext(sr, originalSQL, isForManager(), forManagerRoute(),
                ExtContext.writtenInTX(trans(originalSQL)), QueryTimeoutImpl.getQueryTimeoutSeconds());
    }

    /**
     * Runs a write on a single route and returns the summed update count. Failures roll back the
     * AutoCloseSet; success closes it without rollback.
     */
    @Override
    public int update(String sql, Object... params) throws SQLException {
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        boolean rollback = false;
        int updateCount = 0;
        try {
            sql = trans(sql);
            ShardingResult sr = engine.sharding(sql, params);
            // DDL, EXEC and truncate may span routes; any other write that reaches two or more
            // routes throws LimitedSQLException before anything runs.
            boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
            if (!isPermittedMultiWrited) {
                checkMultiDBRouteWrited(sr);
            }
            int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
            MetricsCollector mc = MetricsCollector.getCurrent();
            String mainRoute = ExtContext.get().getDBRoute();
            // A permitted multi-route statement runs on the context's main route. Otherwise the
            // route is, in order: the manager route, then the first SQLInfo's route, then the
            // context route.
            String curRoute = isPermittedMultiWrited ? mainRoute : getCurrentRoute(sr);
            TemptableFacadeResolver resolver = getTemptableFacadeResolver();
            handleTemptableForUpdate(curRoute, resolver, sr);
            SQLInfo[] sqlInfos = sr.getSQLInfos();
            for (SQLInfo si : sqlInfos) {
                // Only SQLInfos on curRoute are executed. Others are skipped silently, including
                // shards on other routes of a permitted multi-write statement, for which curRoute
                // is the context route. Unsharded SQL runs on curRoute (the manage context's route).
                if (!si.isShardingSQL() || si.getDbRoute().equalsIgnoreCase(curRoute)) {
                    XDBLog.logSharding(si, isForManager());

                    try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                        // Each PreparedStatement is closed after its own execution; the connection
                        // is registered in autoCloseSet, which closes it in finally.
                        try (PreparedStatement ps = XDBPrepareStatement.get()
                                .prepareStatement(autoCloseSet,
                                        XDBConnection.get().requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute),
                                        si.getSql(), queryTimeoutSeconds, mc)) {
                            if (XDBConfig.paramUseOpenGaussFiller()){
                                ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                        .fill(si.isShardingSQL(), ps, si.getParams());
                            }else {
                                ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                            }
                            // Counts from every executed SQLInfo are added up. For example, two
                            // shards updating 3 and 2 rows return 5.
                            updateCount += ps.executeUpdate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Marks the failure so the finally block closes the connections with rollback.
            rollback = true;
            throw convertException(e);
        } finally {
            close(autoCloseSet, rollback);
        }
        return updateCount;
    }

    /**
     * Same routing and checks as update, but each statement goes through doExecute. The result is
     * the logical AND of the executed statements' results, and stays true when none ran.
     */
    @Override
    public boolean execute(String sql, Object... params) throws SQLException {
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        boolean rollback = false;
        boolean result = true;
        try {
            sql = trans(sql);
            ShardingResult sr = engine.sharding(sql, params);
            boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
            if (!isPermittedMultiWrited) {
                checkMultiDBRouteWrited(sr);
            }
            int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
            String mainRoute = ExtContext.get().getDBRoute();
            String curRoute = isPermittedMultiWrited ? mainRoute : getCurrentRoute(sr);
            TemptableFacadeResolver resolver = getTemptableFacadeResolver();
            handleTemptableForUpdate(curRoute, resolver, sr);
            SQLInfo[] sqlInfos = sr.getSQLInfos();
            for (SQLInfo si : sqlInfos) {
                if (!si.isShardingSQL() || si.getDbRoute().equalsIgnoreCase(curRoute)) {
                    XDBLog.logSharding(si, isForManager());

                    // Unlike update, the dialect rewrite is applied here before execution. The AND
                    // means a single false result makes the return value false.
                    result &= doExecute(si.isShardingSQL(), autoCloseSet, markDialectSQL(si.getSql()), si.getParams(),
                            XDBConnection.get().requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute), queryTimeoutSeconds);
                }
            }
        } catch (Exception e) {
            rollback = true;
            throw convertException(e);
        } finally {
            close(autoCloseSet, rollback);
        }
        return result;
    }

    /**
     * Runs one SQL on the given connection. Without parameters it uses a plain Statement; with
     * parameters it uses a PreparedStatement filled by the configured filler. The SQL is recorded
     * in metrics when action metrics are on.
     */
    private boolean doExecute(boolean shardingSQL, AutoCloseSet autoCloseSet, String sql, Object[] params, Connection con,
                              int queryTimeoutSeconds) throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        if (mc.isActionMetricEnabled()) {
            mc.collectSQL(sql);
        }
        if (params == null || params.length == 0) {
            try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                try (Statement stmt = XDBStatement.get().createStatement(autoCloseSet, con, queryTimeoutSeconds)) {
                    return stmt.execute(sql);
                }
            }
        } else {
            try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                try (PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet, con, sql, queryTimeoutSeconds, mc)) {
                    if (XDBConfig.paramUseOpenGaussFiller()){
                        ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                                .fill(shardingSQL, ps, params);
                    }else {
                        ParameterSetter.fill(shardingSQL, ps, params);
                    }
                    return ps.execute();
                }
            }
        }
    }

    /**
     * Batches one SQL over many parameter sets and returns one count per parameter set. A null or
     * empty list runs update once with no parameters; a single set runs update with that set. Both
     * return a one-element array.
     */
    @Override
    public int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[] {update(sql)};
        } else {
            if (paramsList.size() == 1) {
                return new int[] {update(sql, paramsList.get(0))};
            }
            MetricsCollector mc = MetricsCollector.getCurrent();
            AutoCloseSet autoCloseSet = new AutoCloseSet();
            boolean rollback = false;
            try {
                sql = trans(sql);
                // 上下文相关参数
                boolean isForManager = isForManager();
                int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();

                // 按每组参数进行分片
                ShardingResult[] srs = engine.batchSharding(sql, paramsList);
                DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
                TemptableFacadeResolver resolver = getTemptableFacadeResolver();
                // 没有分片结果时，按原SQL整批执行
                if (srs == null) {
                    // Unsharded case: the whole parameter list goes into one batch on one
                    // PreparedStatement on the current route, with no multi-route check.
                    XDBLog.logSharding(new SQLInfo(sql, paramsList.toArray(), false), isForManager);
                    String mainRoute = ExtContext.get().getDBRoute();
                    String curRoute = getCurrentRoute(null);
                    sql = handleTemptableSingle(curRoute, resolver, sql);
                    PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(autoCloseSet,
                            XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute),
                            sql, queryTimeoutSeconds, mc);
                    if (XDBConfig.paramUseOpenGaussFiller()){
                        ParameterFillerFactory.getBatchSetter(dbType, false, ps).fill(paramsList);
                    }else {
                        new ParameterSetter.BatchSetter(false, ps).fill(paramsList);
                    }
                    return ps.executeBatch();
                }
                boolean isPermittedMultiWrited = isPermittedMultiWrited(srs);
                if (!isPermittedMultiWrited) {
                    checkMultiDBRouteWrited(srs);
                }
                int paramsIndex = 0;
                // Statements are keyed by SQL text, so parameter sets that map to the same shard
                // SQL share one PreparedStatement and one JDBC batch.
                Map<String, PreparedStatement> psMap = new HashMap<>();
                Map<PreparedStatement, Integer> batchSeqMap = new HashMap<>();
                AtomicInteger batchSeq = new AtomicInteger();
                List<Statement> stmts = new ArrayList<>();
                Statement noParameterStmt = null;

                // Sized to the number of parameter sets, so the per-statement batch counts can be
                // added back to each original set.
                BatchUpdateResult bur;
                if (XDBConfig.paramUseOpenGaussFiller()){
                    bur = new BatchUpdateResult(srs.length, dbType, true);
                }else {
                    bur = new BatchUpdateResult(srs.length, false);
                }

                String mainRoute = ExtContext.get().getDBRoute();
                // The route comes from the first sharding result unless the statement may span
                // routes.
                String curRoute = isPermittedMultiWrited ? mainRoute : getCurrentRoute(srs[0]);
                handleTemptableForUpdate(curRoute, resolver, srs);
                for (ShardingResult sr : srs) {
                    SQLInfo[] sqlInfos = sr.getSQLInfos();
                    for (SQLInfo si : sqlInfos) {
                        // Entries are filtered only by route, so an SQLInfo whose route differs
                        // from curRoute is skipped without an error.
                        if (si.getDbRoute().equalsIgnoreCase(curRoute)) {
                            Object[] params = si.getParams();
                            if (params != null && params.length != 0) {
                                // The lambda cannot throw SQLException, so the checked exception
                                // is wrapped and caught by the outer catch. Logging of the batch
                                // sequence number happens only when a statement is created.
                                PreparedStatement stmt = psMap.computeIfAbsent(si.getSql(), key -> {
                                    try {
                                        PreparedStatement ps = XDBPrepareStatement.get()
                                                .prepareStatement(autoCloseSet,
                                                        XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute),
                                                        key, queryTimeoutSeconds, mc);
                                        stmts.add(ps);
                                        if (XDBLog.enableShardingOutSQL) {
                                            batchSeqMap.put(ps, batchSeq.incrementAndGet());
                                            XDBLog.logSharding(si, isForManager, "#batch-" + batchSeq.get() + " sql");
                                        }
                                        return ps;
                                    } catch (SQLException e) {
                                        throw ExceptionUtil.wrap(e);
                                    }
                                });
                                // bind must come before addBatch: addBatch reads the statement's
                                // first bound item to hold the shared setter and parameter list.
                                bur.bind(stmt, paramsIndex);
                                bur.addBatch(si.isShardingSQL(), stmt, params);
                            } else {
                                // Every parameterless SQL goes into one shared plain Statement as
                                // text, and each is bound to the current parameter-set index.
                                XDBLog.logSharding(si, isForManager);
                                String noParameterSQL = markDialectSQL(si.getSql());
                                if (noParameterStmt == null) {
                                    if (mc.isActionMetricEnabled()) {
                                        mc.collectSQL(noParameterSQL);
                                    }
                                    noParameterStmt = XDBStatement.get().createStatement(autoCloseSet,
                                            XDBConnection.get().requireConnection(autoCloseSet, isForManager, mainRoute, curRoute),
                                            queryTimeoutSeconds);
                                    stmts.add(noParameterStmt);
                                }
                                noParameterStmt.addBatch(noParameterSQL);
                                bur.bind(noParameterStmt, paramsIndex);
                            }
                        }
                    }
                    // Advances for every sharding result, even one with nothing on this route, so
                    // the index stays aligned with paramsList.
                    paramsIndex++;
                }
                // Statements run in creation order; each is closed in finally even if its
                // executeBatch throws.
                for (Statement stmt : stmts) {
                    try {
                        try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                            // Parameter lists are logged only for prepared statements, and only
                            // when sharding-SQL logging with parameters is on, non-sharding
                            // logging is off, and info logging is enabled.
                            if (XDBLog.enableShardingOutSQL && XDBLog.logWithParameter && stmt != noParameterStmt
                                    && !config.isEnableLogNoShardingSQL() && log.isInfoEnabled()) {
                                List<Object[]> pList = bur.getParamsList(stmt);
                                log.info("#batch-" + batchSeqMap.get(stmt) + " parameters(" + pList.size()
                                        + "): " + ArrayUtil.toParameterString(pList.toArray()));
                            }
                            bur.addBatchResult(stmt, stmt.executeBatch());
                        }
                    } finally {
                        stmt.close();
                    }
                }
                return bur.genBatchResult();
            } catch (Exception e) {
                rollback = true;
                throw convertException(e);
            } finally {
                close(autoCloseSet, rollback);
            }
        }
    }

    /*
     * 允许多库写的语句按数据源分别执行，其余语句在当前库内用一个Statement批量执行
     */
    @Override
    public int[] executeBatch(String sql) throws SQLException {
        // Runs an SQL with no parameter list as a batch and returns a single-element count array,
        // or an empty array when sharding yields no SQLInfo.
        try {
            sql = trans(sql);
            ShardingResult sr = engine.sharding(sql, null);
            SQLInfo[] sqlInfos = sr.getSQLInfos();

            if (sqlInfos.length == 0) {
                return new int[0];
            }

            boolean isPermittedMultiWrited = isPermittedMultiWrited(sr);
            if (isPermittedMultiWrited) {
                return executeBatchForMultiRoute(sr);
            }
            return executeBatchForSingleRoute(sql, sr);

        } catch (Exception e) {
            throw convertException(e);
        }
    }

    /**
     * Groups SQLInfos by route (an empty route means the main route) and runs each one on its own
     * through XDBExternal inside a new manage context. It returns one element counting the
     * executions that returned true; this is not a row count.
     */
    private int[] executeBatchForMultiRoute(ShardingResult sr) throws SQLException {
        SQLInfo[] sqlInfos = sr.getSQLInfos();
        String mainRoute = ExtContext.get().getDBRoute();
        // A HashMap, so the order in which routes run is not defined.
        Map<String, List<SQLInfo>> sqlInfoMap = new HashMap<>(2);
        // 将同一数据源的SQLInfo放在一起
        for (SQLInfo sqlInfo : sqlInfos) {
            String curRoute = StringUtils.isEmpty(sqlInfo.getDbRoute()) ? mainRoute : sqlInfo.getDbRoute();
            List<SQLInfo> sqlInfoList = sqlInfoMap.computeIfAbsent(curRoute, (key) -> new ArrayList<>());
            sqlInfoList.add(sqlInfo);
        }

        int ret = 0;
        for (Map.Entry<String, List<SQLInfo>> entry : sqlInfoMap.entrySet()) {
            String curRoute = entry.getKey();
            List<SQLInfo> sqlInfoList = entry.getValue();
            for (SQLInfo si : sqlInfoList) {
                XDBLog.logSharding(si, isForManager());

                Object[] params = si.getParams();
                String siSQL;
                // Parameters are inlined into the text because the statement is executed as a
                // plain SQL string.
                if (params != null && params.length != 0)
                    siSQL = SQLUtil.toSQLString(si.getSql(), params);
                else
                    siSQL = si.getSql();
                siSQL = markDialectSQL(siSQL);

                // The manage context is opened before the XDBExternal and both are closed in
                // reverse order when each statement finishes.
                try (XDBManageContext xm = XDB.get().withManageContext()) {
                    try (XDBExternal xdbe = XDBExternal.requiresNew("executeBatchForMultiRoute")) {
                        boolean executed = xdbe.execute(curRoute, siSQL);
                        ret += (executed ? 1 : 0);
                    }
                }
            }
        }
        return new int[] {ret};
    }

    /**
     * Adds every statement on the write route to one plain Statement and runs them as a single
     * JDBC batch. It returns one element: the batch's own array when that array has length 1,
     * otherwise the sum of the counts.
     */
    private int[] executeBatchForSingleRoute(String sql, ShardingResult sr) throws SQLException {
        AutoCloseSet autoCloseSet = new AutoCloseSet();
        int queryTimeoutSeconds = QueryTimeoutImpl.getQueryTimeoutSeconds();
        boolean rollback = false;
        MetricsCollector mc = MetricsCollector.getCurrent();
        try {
            checkMultiDBRouteWrited(sr);
            String mainRoute = ExtContext.get().getDBRoute();
            String curRoute = getCurrentRoute(sr);
            SQLInfo[] sqlInfos = sr.getSQLInfos();
            try (Statement stmt = XDBStatement.get()
                    .createStatement(autoCloseSet, XDBConnection.get()
                            .requireConnection(autoCloseSet, isForManager(), mainRoute, curRoute),
                            queryTimeoutSeconds)) {
                TemptableFacadeResolver resolver = getTemptableFacadeResolver();
                boolean collect = mc.isActionMetricEnabled();
                // 单条且未分片时直接使用原SQL
                SQLInfo first = sqlInfos[0];
                int shardingCount = 0;
                // A single unsharded SQLInfo uses the translated SQL passed in, not
                // first.getSql(); facades are resolved against curRoute.
                if (sqlInfos.length == 1 && first.isShardingSQL() == false) {
                    shardingCount++;
                    XDBLog.logSharding(first, isForManager());
                    String nsql = handleTemptableSingle(curRoute, resolver, sql);
                    nsql = markDialectSQL(nsql);
                    if (collect) {
                        mc.collectSQL(nsql);
                    }
                    stmt.addBatch(nsql);
                } else {
                    handleTemptableForUpdate(curRoute, resolver, sr);
                    for (SQLInfo si : sqlInfos) {
                        // Only sharded entries on the write route are added; shardingCount counts
                        // them.
                        if (si.getDbRoute().equalsIgnoreCase(curRoute)) {
                            shardingCount++;
                            XDBLog.logSharding(si, isForManager());
                            Object[] params = si.getParams();
                            String siSQL;
                            if (params != null && params.length != 0)
                                siSQL = SQLUtil.toSQLString(si.getSql(), params);
                            else
                                siSQL = si.getSql();
                            siSQL = markDialectSQL(siSQL);
                            if (collect) {
                                mc.collectSQL(siSQL);
                            }
                            stmt.addBatch(siSQL);
                        }
                    }
                }
                try (StatTimeStamp ss = mc.collectExecuteSpent()) {
                    // For example, three shard statements returning 2, 0 and 5 give {7}; a batch
                    // of one is returned unchanged.
                    int[] uc = stmt.executeBatch();
                    // 如果是单条的情况，则直接返回
                    if (uc.length == 1)
                        return uc;
                    else {
                        int ret = 0;
                        for (int j = 0; j < shardingCount && j < uc.length; j++) {
                            ret += uc[j];
                        }
                        return new int[] {ret};
                    }
                }
            }
        } catch (Exception e) {
            rollback = true;
            throw convertException(e);
        } finally {
            close(autoCloseSet, rollback);
            // Puts back the MetricsCollector captured at the start, even after a failure.
            MetricsCollector.setCurrent(mc);
        }
    }

    /**
     * Pushes a new manage context onto this thread's stack and returns it. Contexts must be closed
     * in reverse order of opening, because close always removes the last entry. The route starts
     * as null, so routing falls back to normal until setRoute is called.
     */
    @Override
    public XDBManageContext withManageContext() throws SQLException {
        MetricsCollector mc = MetricsCollector.getCurrent();
        XDBManageContext ctx = new XDBManageContext() {

            private String route;

            @Override
            public void close() {
                XDBExecutor.manageContextListTH.get().removeLast();
                // Closing also restores the collector that was current when the context opened.
                MetricsCollector.setCurrent(mc);
            }

            @Override
            public void setRoute(String dbRoute) {
                this.route = dbRoute;
            }

            @Override
            public String getRoute() {
                return route;
            }
        };
        LinkedList<XDBManageContext> ctxList = manageContextListTH.get();
        if (ctxList == null) {
            ctxList = new LinkedList<>();
            XDBExecutor.manageContextListTH.set(ctxList);
        }
        ctxList.add(ctx);
        // Marks SQL from this context as manager SQL in a sub-collector of the current metrics.
        mc.subCollector().sqlFeature().setManagerSQL(true);
        return ctx;
    }

    @Override
    public boolean atParallelThread() {
        // Detected from the thread's class: only threads created by ParallelExecutor count.
        return Thread.currentThread() instanceof ParallelExecutor.ParallelThread;
    }

    private final boolean isForManager() {
        LinkedList<XDBManageContext> ctxList = XDBExecutor.manageContextListTH.get();
        return ctxList != null && !ctxList.isEmpty();
    }

    private final String forManagerRoute() {
        if (isForManager()) {
            // The innermost, most recently opened context decides the route.
            XDBManageContext manageContext = XDBExecutor.manageContextListTH.get().getLast();
            return manageContext.getRoute();
        } else {
            return null;
        }
    }

    private final String getCurrentRoute(ShardingResult sr) {
        // The manager route wins when set. Otherwise a non-null result must hold at least one
        // SQLInfo, whose non-empty route is used. The context route is the fallback.
        if (isForManager() && null != forManagerRoute()) {
            return forManagerRoute();
        } else if (sr != null && !StringUtils.isEmpty(sr.getSQLInfos()[0].getDbRoute()))
            return sr.getSQLInfos()[0].getDbRoute();
        else
            return ExtContext.get().getDBRoute();
    }

    private void close(AutoCloseSet autoCloseSet, boolean rollback) throws SQLException {
        autoCloseSet.close(rollback);
    }

    private String markDialectSQL(String sql) {
        // The no-sharding hint is removed first. The dialect conversion then runs only when KSQL
        // mode is off; in KSQL mode the hint-free SQL is returned as is.
        sql = NoShardingHint.removeNoShardingSQL(sql);
        if (config.isUseKSQL()) {
            return sql;
        } else {
            return KSQL.dialect(sql);
        }
    }

    @Override
    public boolean existTable(String tableName) throws SQLException {
        return XDBConfig.getTableManager().existTable(tableName);
    }

    @Override
    public String[] getExistShardingTables(String tableName) throws SQLException {
        return XDBConfig.getTableManager().getShardingTable(tableName);
    }

    /**
     * In KSQL mode the SQL is not changed. Otherwise, when a transfer is configured, the SQL is
     * converted for the current database type and marked with the no-sharding hint. With no
     * transfer it is returned unchanged.
     */
    private String trans(String sql) throws SQLException {
        if (config.isUseKSQL())
            return sql;
        else {
            KSQLTransfer sqlTransfer = config.getKSqlTransfer();
            if (sqlTransfer != null) {
                DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
                return NoShardingHint.genNoShardingSQL(sqlTransfer.trans(sql, dbType));
            }
            return sql;
        }
    }

    /**
     * Maps each statement's JDBC batch counts back to the parameter sets that produced them,
     * building one total per parameter set.
     */
    private static class BatchUpdateResult {

        /**
         * One bound position: the parameter set index and the statement's batch index. Only a
         * statement's first item holds its setter and parameter list.
         */
        static class PItem {
            int paramsIndex;
            int batchIndex;
            ParameterSetter.BatchSetter setter0;
            List<Object[]> parmasList0;
        }

        static class PItemUseOpenGaussFiller {
            int paramsIndex;
            int batchIndex;
            AbstractBatchFiller setter0;
            List<Object[]> parmasList0;
        }

        /**
         * Next free batch position for each statement, starting at 0.
         */
        Map<Statement, Integer> batchIndexMap = new HashMap<>();
        /**
         * Holds each statement's executeBatch counts, in a ConcurrentHashMap.
         */
        Map<Statement, int[]> resultMap = new ConcurrentHashMap<>();

        Map<Statement, List<BatchUpdateResult.PItem>> piitemListMap = new HashMap<>();
        Map<Statement, List<PItemUseOpenGaussFiller>> pItemUseOpenGaussFillerListMap = new HashMap<>();

        // 总ret
        final int[] ret;

        final boolean useOpenGaussBatch;

        DBType dbType;


        BatchUpdateResult(int count, boolean useOpenGaussBatch) {
            this.ret = new int[count];
            this.useOpenGaussBatch = useOpenGaussBatch;
        }

        BatchUpdateResult(int count, DBType dbType, boolean useOpenGaussBatch) {
            this.ret = new int[count];
            this.dbType = dbType;
            this.useOpenGaussBatch = useOpenGaussBatch;
        }

        void bind(Statement stmt, int paramsIndex) {
            // Each bind takes the statement's next batch position. For example, statement A bound
            // for parameter sets 0 and 2 gets batch indexes 0 and 1.
            int batchIndex = batchIndexMap.computeIfAbsent(stmt, t -> 0);
            doBind(stmt, paramsIndex, batchIndex);
            batchIndex++;
            batchIndexMap.put(stmt, batchIndex);
        }


        void doBind(Statement stmt, int paramsIndex, int batchIndex) {
            if (useOpenGaussBatch){
                PItemUseOpenGaussFiller pitemUseOpenGauss = new PItemUseOpenGaussFiller();
                pitemUseOpenGauss.paramsIndex = paramsIndex;
                pitemUseOpenGauss.batchIndex = batchIndex;
                List<PItemUseOpenGaussFiller> piitemUseOpenGaussList = pItemUseOpenGaussFillerListMap.get(stmt);
                if (piitemUseOpenGaussList == null) {
                    piitemUseOpenGaussList = new ArrayList<>();
                    pItemUseOpenGaussFillerListMap.put(stmt, piitemUseOpenGaussList);
                }
                piitemUseOpenGaussList.add(pitemUseOpenGauss);
            }else {
                PItem pitem = new PItem();
                pitem.paramsIndex = paramsIndex;
                pitem.batchIndex = batchIndex;
                List<BatchUpdateResult.PItem> piitemList = piitemListMap.get(stmt);
                if (piitemList == null) {
                    piitemList = new ArrayList<>();
                    piitemListMap.put(stmt, piitemList);
                }
                piitemList.add(pitem);
            }
        }

        void addBatch(boolean isShardingSQL, PreparedStatement ps, Object[] params) throws SQLException {
            if (useOpenGaussBatch){
                // All parameter sets of one statement share the setter stored on its first bound
                // item, so the setter is created only once.
                PItemUseOpenGaussFiller pitemUseOpenGauss = pItemUseOpenGaussFillerListMap.get(ps).get(0);
                if (pitemUseOpenGauss.setter0 == null) {
                    pitemUseOpenGauss.setter0 = ParameterFillerFactory.getBatchSetter(dbType, isShardingSQL, ps);
                    pitemUseOpenGauss.parmasList0 = new ArrayList<>(256);
                }
                pitemUseOpenGauss.setter0.fill(params);
                pitemUseOpenGauss.parmasList0.add(params);
            }else {
                PItem pitem = piitemListMap.get(ps).get(0);
                if (pitem.setter0 == null) {
                    pitem.setter0 = new ParameterSetter.BatchSetter(isShardingSQL, ps);
                    pitem.parmasList0 = new ArrayList<>(256);
                }
                pitem.setter0.fill(params);
                pitem.parmasList0.add(params);
            }

        }

        /**
         * Reads the parameters stored on the statement's first item; it is used only for logging
         * prepared statements.
         */
        List<Object[]> getParamsList(Statement stmt) {
            return
                    useOpenGaussBatch ?
                            pItemUseOpenGaussFillerListMap.get(stmt).get(0).parmasList0 :
                            piitemListMap.get(stmt).get(0).parmasList0;
        }

        void addBatchResult(Statement stmt, int[] ret) {
            resultMap.put(stmt, ret);
        }

        int[] genBatchResult() {
            // For example, two parameter sets, with statement A bound as (0,0) and (1,1) and
            // returning {1,3}, give ret {1,3}. Every statement adds into the same ret array.
            Iterator<Map.Entry<Statement, int[]>> iterator = resultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Statement, int[]> e = iterator.next();
                Statement stmt = e.getKey();
                int[] uc = resultMap.get(stmt);
                // Statements whose batch returned an empty array add nothing.
                if (uc.length == 0) {
                    continue;
                }
                if (useOpenGaussBatch){
                    List<PItemUseOpenGaussFiller> piitemList = pItemUseOpenGaussFillerListMap.get(stmt);
                    for (PItemUseOpenGaussFiller item : piitemList) {
                        ret[item.paramsIndex] += uc[item.batchIndex];
                    }
                }else {
                    List<PItem> piitemList = piitemListMap.get(stmt);
                    for (PItem item : piitemList) {
                        ret[item.paramsIndex] += uc[item.batchIndex];
                    }
                }
            }
            return ret;
        }
    }

    @Override
    public QueryTimeout timeout(int seconds) {
        return QueryTimeoutImpl.timeout(seconds);
    }

    /**
     * Converts any exception into an SQLException through ExceptionUtil.as.
     */
    private SQLException convertException(Exception e) {
        return ExceptionUtil.as(SQLException.class, e);
    }

}

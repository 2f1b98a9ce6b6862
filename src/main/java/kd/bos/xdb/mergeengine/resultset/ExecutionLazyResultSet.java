/*
 * Runs the SQL statements of one ExecutionContext in batches and presents their JDBC result sets
 * as one lazily advancing sequence. The first call to next, getResultSet or getResultSetSet runs
 * init, which loads a first batch of up to mergeStableParallelSize statements, either in parallel
 * through ParallelExecutor or on the calling thread. As the caller advances, nextResultSet steps
 * through the batch and, outside stream mode, submits the following batch in the background once
 * preLoadSize is reached; getResultSetForFuture swaps that batch in when the current one runs out.
 * The counter last, shared by both loaders, marks the next statement to dispatch.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.ksql.KSQLThreadCache;
import kd.bos.ksql.shell.timeout.context.ThreadRouteKeyContext;
import kd.bos.thread.ShardingStats;
import kd.bos.util.StringUtils;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.ParallelExecutor;
import kd.bos.xdb.ParallelTag;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.ErrorClose;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.QueryConnHolder;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 * resultSet lazy load for a query split into several SQLInfos
 * @see UnionExecutionLazyResultSet
 */
public class ExecutionLazyResultSet implements  XDBLogable {

    private final long parallelId;//for fast finished tag

    private ExecutionContext executionContext;

    /**
     * Handed to every connection and statement request; cleared before each batch and closed with
     * true when a load or a wait for preloaded futures fails, before the error is rethrown as
     * SQLException.
     */
    private final ErrorClose errorClose ;
    /**
     * When true, doLoadResultSet dispatches every remaining statement in one batch and
     * nextResultSet never preloads.
     */
    private boolean isStream = false;
    /**
     * Index into getSqlInfos() of the next statement to dispatch; it only grows, advanced by both
     * doLoadResultSet and doLoadFutureResultSet.
     */
    private int last = 0;

    private ResultSet[] resultSets;

    /**
     * Index in resultSets of the next result set to move to. The current one is
     * resultSets[nextResultSetIndex-1].
     */
    private int nextResultSetIndex;

    private ResultSet resultSet;
    /**
     * Futures of the batch submitted ahead by nextResultSet; emptied once getResultSetForFuture
     * has taken their results.
     */
    private List<Future<ResultSet>> preLosdListFS;
    /**
     * True when statements remain beyond the last dispatched batch, that is when leftover >
     * loadRsCnt at that dispatch.
     */
    private boolean hasNextLoad;


    final int mergeStableParallelSize = XDBConfig.getMergeStableParallelSize();
    /**
     * Position at which the next batch is submitted: a stable size of 8 gives 8/2+1 = 5, so
     * stepping to the fifth result set starts the next batch; sizes of 3 or less give 2.
     */
    final int preLoadSize = mergeStableParallelSize > 3 ? mergeStableParallelSize/2+1 : 2;

    /**
     * Set after the first successful load so init loads only once; it stays false when there was
     * nothing to load, so init tries again on the next call.
     */
    private volatile boolean firstPrepare = false;
    public ExecutionLazyResultSet(ExecutionContext executionContext) {
        parallelId = IDUtil.id();
        this.executionContext = executionContext;
        this.errorClose= new ErrorClose(this.executionContext);
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    /**
     * Closes the current set and those not yet reached, then, if a preloaded batch is pending,
     * waits for it through getResultSetForFuture so its result sets are closed as well.
     */
    public void close() throws SQLException {
        if(resultSet!=null){
            resultSet.close();
            resultSet = null;
            for (int j = nextResultSetIndex; j < resultSets.length; j++) {
                if(resultSets[j]!=null && !resultSets[j].isClosed()){
                    resultSets[j].close();
                    resultSets[j] = null;
                }
            }
            resultSets = null;
        }

        // Without this wait, result sets of a batch still running in the background would not be
        // closed by this object.
        if(getResultSetForFuture()){
            for (int j = 0; j < resultSets.length; j++) {
                if(resultSets[j]!=null && !resultSets[j].isClosed()){
                    resultSets[j].close();
                    resultSets[j] = null;
                }
            }
            resultSets = null;
        }
    }


    public int getSqlsLength(){
        return executionContext.getSqlInfos().length;
    }

    public ResultSet getResultSet() throws SQLException {
        init();
        return resultSet;
    }

    public ResultSet[] getResultSetSet() throws SQLException {
        init();
        return resultSets;
    }

    /**
     * Returns the current set and advances once per element. Example, n=3 with two sets left: k=0
     * takes A and moves to B, k=1 takes B, the advance fails, and the array is cut to length 2.
     * When the last advance succeeds, the set it reached is current but not returned.
     */
    public ResultSet[] getResultSetSet(int n) throws SQLException {
        ResultSet[] returnResultSets = new ResultSet[n];
        for (int k = 0; k < n; k++) {
            returnResultSets[k] =  getResultSet();
            if(!nextResultSet()){
                ResultSet[] tempResultSets = new ResultSet[k+1];
                System.arraycopy(returnResultSets,0,tempResultSets,0, k+1);
                returnResultSets = tempResultSets;
                break;
            }
        }
        return  returnResultSets;
    }

    private void init() throws SQLException {
        if (!firstPrepare) {
            loadResultSet();
        }
    }

    /**
     * Reads from the current set; when it is exhausted, nextResultSet moves on, skipping sets
     * without rows, until one yields a row or none are left.
     */
    public boolean next() throws SQLException {
        init();
        if (resultSet.next()){
            return true;
        }

        while (nextResultSet()) {
            if (resultSet.next()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances within the loaded batch or, past its end, to the preloaded batch; returns false
     * when neither exists.
     */
    private boolean nextResultSet() throws SQLException{
        if (nextResultSetIndex<resultSets.length){
            resultSet = resultSets[nextResultSetIndex++];

            // Example: size 8 and preLoadSize 5; stepping to resultSets[4] makes
            // nextResultSetIndex 5 and submits the next batch while the remaining three are read.
            if (hasNextLoad && !isStream && nextResultSetIndex == preLoadSize) {//start preloading the next batch if stream is false
                Pair<Boolean, List<Future<ResultSet>>> pair = doLoadFutureResultSet();
                hasNextLoad = pair.getKey();
                preLosdListFS = pair.getValue();
            }
            return true;
        }else{
            return getResultSetForFuture();
        }
    }

    /**
     * Loads a batch synchronously and makes its first set current; when no statements remain it
     * returns false and resultSets becomes null.
     */
    public boolean loadResultSet() throws SQLException {
        Pair<Boolean, ResultSet[]> pair = doLoadResultSet();
        hasNextLoad = pair.getKey();
        resultSets = pair.getValue();
        if (resultSets != null) {
            resultSet = resultSets[0];
            nextResultSetIndex = 1;
            return true;
        }

        return false;
    }

    /**
     * wait until the preloaded result sets are complete
     */
    private boolean getResultSetForFuture() throws SQLException {
        // Waits on the futures in submission order, so the new batch keeps the order of the
        // statements.
        if(preLosdListFS!=null && !preLosdListFS.isEmpty()){
            try {
                List<ResultSet> rsList = new ArrayList<>(preLosdListFS.size());
                for (Future<ResultSet> f : preLosdListFS) {
                    rsList.add(f.get());
                }

                resultSets = rsList.toArray(new ResultSet[rsList.size()]);
                resultSet = resultSets[0];
                nextResultSetIndex = 1;
                // Emptied so that a later call, for example from close, does not swap the same
                // batch in again.
                preLosdListFS.clear();
                errorClose.clear();
                return true;
            } catch (Exception e) {
                errorClose.close(true);
                throw ExceptionUtil.as(SQLException.class, e);
            }
        }
        return false;
    }


    private Pair<Boolean, ResultSet[]> doLoadResultSet() throws SQLException {
        // Example: 20 statements, size 8, none dispatched yet: leftover is 20, loadRsCnt is 8, and
        // the returned flag is true because 20 > 8.
        int leftover = executionContext.getSqlInfos().length - last;
        if (leftover > 0) {
            int loadRsCnt = isStream ? leftover : Math.min(leftover,mergeStableParallelSize);
            List<ResultSet> rsList = new ArrayList<>(loadRsCnt);
            try {
                errorClose.clear();
                if(!executionContext.isForManager() && loadRsCnt != 1) { //single db or single sql use sync execute
                    List<Future<ResultSet>> listFS = new ArrayList<>(loadRsCnt);
                    // Starts at the number of statements dispatched before this batch and is
                    // passed to each ParallelTag together with the statement's 1-based position
                    // (last after its increment) and the total count.
                    AtomicInteger completedCount = new AtomicInteger(last);
                    // Bounds how many tasks of this batch hold a permit at once; asyncExecute
                    // takes the permit before submitting, so dispatch blocks on the calling thread
                    // when all permits are taken.
                    Semaphore sp = new Semaphore(XDBConfig.get().getSingleParallelSize());

                    for (int i = 0; i < loadRsCnt; i++) {
                        SQLInfo si = executionContext.getSqlInfos()[last++];
                        ParallelTag tag = new ParallelTag(parallelId, last, executionContext.getSqlInfos().length, completedCount);
                        tag.setSqlInfo(si);
                        listFS.add(asyncExecute(si, tag, sp));
                    }
                    // Blocks until every statement of the batch has run, collecting results in
                    // submission order.
                    for (Future<ResultSet> f : listFS) {
                        rsList.add(f.get());
                    }
                }else{
                    for (int i = 0; i < loadRsCnt; i++) {
                        SQLInfo si = executionContext.getSqlInfos()[last++];
                        rsList.add(syncExecute(si));
                    }
                }

                if(!firstPrepare) {
                    firstPrepare = true;
                }

                return new Pair<>(leftover > loadRsCnt, rsList.toArray(new ResultSet[rsList.size()]));
            } catch (Exception e) {
                errorClose.close(true);
                throw ExceptionUtil.as(SQLException.class, e);
            }

        }

        return new Pair<>(false, null);
    }


    /**
     * Dispatches like the parallel branch of doLoadResultSet but returns the futures without
     * waiting, so this batch runs while the current one is being read; it takes no isForManager or
     * single-statement path.
     */
    private Pair<Boolean, List<Future<ResultSet>>> doLoadFutureResultSet() throws SQLException {
        int leftover = executionContext.getSqlInfos().length - last;
        if (leftover > 0) {
            int loadRsCnt = Math.min(leftover,mergeStableParallelSize);
            try {
                errorClose.clear();
                List<Future<ResultSet>> listFS = new ArrayList<>(loadRsCnt);
                AtomicInteger completedCount = new AtomicInteger(last);
                Semaphore sp = new Semaphore(XDBConfig.get().getSingleParallelSize());

                for (int i = 0; i < loadRsCnt; i++) {
                    SQLInfo si = executionContext.getSqlInfos()[last++];
                    ParallelTag tag = new ParallelTag(parallelId, last, executionContext.getSqlInfos().length, completedCount);
                    tag.setSqlInfo(si);
                    listFS.add(asyncExecute(si, tag, sp));
                }
                return new Pair<>(leftover > loadRsCnt, listFS);
            } catch (Exception e) {
                errorClose.close(true);
                throw ExceptionUtil.as(SQLException.class, e);
            }

        }

        return new Pair<>(false, null);
    }

    /**
     * Runs one statement on the calling thread. It uses the statement's own route, or the main
     * route when that is empty, prepares the statement with the query timeout, fills the
     * parameters and wraps the result with a QueryConnHolder. The connection is released in
     * finally once the result set is built or the attempt has failed.
     */
    private ResultSet syncExecute(SQLInfo si) throws SQLException {

        XDBLog.logSharding(si,executionContext.isForManager(), null);
        Connection con = null;

        String mainRoute = ExtContext.get().getDBRoute();
        String curRoute = StringUtils.isEmpty(si.getDbRoute()) ? mainRoute : si.getDbRoute();
        try {
            try (StatTimeStamp ss = executionContext.getMetrics().collectExecuteSpent()) {
                PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(errorClose,
                        con = XDBConnection.get().requireConnection(null, executionContext, errorClose, mainRoute, curRoute),
                        si.getSql(),
                        executionContext.getQueryTimeoutSeconds(),
                        executionContext.getMetrics()
                );
                // The config switch selects a parameter filler for the current database type
                // instead of ParameterSetter.
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType()).fill(si.isShardingSQL(), ps, si.getParams());
                } else {
                    ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                }
                ResultSet rs = ResultSetFactory.get(ps, new QueryConnHolder(con, executionContext.getConnectionHolder(), curRoute));
                // Only results of sharding SQL are passed through FetchedResultSet.fetch with the
                // configured fetch size.
                if (si.isShardingSQL()) {
                    rs = FetchedResultSet.fetch(rs, XDBConfig.get().getFetchSize());
                }
                return rs;
            }
        }finally {
            if(con != null){
                XDBConnection.get().releaseConnectionForQuery(curRoute,con,executionContext.getConnectionHolder());
            }
        }
    }

    /**
     * Takes the batch permit and then the route's global permit on the calling thread, then
     * submits a task that does on a worker what syncExecute does; both permits and the connection
     * are released in the task's finally.
     */
    private Future<ResultSet> asyncExecute(SQLInfo si, ParallelTag tag, Semaphore sp) throws SQLException {
        String mainRoute = ExtContext.get().getDBRoute();
        String curRoute = StringUtils.isEmpty(si.getDbRoute()) ? mainRoute : si.getDbRoute();
        try {
            sp.acquire();
            XDBConnection.getGlobalParallelSizeSemaphore(curRoute).acquire();
        } catch (InterruptedException e) {
            throw ExceptionUtil.as(SQLException.class, e);
        }
        ParallelExecuteContext pec = executionContext.getParallelExecuteContext();
        // Read on the calling thread so the task can put the same values in place on the worker
        // thread.
        Object isCheck = KSQLThreadCache.get("check.selectAllColumn");
            ThreadRouteKeyContext routeKeyContext = ThreadRouteKeyContext.get();
        return ParallelExecutor.submit(() -> {

            // The parallel thread context is set up only when parallel execution is enabled, and
            // it is cleared under the same check in finally.
            if (XDBConfig.get().isEnableParallelExecute()) {
                ParallelExecutor.setupParallelThreadContext(tag, pec, executionContext.getMetrics());
            }

            ShardingStats shardingSql = ShardingStats.create();
            shardingSql.setOriginalSQL(executionContext.getOriginalSQL());
            shardingSql.setShardingCount(executionContext.getSqlInfos().length);
            Connection con = null;
            if (isCheck != null) {
                KSQLThreadCache.put("check.selectAllColumn", isCheck);
            }
            ThreadRouteKeyContext context = null;
            if (routeKeyContext != null) {
                context = ThreadRouteKeyContext.create(routeKeyContext.getRouteKey());
            }
            try (StatTimeStamp ss = executionContext.getMetrics().collectExecuteSpentSync()) {
                PreparedStatement ps = XDBPrepareStatement.get().prepareStatement(errorClose,
                        con = XDBConnection.get().requireConnection(tag,executionContext,errorClose, mainRoute,curRoute),
                        si.getSql(),
                        executionContext.getQueryTimeoutSeconds(),
                        executionContext.getMetrics()
                );
                if (XDBConfig.paramUseOpenGaussFiller()) {
                    ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType()).fill(si.isShardingSQL(), ps, si.getParams());
                } else {
                    ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
                }
                ResultSet rs = ResultSetFactory.get(ps, new QueryConnHolder(con,executionContext.getConnectionHolder(),curRoute));
                if (si.isShardingSQL() ) {
                    rs = FetchedResultSet.fetch(rs, XDBConfig.get().getFetchSize());
                }
                return rs;
            }finally {
                XDBConnection.get().releaseConnectionForQuery(curRoute,con,executionContext.getConnectionHolder());
                XDBConnection.getGlobalParallelSizeSemaphore(curRoute).release();
                sp.release();
                if (XDBConfig.get().isEnableParallelExecute()) {
                    ParallelExecutor.clearParallelThreadContext(tag, pec);
                }
                if(context != null){
                    context.close();
                }
            }
        });
    }

}

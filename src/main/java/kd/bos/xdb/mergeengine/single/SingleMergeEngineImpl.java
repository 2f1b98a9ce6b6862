/*
 * Executes one query on a single node and returns a result set that keeps its statement and
 * connection resources open until the caller closes it, or builds a lazily executed merge set for
 * the generic merge path. merge takes the first SQL info, prepares and fills a statement, then
 * layers fetch and offset wrappers over the driver result set. doMerge wraps an
 * ExecutionLazyResultSet in an IteratorMergeSet and hands it to topDecorate with a metrics span.
 */
package kd.bos.xdb.mergeengine.single;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLog;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.jdbc.connection.XDBConnection;
import kd.bos.xdb.jdbc.statement.XDBPrepareStatement;
import kd.bos.xdb.merge.ResultSetFactory;
import kd.bos.xdb.merge.WrapCloseResultSet;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.iterator.IteratorMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.parameter.ParameterFillerFactory;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.collector.StatTimeStamp;

/**
 * 单节点合并引擎
 *
 */
public class SingleMergeEngineImpl extends AbstractMergeEngine {
    @Override
    public ResultSet merge(ExecutionContext executionContext) throws SQLException {
        //需要等到返回的reusltset关闭后才能去释放connection,statement
        final AutoCloseSet autoCloseSet = new AutoCloseSet();
        MetricsCollector mc = executionContext.getMetrics();
        WrapCloseResultSet set;
        // Assigned inside the prepareStatement argument list, so if requireConnection throws it
        // stays null and the finally block releases nothing.
        Connection con = null;
        try (StatTimeStamp ss = mc.collectExecuteSpent()) {
            // Only the first SQL info is executed; any others in the context are not used here.
            SQLInfo si = executionContext.getSqlInfos()[0];
            XDBLog.logSharding(si, executionContext.isForManager(), null);
            PreparedStatement ps = XDBPrepareStatement.get()
                    .prepareStatement(autoCloseSet,
                            con = XDBConnection.get().requireConnection(executionContext, autoCloseSet),
                            si.getSql(), executionContext.getQueryTimeoutSeconds(), mc);
            //是否使用openGauss填充参数
            if (XDBConfig.paramUseOpenGaussFiller()) {
                // When the config flag is on, the filler is picked by the database type of the
                // current connection holder; both branches receive the sharding flag and the same
                // parameter list.
                ParameterFillerFactory.get(ConnectionProvider.get().getConnectionHolder().getDBType())
                        .fill(si.isShardingSQL(), ps, si.getParams());
            } else {
                ParameterSetter.fill(si.isShardingSQL(), ps, si.getParams());
            }
            ResultSet rs = ResultSetFactory.get(ps, null);
            if (si.isShardingSQL()) {
                // Sharding SQL results pass through FetchedResultSet.fetch with the configured
                // fetch size before any offset is applied.
                rs = FetchedResultSet.fetch(rs, XDBConfig.get()
                        .getFetchSize());
            }
            if (executionContext.getSelectFeature() != null &&
                    executionContext.getSelectFeature().hasLimit()) {
                // Offset skipping is wrapped outermost, so it acts on rows after the fetch step;
                // it is added only when a select feature exists and reports a limit.
                rs = new SkipResultSet(rs, executionContext.getSelectFeature()
                        .getOffset());
            }
            // Closing the returned set runs close on autoCloseSet with the same arguments the
            // error path uses.
            set = new WrapCloseResultSet(rs, () -> close(autoCloseSet, false));
        } catch (SQLException | RuntimeException e) {
            // No result set is handed out to close them, so what autoCloseSet holds is closed here.
            close(autoCloseSet, false);
            throw e;
        } finally {
            // Runs on success and failure alike whenever a connection was obtained.
            if (con != null) {
                XDBConnection.get()
                        .releaseConnectionForQuery(con, executionContext);
            }
        }
        return set;
    }

    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeSet iteratorMergeSet = new IteratorMergeSet(new ExecutionLazyResultSet(executionContext));
        MetricsCollector mc = MetricsCollector.getCurrent();
        MergeFeatureSpan mspan;
        // With performance metrics off a black-hole span is used, so topDecorate always receives a
        // non-null span; otherwise the span records IteratorMergeSet as the merge path and is
        // registered with the action metric.
        if (mc.isPerformanceMetricEnabled()) {
            mspan = new MergeFeatureSpan(sf);
            mspan.addMergePath(IteratorMergeSet.class.getSimpleName());
            mc.actionMetric()
                    .stat(mspan);
        } else {
            mspan = MergeFeatureSpan.blackHole();
        }
        return topDecorate(sf, iteratorMergeSet, mspan);
    }
}

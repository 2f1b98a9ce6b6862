/*
 * Runs a UNION query by giving each link of the sharding-result chain its own execution context
 * and merging them through one lazy union result set. When every link is UNION ALL the rows go to
 * UnionAllMergeSet; otherwise they pass through UnionMemoryQueryDataSet into UnionMergeSet. The
 * root's union select feature is recorded as the SQL feature in the current metrics.
 */
package kd.bos.xdb.mergeengine.union;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.UnionExecutionLazyResultSet;
import kd.bos.xdb.mergeengine.resultset.UnionMemoryQueryDataSet;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * union合并引擎的执行
 *
 */
public class UnionMergeEngineImpl extends AbstractMergeEngine {
    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        final ShardingResult rootShardingResult = executionContext.getShardingResult();
        // The merge mode for the whole chain is decided from the root's union select feature
        // alone.
        final boolean isAllUnionAll = rootShardingResult.getUnionRootSelectFeature()
                .isAllUnionAll();
        final List<ExecutionContext> unionConextList = new ArrayList<>(3);
        ShardingResult curShardingResult = rootShardingResult;
        // Walks getUnionShardingResult until null, so the list holds the root first and then each
        // linked result in chain order; the capacity of 3 is only an initial size.
        while (curShardingResult != null) {
            unionConextList.add(copyAndRestShardingResultContext(curShardingResult, executionContext));
            curShardingResult = curShardingResult.getUnionShardingResult();
        }
        //串联的所有sql都按需、惰性加载
        final UnionExecutionLazyResultSet unionLazyResultSet = new UnionExecutionLazyResultSet(
              unionConextList.toArray(new ExecutionContext[unionConextList.size()]));
        final MergeSet mergeSet;
        //仍采用distinct或unionall的方式去合
        if (isAllUnionAll) {
            mergeSet = new UnionAllMergeSet(unionLazyResultSet);
        } else {
            mergeSet = new UnionMergeSet(new UnionMemoryQueryDataSet(unionLazyResultSet));
        }
        //记录sqlfeature
        MetricsCollector.getCurrent().sqlFeature().setSelectFeature(rootShardingResult.getUnionRootSelectFeature());
        return mergeSet;
    }

    /**
     * Builds a context from this link's SQL infos, statement info and select feature, while the
     * original SQL, manager flag and route, transaction flag and query timeout all come from the
     * root context.
     */
    private ExecutionContext copyAndRestShardingResultContext(ShardingResult shardingResult,
                               ExecutionContext rootExecutionContext) throws SQLException {
          return new ExecutionContext(
                ShardingResult.shardingResult(shardingResult.getSQLInfos(),
                shardingResult.getStatementInfo(), shardingResult.getSelectFeature()),
                rootExecutionContext.getOriginalSQL(), rootExecutionContext.isForManager(),
                rootExecutionContext.getForManagerRoute(), rootExecutionContext.isWrittenInTX(),
                rootExecutionContext.getQueryTimeoutSeconds());
    }
}

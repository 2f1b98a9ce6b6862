package kd.bos.xdb.mergeengine.groupby;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.groupby.segmerge.GroupbyAndOrderbySameMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * Merge engine for GROUP BY and aggregates: the shards' groups are folded together and sorted by
 * the query's ORDER BY.
 */
public class GroupByMergeEngineImpl extends AbstractMergeEngine {

    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeSet mergeSet = new GroupbyAndOrderbySameMergeSet(new ExecutionLazyResultSet(executionContext), sf);
        return topDecorate(sf, mergeSet, mergeFeatureSpan(sf, GroupbyAndOrderbySameMergeSet.class.getSimpleName()));
    }
}

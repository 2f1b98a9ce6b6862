/*
 * Builds the merge set for ORDER BY queries. The shards' rows, read lazily from the execution
 * context, go with the select feature into an OrderBySegMergeSet. topDecorate then wraps it, with
 * a span named after that class.
 */
package kd.bos.xdb.mergeengine.orderby;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.orderby.segmerge.OrderBySegMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * Merge engine for ORDER BY: each shard returns sorted rows, and they are merged in order.
 */
public class OrderByMergeEngineImpl extends AbstractMergeEngine {

    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeSet mergeSet = new OrderBySegMergeSet(new ExecutionLazyResultSet(executionContext), sf);
        return topDecorate(sf, mergeSet, mergeFeatureSpan(sf, OrderBySegMergeSet.class.getSimpleName()));
    }
}

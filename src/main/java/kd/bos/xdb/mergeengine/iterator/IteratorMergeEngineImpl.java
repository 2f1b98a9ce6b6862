package kd.bos.xdb.mergeengine.iterator;

import java.sql.SQLException;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.mergeengine.AbstractMergeEngine;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * Merge engine for shard rows that need no sorting, grouping or de-duplication: they are read one
 * shard after another.
 */
public class IteratorMergeEngineImpl extends AbstractMergeEngine {

    @Override
    public MergeSet doMerge(ExecutionContext executionContext) throws SQLException {
        SelectFeature sf = executionContext.getSelectFeature();
        MergeSet mergeSet = new IteratorMergeSet(new ExecutionLazyResultSet(executionContext));
        return topDecorate(sf, mergeSet, mergeFeatureSpan(sf, IteratorMergeSet.class.getSimpleName()));
    }
}

/*
 * Picks the engine that merges shard result sets for a query, testing its features in a fixed
 * order. Union comes first, then single or non-sharding SQL. Only when more than one shard SQL
 * exists does it try group by, aggregate-only, distinct and order by. The iterator engine is the
 * fallback: a sharding query with ORDER BY but only one shard SQL goes there. Each engine is one
 * static instance returned to every caller.
 */
package kd.bos.xdb.mergeengine;

import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.mergeengine.distinct.DistinctMergeEngineImpl;
import kd.bos.xdb.mergeengine.groupby.GroupByMergeEngineImpl;
import kd.bos.xdb.mergeengine.iterator.IteratorMergeEngineImpl;
import kd.bos.xdb.mergeengine.orderby.OrderByMergeEngineImpl;
import kd.bos.xdb.mergeengine.single.SingleMergeEngineImpl;
import kd.bos.xdb.mergeengine.union.UnionMergeEngineImpl;

/**
 * 合并引擎工厂类，根据sql分布以及是否分片SQL等条件创建合并结果集的引擎
 */
public class MergeEngineFactory {

    private static final SingleMergeEngineImpl singleMergeEngine = new SingleMergeEngineImpl();

    private static final IteratorMergeEngineImpl iteratorMergeEngine = new IteratorMergeEngineImpl();

    private static final DistinctMergeEngineImpl distinctMergeEngine = new DistinctMergeEngineImpl();

    private static final GroupByMergeEngineImpl groupByMergeEngine = new GroupByMergeEngineImpl();

    private static final OrderByMergeEngineImpl orderByMergeEngine = new OrderByMergeEngineImpl();

    private static final UnionMergeEngineImpl unionMergeEngine = new UnionMergeEngineImpl();

    /**
     * 根据sql的信息及特征，创建合并引擎
     */
    public static MergeEngine get(ShardingResult shardingResult) {
        // union的合并引擎
        if (shardingResult.withUnion()) {
            // Union is tested before anything else, so a union query never reaches the checks
            // below.
            return unionMergeEngine;
        }

        SelectFeature selectFeature = shardingResult.getSelectFeature();

        /**
         * 如果SelectFeature为null，表示为非分片SQL；因此，针对当先SelectFeature，只考虑分片SQL的情况；
         */
        if (selectFeature == null || !shardingResult.getSQLInfos()[0].isShardingSQL()) {
            // Only the first SQL info's sharding flag is read, so getSQLInfos() must hold at least
            // one element.
            return singleMergeEngine;
        }

        // 如果是跨库的情况，则创建合并引擎
        if (shardingResult.getSQLInfos().length > 1) {
            /**
             * 1) 有分组的情况下，走分组合并引擎；
             */
            if (selectFeature.hasGroupBy()) {
                return groupByMergeEngine;
            }

            /**
             * 2) 只有聚合函数的情况下,走分组合并引擎； 需要设置分组的列、排序的列为空；
             */
            if (selectFeature.hasAggregate()) {
                // Aggregates without GROUP BY become a group-by merge: a GroupByInfo built from
                // the select items is set on the feature, which is changed in place, before
                // setGroupbyAndOrderbySame runs.
                selectFeature.setGroupByInfo(new GroupByInfo(selectFeature.getSelectItems()));
                selectFeature.setGroupbyAndOrderbySame();
                return groupByMergeEngine;
            }

            /**
             * 3) 有distinct的情况
             */
            if (selectFeature.hasDistinct()) {
                // Group by and aggregates are tested first, so a query with both DISTINCT and an
                // aggregate goes to the group-by engine.
                return distinctMergeEngine;
            }

            /**
             * 4)只有orderBy的情况下,走OrderByMergeEngine
             */
            if (selectFeature.hasOrderBy()) {
                // Reached only when the query has no group by, aggregate or distinct.
                return orderByMergeEngine;
            }
        }

        /**
         * 0)其他走IteratorMergeEngine
         */
        return iteratorMergeEngine;
    }

}

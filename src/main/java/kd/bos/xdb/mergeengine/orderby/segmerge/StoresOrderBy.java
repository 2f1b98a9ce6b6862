package kd.bos.xdb.mergeengine.orderby.segmerge;

import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.merge.feature.OrderByInfo;

/**
 * The rows of stores that are each sorted by the ORDER BY, merged into one sorted sequence.
 */
public class StoresOrderBy extends SetsOrderBy {

    public StoresOrderBy(Store[] stores, OrderByInfo orderByInfo) {
        setSources(sources(stores), comparator(orderByInfo));
    }
}

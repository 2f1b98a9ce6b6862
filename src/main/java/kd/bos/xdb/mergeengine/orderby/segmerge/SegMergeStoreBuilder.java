/*
 * Drains a SetsOrderBy into a new Store with the given row meta, writing the rows in merged order.
 * The SetsOrderBy is closed whether reading succeeds or fails.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.SQLException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.merge.feature.SelectFeature;

/**
 * Reads a merged sequence to its end into a store, in order, and closes the sequence.
 */
public class SegMergeStoreBuilder {

    private final SetsOrderBy setsOrderBy;

    private final RowMeta rowMeta;

    public SegMergeStoreBuilder(SetsOrderBy setsOrderBy, RowMeta rowMeta, SelectFeature sf) {
        this.setsOrderBy = setsOrderBy;
        this.rowMeta = rowMeta;
    }

    public Store build() {
        Store store = new Store(rowMeta);
        try {
            // The inner finally closes the sources even when reading fails. A SQLException from
            // reading or from closing then reaches the outer catch.
            try {
                while (setsOrderBy.hasNext()) {
                    store.write(setsOrderBy.next());
                }
            } finally {
                setsOrderBy.close();
            }
        } catch (SQLException e) {
            // The partly written store is closed before the failure is rethrown as AlgoException,
            // so the caller never receives it.
            store.close();
            throw new AlgoException(e);
        }
        return store;
    }
}

/*
 * A Store whose row meta has zero fields, for callers that need a store but have no rows; write
 * always throws.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;

/**
 * A store without rows or columns.
 */
public class EmptyStore extends Store {

    public EmptyStore() {
        super(new RowMeta(new Field[0]));
    }

    @Override
    public void write(Object[] row) {
        throw new UnsupportedOperationException("EmptyStore holds no rows");
    }
}

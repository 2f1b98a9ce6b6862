/* Stand-in for the platform's kd.bos.algo.dataset.store.Store (not served by any registry): only the members this project calls; rows are kept in memory. */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * Rows written in order and read back in the same order.
 */
public class Store {
    private final RowMeta rowMeta;
    private List<Object[]> rows = new ArrayList<>();

    public Store(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void write(Object[] row) {
        rows.add(row);
    }

    public Iterator<Object[]> iterator() {
        return rows.iterator();
    }

    /**
     * Drops the rows; an iterator taken before keeps what it had.
     */
    public void close() {
        rows = new ArrayList<>();
    }
}

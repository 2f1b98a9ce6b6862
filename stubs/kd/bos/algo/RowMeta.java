/* Stand-in for the platform's kd.bos.algo.RowMeta (not served by any registry): only the members this project calls. */
package kd.bos.algo;

/**
 * The fields of the rows in a store, in column order.
 */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }
}

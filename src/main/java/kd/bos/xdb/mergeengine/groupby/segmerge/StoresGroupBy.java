/*
 * Drains the rows of each non-null store into memory, closing each store once it is read, and
 * groups all the rows again with the inherited groupBy. The row meta of the first non-null store
 * supplies the field names and SQL types. Those build both the name index and the metadata passed
 * to groupBy. A SQLException from grouping is rethrown as AlgoException, because this constructor
 * declares none. With no non-null store, the sources are set empty.
 */
package kd.bos.xdb.mergeengine.groupby.segmerge;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSetMetaData;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * The grouped and aggregated rows of stores that already hold grouped rows of some shards. The
 * stores' columns carry aliases, so the GROUP BY items are found through the select items.
 */
public class StoresGroupBy extends AbstractSetsGroupBy {

    public StoresGroupBy(Store[] stores, SelectFeature sf) {
        List<Row> rows = new ArrayList<>();
        RowMeta rowMeta = null;
        for (Store store : stores) {
            if (store == null) {
                continue;
            }
            if (rowMeta == null) {
                rowMeta = store.getRowMeta();
            }
            Iterator<Object[]> it = store.iterator();
            while (it.hasNext()) {
                // The Object[] from the store's iterator goes to Row as it comes, with no copying
                // column by column.
                rows.add(new Row(it.next()));
            }
            store.close();
        }
        if (rowMeta == null) {
            setSources(new ArrayList<>(), null);
            return;
        }
        Field[] fields = rowMeta.getFields();
        String[] names = new String[fields.length];
        int[] types = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
            // Stores carry no JDBC metadata, so each field's data type supplies the SQL type code
            // for the metadata built below.
            types[i] = fields[i].getDataType().getSqlType();
        }
        try {
            groupBy(rows, sf, indexMap(names), new FetchedResultSetMetaData(names, types));
        } catch (SQLException e) {
            // The SQLException is wrapped because the constructor's signature throws none.
            throw new AlgoException(e);
        }
    }
}

/*
 * Reads every row of the non-null shard result sets into memory, then groups those rows with the
 * inherited groupBy. All the result sets are closed in a finally block, whether reading succeeds
 * or fails. Column metadata comes from the first non-null result set only, and every later set's
 * rows are read under that layout. With no non-null result set, the sources are set empty and
 * nothing is grouped.
 */
package kd.bos.xdb.mergeengine.groupby.segmerge;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSetMetaData;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * The grouped and aggregated rows of several shard result sets. All rows are read, and the result
 * sets closed, when this is built.
 */
public class ResultSetsGroupBy extends AbstractSetsGroupBy {

    public ResultSetsGroupBy(ResultSet[] resultSets, SelectFeature sf) throws SQLException {
        List<Row> rows = new ArrayList<>();
        ResultSetMetaData md = null;
        try {
            for (ResultSet rs : resultSets) {
                if (rs == null) {
                    continue;
                }
                if (md == null) {
                    // Only the first non-null set supplies metadata; the md check keeps later sets
                    // from replacing it.
                    md = new FetchedResultSetMetaData(rs.getMetaData());
                }
                // The width is read for each result set, so every row takes the column count of
                // the set it came from.
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Row row = new Row(n);
                    for (int i = 0; i < n; i++) {
                        // JDBC columns are 1-based and Row slots 0-based, so slot 0 holds column
                        // 1.
                        row.set(i, rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
        } finally {
            for (ResultSet rs : resultSets) {
                if (rs != null) {
                    rs.close();
                }
            }
        }
        if (md == null) {
            // The constructor returns here so that no labels are read from metadata that is null.
            setSources(new ArrayList<>(), null);
            return;
        }
        // Labels are stored in column order, so label i names Row slot i in the map that indexMap
        // builds.
        String[] labels = new String[md.getColumnCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = md.getColumnLabel(i + 1);
        }
        groupBy(rows, sf, indexMap(labels), md);
    }
}

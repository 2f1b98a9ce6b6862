/*
 * Reads every part of a UNION once, on the first next or getMetaData call, keeping only distinct
 * rows. A LinkedHashSet drops duplicates while keeping the order in which rows first appear. The
 * lazy result set is closed after loading, whether or not reading fails. Later next calls walk a
 * list of the distinct rows, and get reads the current one.
 */
package kd.bos.xdb.mergeengine.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.fetched.FetchedResultSetMetaData;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * All rows of the parts of a UNION, read into memory with duplicates removed, in the order they
 * first appear. The columns are those of the first part.
 */
public class UnionMemoryQueryDataSet {

    private final UnionExecutionLazyResultSet unionLazyResultSet;

    private ResultSetMetaData metaData;

    private List<Row> rows;

    private Iterator<Row> iterator;

    private Row current;

    public UnionMemoryQueryDataSet(UnionExecutionLazyResultSet unionLazyResultSet) {
        this.unionLazyResultSet = unionLazyResultSet;
    }

    private void load() throws SQLException {
        // A non-null rows list means load or close has already run, so the parts are read at most
        // once.
        if (rows != null) {
            return;
        }
        try {
            // This is taken before the first next, from the merge set exposed then, and describes
            // the columns of every row.
            metaData = new FetchedResultSetMetaData(unionLazyResultSet.getMergeSet().getMetaData());
            int n = metaData.getColumnCount();
            Set<Row> set = new LinkedHashSet<>();
            while (unionLazyResultSet.next()) {
                MergeSet part = unionLazyResultSet.getMergeSet();
                Row row = new Row(n);
                for (int i = 0; i < n; i++) {
                    // Every part is read with the first part's column count n, through 0-based
                    // get.
                    row.set(i, part.get(i, Object.class));
                }
                // finishSet is called before the row enters the set, where it is hashed and
                // compared by Row's equals and hashCode.
                row.finishSet();
                set.add(row);
            }
            rows = new ArrayList<>(set);
        } finally {
            // The finally block closes the lazy result set even when reading a part fails.
            unionLazyResultSet.close();
        }
        iterator = rows.iterator();
    }

    public boolean next() throws SQLException {
        load();
        if (iterator.hasNext()) {
            current = iterator.next();
            return true;
        }
        current = null;
        return false;
    }

    /**
     * A value of the current row; columnIndex starts at 0.
     */
    public Object get(int columnIndex) throws SQLException {
        if (current == null) {
            throw new SQLException("No current row");
        }
        if (columnIndex < 0 || columnIndex >= current.size()) {
            throw new SQLException("Column index out of range: " + (columnIndex + 1));
        }
        return current.get(columnIndex);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        load();
        return metaData;
    }

    public void close() throws SQLException {
        // An empty list makes load return at once, so next after close gives false instead of
        // reading the parts.
        rows = new ArrayList<>();
        iterator = rows.iterator();
        current = null;
        unionLazyResultSet.close();
    }
}

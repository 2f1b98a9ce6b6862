/*
 * Merges several row sources, each already sorted, into one sorted sequence. A priority queue
 * holds at most one head row per source; hasNext polls the smallest and, on the following call,
 * refills the queue from the source that row came from. Ties between equal rows keep source order.
 * The static helpers turn result sets, stores or lists into sources. comparator builds the ORDER
 * BY order and reads the current database type to place NULLs. setSources must run before the
 * first hasNext.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.groupby.ValueComparator;

/**
 * Rows of several sorted sources (result sets or stores) read as one sorted sequence. hasNext moves
 * to the next row and tells whether there is one; next and get read that row (get from index 0).
 * Without a comparator the sources are read one after another.
 */
public abstract class SetsOrderBy {

    /**
     * A source of rows; nextRow gives null at its end.
     */
    protected interface RowSource {
        /**
         * A null row ends the source for the merge, so no further row of that source is read
         * through hasNext.
         */
        Object[] nextRow() throws SQLException;

        void close() throws SQLException;
    }

    /**
     * One source's waiting row inside the queue; order is the source's position in the list and
     * breaks ties between equal rows.
     */
    private static final class Head {
        final int order;
        final RowSource source;
        /**
         * This is replaced by the source's next row each time the head is polled and refilled.
         */
        Object[] row;

        Head(int order, RowSource source) {
            this.order = order;
            this.source = source;
        }
    }

    /**
     * This starts empty, so hasNext before setSources returns false without touching any source.
     */
    private List<RowSource> sources = new ArrayList<>();

    private Comparator<Object[]> comparator;

    /**
     * The queue is built on the first hasNext, once the comparator and sources are fixed.
     */
    private PriorityQueue<Head> queue;

    /**
     * Next source to read without a comparator.
     */
    private int sourcePos;

    /**
     * This is the head polled by the previous hasNext. Only its source is read on the next call,
     * so each source has at most one row in the queue.
     */
    private Head last;

    private Object[] current;

    /**
     * started tells the first hasNext, which reads every source's first row, from later calls,
     * which read only last's source.
     */
    private boolean started;

    /**
     * Once set, hasNext returns false and close does nothing.
     */
    private boolean closed;

    protected void setSources(List<RowSource> sources, Comparator<Object[]> comparator) {
        this.sources = sources;
        this.comparator = comparator;
    }

    public boolean hasNext() throws SQLException {
        if (closed) {
            return false;
        }
        // With no comparator, the sources are concatenated in list order and the queue is never
        // built.
        if (comparator == null) {
            return nextInSequence();
        }
        if (!started) {
            started = true;
            // PriorityQueue rejects a capacity below 1, so an empty source list still gets
            // capacity 1.
            queue = new PriorityQueue<>(Math.max(1, sources.size()), (x, y) -> {
                int c = comparator.compare(x.row, y.row);
                // On a tie the lower source position wins: if sources 0 and 2 give equal rows,
                // source 0's row comes first.
                return c != 0 ? c : Integer.compare(x.order, y.order);
            });
            for (int i = 0; i < sources.size(); i++) {
                Head h = new Head(i, sources.get(i));
                // Each source's first row is read once here; sources that are already empty never
                // enter the queue.
                h.row = h.source.nextRow();
                if (h.row != null) {
                    queue.add(h);
                }
            }
        } else if (last != null) {
            // Only the source whose row was just handed out advances; every other head keeps its
            // row.
            last.row = last.source.nextRow();
            if (last.row != null) {
                queue.add(last);
            }
        }
        // poll gives null once every source is exhausted, and last then stays null, so later calls
        // keep returning false.
        last = queue.poll();
        current = last == null ? null : last.row;
        return current != null;
    }

    private boolean nextInSequence() throws SQLException {
        while (sourcePos < sources.size()) {
            // The current source is read until it gives null, then sourcePos moves on. After the
            // last source, every call returns false.
            Object[] row = sources.get(sourcePos).nextRow();
            if (row != null) {
                current = row;
                return true;
            }
            sourcePos++;
        }
        current = null;
        return false;
    }

    /**
     * The row hasNext moved to.
     */
    public Object[] next() {
        // This is null before the first hasNext, after the end, and after close.
        return current;
    }

    public Object get(int columnIndex) {
        // columnIndex is 0-based; with no current row the array access throws
        // NullPointerException.
        return current[columnIndex];
    }

    /**
     * Closes every source; the first failure is thrown after all were tried.
     */
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // closed is set before any source is closed, so a failing source still leaves the merge
        // closed and a repeated close a no-op.
        closed = true;
        current = null;
        SQLException error = null;
        for (RowSource s : sources) {
            try {
                s.close();
            } catch (SQLException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * The column count is read once. Each row is a new array filled by 1-based JDBC index, so slot
     * 0 holds column 1.
     */
    protected static RowSource source(ResultSet rs) throws SQLException {
        final int n = rs.getMetaData().getColumnCount();
        return new RowSource() {
            private boolean ended;

            @Override
            public Object[] nextRow() throws SQLException {
                // ended stops rs.next from being called again after the result set has ended or
                // been closed.
                if (ended || !rs.next()) {
                    ended = true;
                    return null;
                }
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                return row;
            }

            @Override
            public void close() throws SQLException {
                ended = true;
                rs.close();
            }
        };
    }

    /**
     * Null entries are skipped; the remaining result sets keep their array order, which decides
     * ties in the merge.
     */
    protected static List<RowSource> sources(ResultSet[] rss) throws SQLException {
        List<RowSource> list = new ArrayList<>(rss.length);
        for (ResultSet rs : rss) {
            if (rs != null) {
                list.add(source(rs));
            }
        }
        return list;
    }

    /**
     * The store's iterator feeds the rows, and closing this source closes the store.
     */
    protected static RowSource source(Store store) {
        return source(store.iterator(), store::close);
    }

    protected static List<RowSource> sources(Store[] stores) {
        List<RowSource> list = new ArrayList<>(stores.length);
        for (Store store : stores) {
            if (store != null) {
                list.add(source(store));
            }
        }
        return list;
    }

    protected static RowSource source(List<Object[]> rows) {
        // Nothing is held outside the list.
        return source(rows.iterator(), () -> {
        });
    }

    /**
     * A null from nextRow marks the end, matching the RowSource contract once the iterator has no
     * more elements.
     */
    private static RowSource source(Iterator<Object[]> it, Runnable onClose) {
        return new RowSource() {
            @Override
            public Object[] nextRow() {
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public void close() {
                onClose.run();
            }
        };
    }

    /**
     * Orders rows by the items' columns (their 1-based indexes must be set). NULL sorts as the
     * smallest value, or as the largest on Oracle-like and PostgreSQL-like databases, unless the
     * item says NULLS FIRST or NULLS LAST. Null info gives no order.
     */
    public static Comparator<Object[]> comparator(OrderByInfo orderByInfo) {
        // A null comparator makes hasNext concatenate the sources instead of merging them.
        if (orderByInfo == null || orderByInfo.getOrderByItems().isEmpty()) {
            return null;
        }
        List<OrderByInfo.OrderByItem> items = orderByInfo.getOrderByItems();
        final int n = items.size();
        final int[] idx = new int[n];
        final boolean[] asc = new boolean[n];
        final boolean[] nullsFirst = new boolean[n];
        boolean nullLargest = nullIsLargest();
        for (int i = 0; i < n; i++) {
            OrderByInfo.OrderByItem item = items.get(i);
            // The items' indexes must be resolved to 1-based columns before this runs; an index
            // below 1 fails at once.
            if (item.getIndex() < 1) {
                throw new IllegalStateException("The column of ORDER BY item " + item + " is not resolved");
            }
            idx[i] = item.getIndex() - 1;
            asc[i] = item.isAsc();
            // Without an explicit NULLS clause, nulls go first when asc differs from nullLargest.
            // ASC on a null-smallest database gives true, so nulls come first. DESC on Oracle
            // gives false != true, so nulls come first as well. ASC on Oracle gives false, so
            // nulls come last.
            nullsFirst[i] = item.getNullsFirst() != null ? item.getNullsFirst() : (asc[i] != nullLargest);
        }
        return (x, y) -> {
            for (int i = 0; i < n; i++) {
                Object a = x[idx[i]];
                Object b = y[idx[i]];
                int c;
                if (a == null || b == null) {
                    if (a == b) {
                        continue;
                    }
                    // Null placement is absolute: it does not flip with DESC.
                    c = a == null ? (nullsFirst[i] ? -1 : 1) : (nullsFirst[i] ? 1 : -1);
                    return c;
                }
                // ValueComparator decides only between non-null values; nulls were placed above.
                c = ValueComparator.compare(a, b);
                if (c != 0) {
                    // DESC negates only the non-null comparison, so the null placement chosen
                    // above stays where it is.
                    return asc[i] ? c : -c;
                }
            }
            // Rows equal on every item return 0, and the queue then breaks the tie by source
            // position.
            return 0;
        };
    }

    /**
     * The database type comes from the current connection holder. If reading it throws a
     * RuntimeException or gives null, NULL is treated as the smallest value.
     */
    private static boolean nullIsLargest() {
        DBType dbType;
        try {
            dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        } catch (RuntimeException e) {
            return false;
        }
        if (dbType == null) {
            return false;
        }
        switch (dbType) {
            case oracle:
            case dm:
            case yasdb:
            case oceanbase_oracle:
            case postgresql:
            case gs:
            case gs100:
            case gaussdb:
            case gauss200:
            case kingbase:
            case vastbase:
            case greenplum:
                return true;
            default:
                return false;
        }
    }
}

/*
 * Serves as the base for cursors that merge many sharded result sets in segments. It holds the
 * configured sizes, the shared sentinel and queue, the row layout and the final merged
 * SetsOrderBy. merge splits stores into groups of perStoreSize and combines each group into one
 * store through SegMergeStoreBuilder and the subclass's storesOrderBy, on the calling thread or on
 * SegMergeThreadPools. It repeats until at most perStoreSize stores remain. Subclasses set
 * executionLazyResultSet, sf, rowMeta and setsOrderBy in their init, and close and get then go
 * through setsOrderBy.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.resultset.AbstractMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * 每一层合并Store都封装成SetsOrderBy
 */
public abstract class AbstractSegMergeSet extends AbstractMergeSet implements XDBLogable {

    /**
     * Read from XDBConfig once per instance. streamSize caps the SQL count merged directly,
     * perSegSize is the number of result sets per segment store, and perStoreSize is the number of
     * stores combined per merge group.
     */
    protected final int streamSize;
    protected final int perSegSize;
    protected final int perStoreSize;

    protected ExecutionLazyResultSet executionLazyResultSet;

    protected ResultSetMetaData md;

    /**
     * When true, getMetaData in the subclasses returns md, which then holds the original result
     * set metadata.
     */
    protected boolean oracleSeriesSegMerge = false;

    protected RowMeta rowMeta;

    protected static final String ALIAS_PREFIX = "segmerge_";

    /**
     * Maps each 1-based column index to its segmerge_ alias; getRowMeta fills it.
     */
    protected Map<Integer, String> dataSetColAliasMap = new HashMap<>(16);

    /**
     * Static and shared by all instances; consumers recognise it by reference, not by content.
     */
    protected static final EmptyStore EOF_STORE = new EmptyStore();
    /**
     * Unbounded, so producers never wait on add; one consumer task drains it.
     */
    protected final BlockingQueue<Store> storeQueue = new LinkedBlockingQueue<>();

    protected SetsOrderBy setsOrderBy;

    public AbstractSegMergeSet() {
        streamSize = XDBConfig.getMergeStreamParallelSize();
        perSegSize = XDBConfig.getMergePerSegSize();
        perStoreSize = XDBConfig.getMergePerStoreSize();
    }

    protected Store[] merge(Store[] stores) throws SQLException {
        // With perStoreSize 3 and 10 stores, groups of 3, 3, 3 and 1 give 4 stores, then groups of
        // 3 and 1 give 2, which is returned. Each level shrinks the count only when perStoreSize
        // is at least 2.
        if (stores.length <= perStoreSize) {
            return stores;
        }
        List<Store[]> splitList = split(stores, perStoreSize);
        return merge(XDBConfig.isMergeSegParallelExecute() ? asyncMerge(splitList) : syncMerge(splitList));
    }

    private Store[] syncMerge(List<Store[]> storeArrayList) {
        Store[] segMerges = new Store[storeArrayList.size()];
        int i = 0;
        for (Store[] storeArray : storeArrayList) {
            // storesOrderBy lets the subclass decide whether each group is ordered or grouped.
            segMerges[i++] = new SegMergeStoreBuilder(storesOrderBy(storeArray), rowMeta, sf).build();
        }
        return segMerges;
    }

    /**
     * All groups are submitted first, then collected in submit order, so output order matches the
     * input groups. The first failed group is rethrown as SQLException, after the groups still
     * running are cancelled and the stores already built are closed.
     */
    private Store[] asyncMerge(List<Store[]> storeArrayList) throws SQLException {
        List<Future<Store>> listFS = new ArrayList<>(storeArrayList.size());
        for (Store[] storeArray : storeArrayList) {
            listFS.add(SegMergeThreadPools.submit(() -> new SegMergeStoreBuilder(storesOrderBy(storeArray), rowMeta, sf).build()));
        }
        Store[] segMerges = new Store[storeArrayList.size()];
        int i = 0;
        for (Future<Store> f : listFS) {
            try {
                segMerges[i++] = f.get();
            } catch (Exception e) {
                for (Future<Store> other : listFS) {
                    // cancel fails for tasks that already finished, so get returns at once with
                    // their store, or throws for the failed group.
                    if (!other.cancel(true)) {
                        try {
                            other.get().close();
                        } catch (Exception ignored) {
                            // a failed group has no store to close
                        }
                    }
                }
                throw ExceptionUtil.as(SQLException.class, e);
            }
        }
        return segMerges;
    }


    protected abstract SetsOrderBy storesOrderBy(Store[] stores);

    /**
     * Splits into consecutive groups of segSize in input order, with a shorter last group: 7 items
     * with segSize 3 give [0..2], [3..5] and [6]. Input no larger than segSize comes back as a
     * one-element list holding the same array.
     */
    protected List<DataSet[]> split(DataSet[] dataSets, int segSize) {
        if (dataSets.length <= segSize) {
            return Collections.singletonList(dataSets);
        }
        int n = dataSets.length;
        List<DataSet[]> ret = new ArrayList<>(n / segSize + 1);
        List<DataSet> list = new ArrayList<>(segSize);

        for (int i = 0; i < n; i++) {
            // At every nonzero multiple of segSize, the full buffer is emitted before the current
            // item is added.
            if ((i % segSize == 0) && (i != 0)) {
                ret.add(list.toArray(new DataSet[segSize]));
                list.clear();
            }
            list.add(dataSets[i]);
        }
        if (!list.isEmpty()) {
            ret.add(list.toArray(new DataSet[list.size()]));
        }
        return ret;
    }

    /**
     * Does the same grouping as the DataSet overload and is used by merge on stores.
     */
    protected List<Store[]> split(Store[] stores, int segSize) {
        if (stores.length <= segSize) {
            return Collections.singletonList(stores);
        }
        int n = stores.length;
        List<Store[]> ret = new ArrayList<>(n / segSize + 1);
        List<Store> list = new ArrayList<>(segSize);

        for (int i = 0; i < n; i++) {
            if ((i % segSize == 0) && (i != 0)) {
                ret.add(list.toArray(new Store[segSize]));
                list.clear();
            }
            list.add(stores[i]);
        }
        if (!list.isEmpty()) {
            ret.add(list.toArray(new Store[list.size()]));
        }
        return ret;
    }

    @Override
    public void close() throws SQLException {
        setsOrderBy.close();
    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(setsOrderBy.get(columnIndex), type);
    }


    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // Maps the lower-case name to its 1-based index, shifted to the 0-based index that
        // setsOrderBy.get expects.
        int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase());
        return get(columnIndex - 1, type);
    }

    protected RowMeta getRowMeta() {
        try {
            ResultSetMetaData meta = executionLazyResultSet.getResultSet().getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int sqlType = meta.getColumnType(i + 1);

                // Columns are renamed segmerge_0, segmerge_1 and so on by 0-based position, with
                // types taken from the SQL types in executionLazyResultSet.getResultSet()
                // metadata.
                String alais = ALIAS_PREFIX + i;

                dataSetColAliasMap.put(i + 1, ALIAS_PREFIX + i);
                fields[i] = new Field(alais, DataType.fromSqlType(sqlType), true);
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            // The SQLException is wrapped in the unchecked AlgoException because getRowMeta
            // declares no checked exception.
            throw new AlgoException(e);
        }
    }
}

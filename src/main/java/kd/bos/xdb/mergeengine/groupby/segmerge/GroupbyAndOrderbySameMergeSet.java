/*
 * Builds a merged cursor over many sharded SQL result sets when the grouping columns and the sort
 * columns match, so StoresGroupBy and ResultSetsGroupBy combine the rows instead of a database
 * sort. init picks one of three shapes from the SQL count. The first is a single streaming
 * ResultSetsGroupBy over every result set. The second is a fixed array of segment stores. The
 * third is a pipeline: the calling thread builds segment stores into storeQueue while a pooled
 * task groups them in batches, and the base class merge finishes the job. next copies each row
 * into curRow, which both get methods then read.
 */
package kd.bos.xdb.mergeengine.groupby.segmerge;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.dataset.store.Store;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.orderby.ReduceOrderByColumnResultSetMetaData;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.bos.xdb.mergeengine.orderby.segmerge.AbstractSegMergeSet;
import kd.bos.xdb.mergeengine.orderby.segmerge.SegMergeStoreBuilder;
import kd.bos.xdb.mergeengine.orderby.segmerge.SegMergeThreadPools;
import kd.bos.xdb.mergeengine.orderby.segmerge.SetsOrderBy;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * 按查询字段分组且查询字段也排序时，就不用数据库排序，将结果集合封装
 */
public class GroupbyAndOrderbySameMergeSet extends AbstractSegMergeSet {

    /**
     * Set only at the end of init; next and getMetaData run init again while it is still false.
     */
    private boolean prepare = false;
    /**
     * Holds the row last returned by setsOrderBy.next(). It stays null until the first successful
     * next, and get indexes it from 0.
     */
    private Object[] curRow;

    public GroupbyAndOrderbySameMergeSet(ExecutionLazyResultSet executionLazyResultSet, SelectFeature sf) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
        this.sf = sf;
        init();
    }

    private void init() throws SQLException {
        // With no more SQLs than the parallel stream size, the lazy result set switches to
        // streaming, and all rows are grouped in one pass below.
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            executionLazyResultSet.setStream(true);
        }

        rowMeta = getRowMeta();
        // flushMetaNameIndex must run before flushOrderByItemIndex, which resolves order-by items
        // against the name and expression index maps that it fills.
        flushMetaNameIndex(executionLazyResultSet.getResultSet());
        if (sf.getOrderByInfo() != null) {
            sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
            if (sf.getOrderByInfo().isResetSelect()) {
                //排序字段被追加到查询列时，元数据去掉追加的排序列
                md = new ReduceOrderByColumnResultSetMetaData(executionLazyResultSet.getResultSet().getMetaData(), sf.getOrderByInfo().getOriginalSelectColumnCount(executionLazyResultSet.getResultSet().getMetaData()));
            }
        }

        //分组排序
        if (!sf.isGroupbyAndOrderbySame()) {
            // When grouping and ordering differ, the original order-by columns also need their
            // indexes resolved against the same maps.
            sf.getOriginalOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);
        }
        //如果json——sql分片数量少于配置的worker数量就直接分组排序
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            setsOrderBy = new ResultSetsGroupBy(executionLazyResultSet.getResultSetSet(), sf);
        } else {
            // Ceiling division of the SQL count by perSegSize: 25 SQLs with perSegSize 10 give 2 +
            // 1 = 3 segments, each later read through getResultSetSet(perSegSize).
            int segCnt = executionLazyResultSet.getSqlsLength() / perSegSize + (executionLazyResultSet.getSqlsLength() % perSegSize == 0 ? 0 : 1);

            DBType dbType = ExtContext.get().getDBType();
            // Covers the Oracle-like dialects plus HANA. When no order-by columns were appended,
            // md keeps the original metadata, and getMetaData returns it through
            // oracleSeriesSegMerge.
            boolean oracleSeries = dbType == DBType.oracle || dbType == DBType.dm || dbType == DBType.yasdb || dbType == DBType.oceanbase_oracle || dbType == DBType.hana;

            if (!(sf.getOrderByInfo() != null && sf.getOrderByInfo().isResetSelect()) && oracleSeries) {
                //不需要被reset且为oracle系或hana数据库，使用原始结果集的元数据
                md = executionLazyResultSet.getResultSet().getMetaData();
                oracleSeriesSegMerge = true;
            }

            if (segCnt > perStoreSize) {
                //json-sql分片数量大于配置的第一层merge可聚合的store数量，就进行同一段Json-Sql聚合
                Future<Store[]> future = SegMergeThreadPools.submit(() -> {
                    //json-sql分片数量除第一层merge可聚合的store数量，向进一法取整
                    List<Store> retList = new ArrayList<>((segCnt / perStoreSize) + ((segCnt % perStoreSize == 0) ? 0 : 1));
                    List<Store> bufferList = new ArrayList<>(perStoreSize);
                    int bufferCnt = 0;
                    while (true) {
                        try {
                            // The 10 ms timed poll returns null on timeout, so the loop keeps
                            // waiting until EOF_STORE arrives; the sentinel is matched by
                            // identity.
                            Store store = storeQueue.poll(10, TimeUnit.MILLISECONDS);
                            if (store == null) {
                                continue;
                            }

                            // On the sentinel the partial batch is flushed. With segCnt 7 and
                            // perStoreSize 3 the batches hold 3, 3 and 1 stores, giving three
                            // grouped stores.
                            if (store == EOF_STORE) {
                                if (bufferList.size() > 0) {
                                    retList.add(new SegMergeStoreBuilder(new StoresGroupBy(bufferList.toArray(new Store[bufferList.size()]), sf), rowMeta, sf).build());
                                    bufferList.clear();
                                    bufferCnt = 0;
                                }
                                break;
                            }

                            bufferCnt++;
                            bufferList.add(store);
                            // A full batch of perStoreSize segment stores is grouped into one
                            // store at once, while the calling thread is still building later
                            // segments.
                            if (bufferCnt == perStoreSize) {
                                retList.add(new SegMergeStoreBuilder(new StoresGroupBy(bufferList.toArray(new Store[bufferList.size()]), sf), rowMeta, sf).build());
                                bufferList.clear();
                                bufferCnt = 0;
                            }
                        } catch (InterruptedException e) {
                            //中断时继续等待队列
                        }
                    }
                    return retList.toArray(new Store[retList.size()]);
                });
                try {
                    for (int i = 0; i < segCnt; i++) {
                        // Runs on the calling thread alongside the consumer task; the queue is
                        // unbounded, so add does not block.
                        storeQueue.add(new SegMergeStoreBuilder(new ResultSetsGroupBy(executionLazyResultSet.getResultSetSet(perSegSize), sf), rowMeta, sf).build());
                    }
                } finally {
                    // The sentinel must come after the last segment, and also after a failed one,
                    // whose failure is still thrown. Without it the consumer never returns.
                    storeQueue.add(EOF_STORE);
                }

                try {
                    Store[] stores = future.get();
                    // The consumer's stores may still number more than perStoreSize, so merge
                    // reduces them level by level before the final StoresGroupBy.
                    setsOrderBy = new StoresGroupBy(merge(stores), sf);
                } catch (Exception e) {
                    throw ExceptionUtil.as(SQLException.class, e);
                }
            } else {
                Store[] stores = new Store[segCnt];
                for (int i = 0; i < segCnt; i++) {
                    stores[i] = new SegMergeStoreBuilder(new ResultSetsGroupBy(executionLazyResultSet.getResultSetSet(perSegSize), sf), rowMeta, sf).build();
                }
                // segCnt is at most perStoreSize here, so merge hands the array back unchanged.
                setsOrderBy = new StoresGroupBy(merge(stores), sf);
            }
        }
        prepare = true;
    }

    @Override
    public SetsOrderBy storesOrderBy(Store[] stores) {
        // Called by the base class merge for each group, so every merge level keeps grouping rows
        // rather than only ordering them.
        return new StoresGroupBy(stores, sf);
    }

    @Override
    public boolean next() throws SQLException {
        if (!prepare) {
            init();
        }

        boolean hasNest = setsOrderBy.hasNext();
        if (hasNest) {
            // next advances setsOrderBy and keeps its row; get reads values only from this copy.
            curRow = setsOrderBy.next();
        }
        return hasNest;
    }

    @Override
    public void close() throws SQLException {
        setsOrderBy.close();
        // Drops any segment stores still queued when the cursor is closed.
        storeQueue.clear();

    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(curRow[columnIndex], type);
    }


    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // Names are looked up in lower case and map to 1-based indexes, hence the minus one for
        // curRow. An unknown name has no entry, and unboxing the missing value throws
        // NullPointerException.
        int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase());
        return get(columnIndex - 1, type);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (!prepare) {
            init();
        }
        // md applies when appended order-by columns must be hidden or when the Oracle-like path
        // kept the original metadata; otherwise the live result set's metadata is returned.
        if ((sf.getOrderByInfo() != null && sf.getOrderByInfo().isResetSelect()) || oracleSeriesSegMerge) {
            return md;
        } else {
            return executionLazyResultSet.getResultSet().getMetaData();
        }
    }
}

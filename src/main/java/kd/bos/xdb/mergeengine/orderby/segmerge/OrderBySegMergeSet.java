/*
 * Builds a sorted cursor over many sharded SQL result sets by merging their already ordered rows
 * under sf's order-by info. init follows one of three shapes. With a small SQL count it uses a
 * streaming ResultSetsOrderBy over every result set. Otherwise it uses a StoresOrderBy over up to
 * perStoreSize segment stores, or a pipeline in which the calling thread builds segment stores
 * into storeQueue while a pooled task merges them in batches, with the base class merge at the
 * end. next and get both go through setsOrderBy, and getMetaData chooses between md and the live
 * metadata.
 */
package kd.bos.xdb.mergeengine.orderby.segmerge;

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
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;

/**
 * 每一层合并Store都封装成SetsOrderBy
 * 排序JsonSql分段合并
 */
public class OrderBySegMergeSet extends AbstractSegMergeSet {

    /**
     * Set at the end of init; next and getMetaData rerun init while it is false.
     */
    protected boolean prepare = false;

    public OrderBySegMergeSet(ExecutionLazyResultSet executionLazyResultSet, SelectFeature sf) throws SQLException {
        this.executionLazyResultSet = executionLazyResultSet;
        this.sf = sf;
        init();
    }

    protected final void init() throws SQLException {
        // Small SQL counts switch the lazy result set to streaming and are merged in a single
        // ResultSetsOrderBy below.
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            executionLazyResultSet.setStream(true);
        }

        //排序字段被追加到查询列时，元数据去掉追加的排序列
        if (sf.getOrderByInfo().isResetSelect()) {
            // Hides order-by columns appended to the select list. getRowMeta still builds fields
            // for every column, including the appended ones.
            md = new ReduceOrderByColumnResultSetMetaData(executionLazyResultSet.getResultSet().getMetaData(), sf.getOrderByInfo().getOriginalSelectColumnCount(executionLazyResultSet.getResultSet().getMetaData()));
        }

        rowMeta = getRowMeta();
        flushMetaNameIndex(executionLazyResultSet.getResultSet());
        // Needs the name and expression index maps that flushMetaNameIndex just filled.
        sf.getOrderByInfo().flushOrderByItemIndex(colMetaNameIndexMap, colExprNameIndexMap);

        //如果json-sql分片数量不多于配置的并行数量就直接排序
        if (executionLazyResultSet.getSqlsLength() <= streamSize) {
            setsOrderBy = new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(), sf.getOrderByInfo());
        } else {
            // Ceiling division: 40 SQLs with perSegSize 15 give 2 + 1 = 3 segments.
            int segCnt = executionLazyResultSet.getSqlsLength() / perSegSize + (executionLazyResultSet.getSqlsLength() % perSegSize == 0 ? 0 : 1);

            DBType dbType = ExtContext.get().getDBType();
            boolean oracleSeries = dbType == DBType.oracle || dbType == DBType.dm || dbType == DBType.yasdb || dbType == DBType.oceanbase_oracle || dbType == DBType.hana;

            // For Oracle-like dialects and HANA without appended columns, md keeps the original
            // metadata, and the flag makes getMetaData return it.
            if (!sf.getOrderByInfo().isResetSelect() && oracleSeries) {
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
                            // The timed poll lets the task loop on timeout; it leaves only on the
                            // EOF_STORE sentinel.
                            Store store = storeQueue.poll(10, TimeUnit.MILLISECONDS);
                            if (store == null) {
                                continue;
                            }

                            // The partial last batch is merged before exit: segCnt 8 with
                            // perStoreSize 3 yields batches of 3, 3 and 2.
                            if (store == EOF_STORE) {
                                if (bufferList.size() > 0) {
                                    retList.add(new SegMergeStoreBuilder(new StoresOrderBy(bufferList.toArray(new Store[bufferList.size()]), sf.getOrderByInfo()), rowMeta, sf).build());
                                    bufferList.clear();
                                    bufferCnt = 0;
                                }
                                break;
                            }

                            bufferCnt++;
                            bufferList.add(store);
                            // A full batch is merged right away, overlapping with segment building
                            // on the calling thread.
                            if (bufferCnt == perStoreSize) {
                                retList.add(new SegMergeStoreBuilder(new StoresOrderBy(bufferList.toArray(new Store[bufferList.size()]), sf.getOrderByInfo()), rowMeta, sf).build());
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
                        // Each segment store is a sorted merge of up to perSegSize result sets,
                        // queued for the consumer in build order.
                        storeQueue.add(new SegMergeStoreBuilder(new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(perSegSize), sf.getOrderByInfo()), rowMeta, sf).build());
                    }
                } finally {
                    // The sentinel must come after the last segment, and also after a failed one,
                    // whose failure is still thrown. Without it the consumer never returns.
                    storeQueue.add(EOF_STORE);
                }

                try {
                    Store[] stores = future.get();
                    // The consumer's result can still number more than perStoreSize, so merge
                    // reduces it before the final StoresOrderBy.
                    setsOrderBy = new StoresOrderBy(merge(stores), sf.getOrderByInfo());
                } catch (Exception e) {
                    throw ExceptionUtil.as(SQLException.class, e);
                }
            } else {
                Store[] stores = new Store[segCnt];
                for (int i = 0; i < segCnt; i++) {
                    stores[i] = new SegMergeStoreBuilder(new ResultSetsOrderBy(executionLazyResultSet.getResultSetSet(perSegSize), sf.getOrderByInfo()), rowMeta, sf).build();
                }
                // segCnt is at most perStoreSize here, so the stores go straight into
                // StoresOrderBy without merge.
                setsOrderBy = new StoresOrderBy(stores, sf.getOrderByInfo());
            }
        }
        prepare = true;
    }

    @Override
    public SetsOrderBy storesOrderBy(Store[] stores) {
        // Used by the base class merge for every group, which keeps each level ordered by sf's
        // order-by info.
        return new StoresOrderBy(stores, sf.getOrderByInfo());
    }

    @Override
    public boolean next() throws SQLException {
        if (!prepare) {
            init();
        }

        // Reports only hasNext; get reads through setsOrderBy.get, so the row it sees is whatever
        // setsOrderBy holds.
        if (setsOrderBy.hasNext()) {
            return true;
        }

        return false;
    }

    @Override
    public void close() throws SQLException {
        setsOrderBy.close();
        // Drops any segment stores still waiting in the queue.
        storeQueue.clear();

    }

    @Override
    public <T> T get(int columnIndex, Class<T> type) throws SQLException {
        return ObjectConverter.convert(setsOrderBy.get(columnIndex), type);
    }


    @Override
    public <T> T get(String columnName, Class<T> type) throws SQLException {
        // Maps the lower-case name to its 1-based index, shifted to 0-based for setsOrderBy.get.
        // An unknown name throws NullPointerException on unboxing.
        int columnIndex = colMetaNameIndexMap.get(columnName.toLowerCase());
        return get(columnIndex - 1, type);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (!prepare) {
            init();
        }
        // md applies when appended sort columns are hidden or when the Oracle-like path kept the
        // original metadata.
        if (sf.getOrderByInfo().isResetSelect() || oracleSeriesSegMerge) {
            return md;
        } else {
            return executionLazyResultSet.getResultSet().getMetaData();
        }
    }
}

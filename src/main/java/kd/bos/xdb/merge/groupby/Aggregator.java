/*
 * Collapses rows gathered from several shards into one row per group-by key. The constructor
 * resolves each group-by field to a column index and each column's JDBC type to a Java class. agg
 * then buckets the rows by key in the order keys first appear. Unless every row already forms its
 * own group, it builds one aggregate function per non-group column and folds each bucket into a
 * single row with merge. With no group-by fields, every row falls into one group.
 */
package kd.bos.xdb.merge.groupby;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLAggregateExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bundle.Resources;
import kd.bos.xdb.merge.MergeManager;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.resultset.memory.Row;

/**
 * 处理合并分片结果集聚合
 */
public final class Aggregator {

    /**
     * 查询结果的列数
     */
    private final int cols;

    /**
     * 分组的列数，为0时代表所有数据只有一个分组
     */
    private final int gbLen;

    /**
     * 分组的key的行内位置集合
     */
    private final int[] groupByItemIndexies;

    /**
     * 用来判断分组列的集合
     */
    private final Set<Integer> groupByItemIndexiesSet = new HashSet<Integer>( 16 );

    /**
     * 查询的选择项，非分组列据此确定聚合函数
     */
    private final List<SQLSelectItem> selectItems;

    /**
     * Java class per column, derived from its JDBC type in the constructor and passed to every
     * aggregate call so the function knows the type of the values it combines.
     */
    private final Class<?>[] columnCls;

    /**
     * Refilled by createColumnMergeFunction on each agg call that really aggregates; slots of
     * group-by columns stay null and merge never reads them.
     */
    private AggregateFunction[] afs;

    /**
     * 分析查询信息，在构造时就确定分组列的位置以及各列的数据类型
     */
    public Aggregator( GroupByInfo gbi, Map<String, Integer> colIndexMap, ResultSetMetaData metaData )
            throws SQLException {
        // The column count is the size of the name-to-index map; selectItems and the metadata are
        // then read by the same 0-based positions, 0 to cols-1.
        cols = colIndexMap.size();
        selectItems = gbi.getSelectItems();
        // 设置分组的属性
        List<GroupByInfo.GroupByItem> groupByItems = gbi.getGroupByItems();
        gbLen = groupByItems.size();
        groupByItemIndexies = new int[gbLen];
        for( int i = 0; i < groupByItemIndexies.length; i++ ) {
            String groupByName = groupByItems.get( i ).getField();
            Integer index = colIndexMap.get( groupByName );
            if( index == null ) {
                // A field missing from the column map is searched among the select items by name;
                // if both lookups fail, an IllegalArgumentException names the field.
                index = MergeManager.findSelectItemIndexByName( gbi.getSelectItems(), groupByName );
            }
            if( index == null ) {
                throw new IllegalArgumentException(
                        Resources.get( "bos-xdb", "Aggregator_0",
                                "合并分片,group by的表达式必须出现在select中:{0}。", new Object[] { groupByName } ) );
            }
            groupByItemIndexies[i] = index;
            groupByItemIndexiesSet.add( index );
        }

        // 确定列的数据类型
        columnCls = new Class<?>[cols];

        // JDBC metadata columns are 1-based, so metadata column i fills slot i-1.
        for( int i = 1; i <= cols; i++ ) {
            int type = metaData.getColumnType( i );
            columnCls[i - 1] = AggregateTypeClass.getClass( type );
        }
    }

    /**
     * 根据分组字段分组并聚合
     */
    public List<Row> agg( final List<Row> data ) {
        // No rows gives a new empty list, and no aggregate functions are created.
        if( data.isEmpty() ) {
            return new ArrayList<Row>();
        }
        List<List<Row>> gbRowList = new LinkedList<List<Row>>();
        if( gbLen == 0 ) {
            gbRowList.add( data );// 不存在分组时，只有一个分组
        } else {
            // gbhashMap buckets keys by the hash of their string form, and gbMap finds a key's
            // rows by array identity; the key arrays stored in both maps are the same instances,
            // so identity lookup finds them.
            Map<Integer, List<Object[]>> gbhashMap = new HashMap<Integer, List<Object[]>>( 16 );
            Map<Object[], List<Row>> gbMap = new HashMap<Object[], List<Row>>( 16 );

            for( Row row : data ) {
                // 计算分组key
                Object[] groupByKeys = new Object[gbLen];
                for( int i = 0; i < gbLen; i++ ) {
                    groupByKeys[i] = row.get( groupByItemIndexies[i] );
                }
                // Arrays hash by identity, so the key's string form is hashed instead. Equal keys
                // always give equal strings, but different keys can collide: ["a", 1] and ["a",
                // "1"] both print as "[a, 1]" and are told apart by equals below.
                int hash = Arrays.toString( groupByKeys ).hashCode();
                List<Object[]> sameHashCodeKeys = gbhashMap.get( hash );
                if( sameHashCodeKeys == null ) {
                    sameHashCodeKeys = new ArrayList<Object[]>( 1 );
                    sameHashCodeKeys.add( groupByKeys );
                    gbhashMap.put( hash, sameHashCodeKeys );
                    List<Row> gbRows = new ArrayList<Row>( 16 );
                    gbRows.add( row );
                    gbMap.put( groupByKeys, gbRows );
                    gbRowList.add( gbRows );
                } else {
                    boolean found = false;
                    // Each key sharing this hash is compared element by element, and the row joins
                    // the first one that is equal.
                    for( Object[] existKeys : sameHashCodeKeys ) {
                        if( equals( existKeys, groupByKeys ) ) {
                            List<Row> gbRows = gbMap.get( existKeys );
                            gbRows.add( row );
                            found = true;
                            break;
                        }
                    }
                    // 哈希相同但分组key不同，作为新的分组
                    if( !found ) {
                        sameHashCodeKeys.add( groupByKeys );
                        List<Row> gbRows = new ArrayList<Row>( 16 );
                        gbRows.add( row );
                        gbMap.put( groupByKeys, gbRows );
                        gbRowList.add( gbRows );
                    }
                }
            }
            // When the group count equals the row count, each group holds one row and nothing
            // needs aggregating. The input list is then returned as is, without checking that
            // non-group columns are aggregate expressions.
            if( data.size() == gbRowList.size() ) {
                return data;
            }
            gbhashMap = null;
            gbMap = null;
        }
        // 只是针对实际的聚合场景，才需要创建聚合器函数
        createColumnMergeFunction();

        // One merged row per group, in the order each group's first row appeared in data.
        List<Row> ret = new LinkedList<Row>();
        for( List<Row> gbRow : gbRowList ) {
            ret.add( merge( gbRow ) );
        }
        return ret;
    }

    /**
     * Compares only the first gbLen positions with Objects.equals, so two nulls match and a null
     * never matches a value.
     */
    private boolean equals( Object[] existing, Object[] candidate ) {
        for( int i = 0; i < gbLen; i++ ) {
            if( !Objects.equals( existing[i], candidate[i] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化聚合函数
     */
    private void createColumnMergeFunction() {
        // Every non-group column must come from an aggregate select item such as SUM or COUNT; any
        // other expression throws IllegalArgumentException. The function is chosen by the
        // aggregate's method name.
        afs = new AggregateFunction[cols];
        for( int i = 0; i < cols; i++ ) {
            if( !groupByItemIndexiesSet.contains( i ) ) {
                SQLExpr expr = selectItems.get( i ).getExpr();
                if( !( expr instanceof SQLAggregateExpr ) ) {
                    throw new IllegalArgumentException(
                            Resources.get( "bos-xdb", "Aggregator_1", "表达式务必为聚合函数:{0}。", new Object[] { expr } ) );
                } else {
                    SQLAggregateExpr aggExpr = (SQLAggregateExpr) expr;
                    afs[i] = AggregateFunctionFactory.getAggregateFunction( aggExpr.getMethodName() );
                }
            }
        }
    }

    /**
     * 合并多个行为一行
     */
    private Row merge( List<Row> rows ) {
        // The first row is copied whole, so group-by columns keep its values, which are equal
        // across the group, and each aggregate column starts from it.
        Row ret = new Row( cols );
        // 初始化
        Row row = rows.get( 0 );
        for( int j = 0; j < cols; j++ ) {
            ret.set( j, row.get( j ) );
        }
        int rowCount = rows.size();
        for( int i = 1; i < rowCount; i++ ) {
            row = rows.get( i );
            // 聚合非分组列
            for( int j = 0; j < cols; j++ ) {
                if( !groupByItemIndexiesSet.contains( j ) ) {
                    // Later rows are folded in left to right: for rows r0, r1, r2 a column ends as
                    // agg(agg(r0, r1), r2), each call receiving the column's Java class.
                    ret.set( j, afs[j].agg( ret.get( j ), row.get( j ), columnCls[j] ) );
                }
            }
        }
        // Called once, after every column of the merged row is set.
        ret.finishSet();
        return ret;
    }

}

package kd.bos.xdb.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBConstant;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.example.ExampleSetup;
import kd.bos.xdb.example.JdbcRoutes;
import kd.bos.xdb.example.XDBExample;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.SkipResultSet;
import kd.bos.xdb.mergeengine.ExecutionContext;
import kd.bos.xdb.mergeengine.groupby.segmerge.GroupbyAndOrderbySameMergeSet;
import kd.bos.xdb.mergeengine.orderby.segmerge.OrderBySegMergeSet;
import kd.bos.xdb.mergeengine.resultset.ExecutionLazyResultSet;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.util.Pair;

/**
 * The merge rules over shards' result sets held in memory (no database): the select feature comes
 * from the SQL as the engine parses it.
 */
class MergeTest {

    /** A forward-only result set over rows, with column labels and java.sql.Types codes. */
    static ResultSet rs(String[] labels, int[] types, Object[]... rows) {
        ClassLoader cl = MergeTest.class.getClassLoader();
        ResultSetMetaData md = (ResultSetMetaData) Proxy.newProxyInstance(cl, new Class<?>[] { ResultSetMetaData.class },
                (p, m, a) -> switch (m.getName()) {
                    case "getColumnCount" -> labels.length;
                    case "getColumnLabel", "getColumnName" -> labels[(int) a[0] - 1];
                    case "getColumnType" -> types[(int) a[0] - 1];
                    default -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
                });
        int[] pos = { -1 };
        boolean[] closed = { false };
        return (ResultSet) Proxy.newProxyInstance(cl, new Class<?>[] { ResultSet.class }, (p, m, a) -> switch (m.getName()) {
            case "next" -> ++pos[0] < rows.length;
            case "getObject" -> rows[pos[0]][(int) a[0] - 1];
            case "getMetaData" -> md;
            case "isClosed" -> closed[0];
            case "close" -> closed[0] = true;
            default -> throw new UnsupportedOperationException(m.getName());
        });
    }

    static SQLSelectStatement parse(String sql) {
        return (SQLSelectStatement) SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
    }

    /**
     * The select feature as the engine leaves it: a GROUP BY orders the shards by its keys (the
     * query's own ORDER BY kept apart when it differs), ORDER BY columns missing from the select
     * list are appended.
     */
    static SelectFeature feature(String sql) {
        SQLSelectStatement stmt = parse(sql);
        SelectFeature sf = new MergeFeatureVisitor(stmt).getSelectFeature();
        if (sf.hasGroupBy()) {
            if (sf.hasOrderBy()) {
                sf.setOriginalOrderByInfo(sf.getOrderByInfo());
            } else {
                sf.setGroupbyAndOrderbySame();
            }
            SQLSelectQueryBlock block = stmt.getSelect().getQueryBlock();
            block.setOrderBy(null);
            for (var item : sf.getGroupByInfo().getGroupByItems()) {
                block.addOrderBy(item.getExpr());
            }
            sf.setOrderByInfo(new OrderByInfo(block.getOrderBy().getItems(), sf.getSelectItems()));
        } else if (sf.hasOrderBy() && !sf.hasDistinct()) {
            int n = sf.getSelectItems().size();
            for (OrderByInfo.OrderByItem item : sf.getOrderByInfo().getOrderByItems()) {
                if (MergeManager.findSelectItemIndexByName(sf.getSelectItems(), item.getField()) == null) {
                    sf.addSQLSelectItem(new SQLSelectItem(item.getExpr()));
                }
            }
            if (sf.getSelectItems().size() > n) {
                sf.getOrderByInfo().resetSelectItemsAddOrderBy(sf.getSelectItems());
            }
        }
        return sf;
    }

    static List<List<Object>> read(ResultSet rs) throws SQLException {
        List<List<Object>> out = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                row.add(rs.getObject(i));
            }
            out.add(row);
        }
        rs.close();
        return out;
    }

    static List<List<Object>> merge(String sql, ResultSet... shards) throws SQLException {
        return read(MergeManager.merge(null, null, null, shards, feature(sql), null));
    }

    static List<Object> row(Object... values) {
        return Arrays.asList(values);
    }

    private static final String[] AB = { "a", "b" };
    private static final int[] NUM2 = { Types.DECIMAL, Types.INTEGER };

    /** Several keys, DESC first: NULL sorts as the smallest value (last on DESC, first on ASC), numbers by value. */
    @Test
    void orderByMergesSeveralKeysWithNullsAndMixedNumbers() throws SQLException {
        ResultSet s1 = rs(AB, NUM2, new Object[] { 3, null }, new Object[] { 3, 1 }, new Object[] { 1L, 7 },
                new Object[] { null, 2 });
        ResultSet s2 = rs(AB, NUM2, new Object[] { new BigDecimal("10.5"), 0 }, new Object[] { new BigDecimal("3.0"), 0 },
                new Object[] { 2.5d, 9 });
        ResultSet empty = rs(AB, NUM2);
        assertEquals(List.of(row(new BigDecimal("10.5"), 0), row(3, null), row(new BigDecimal("3.0"), 0), row(3, 1),
                row(2.5d, 9), row(1L, 7), row(null, 2)),
                merge("select a, b from t order by a desc, b", s1, empty, s2));
    }

    /**
     * A column appended for the ORDER BY sorts the rows and is then hidden: the metadata and the
     * getters see the query's own columns only. An ORDER BY item that is no result column is refused.
     */
    @Test
    void appendedOrderByColumnIsHidden() throws SQLException {
        ResultSet merged = MergeManager.merge(null, null, null,
                new ResultSet[] { rs(AB, NUM2, new Object[] { "y", 5 }, new Object[] { "x", 1 }),
                        rs(AB, NUM2, new Object[] { "z", 3 }) },
                feature("select a from t order by b desc"), null);
        assertEquals(1, merged.getMetaData().getColumnCount());
        assertThrows(SQLException.class, () -> merged.getMetaData().getColumnLabel(2));
        assertTrue(merged.next());
        assertEquals("y", merged.getObject(1));
        assertThrows(SQLException.class, () -> merged.getObject(2));
        assertEquals(List.of(row("z"), row("x")), read(merged));

        SelectFeature sf = new MergeFeatureVisitor(parse("select a from t order by c")).getSelectFeature();
        assertThrows(IllegalArgumentException.class, () -> MergeManager.merge(null, null, null,
                new ResultSet[] { rs(AB, NUM2), rs(AB, NUM2) }, sf, null));
    }

    private static final String[] GROUP = { "k", "count(*)", "sum(v)", "min(v)", "max(v)" };
    private static final int[] GROUP_TYPES = { Types.VARCHAR, Types.BIGINT, Types.DECIMAL, Types.DECIMAL, Types.DECIMAL };

    /**
     * Partial groups of the shards fold into one row a key (NULL is one group of its own, apart from
     * the text 'null'): counts and sums add up across mixed number types, a NULL takes no part in
     * SUM, MIN and MAX, an empty shard adds nothing; the groups come in key order.
     */
    @Test
    void groupByFoldsPartialAggregates() throws SQLException {
        ResultSet s1 = rs(GROUP, GROUP_TYPES, new Object[] { null, 2L, new BigDecimal("1.50"), 1, 2 },
                new Object[] { "a", 1L, null, null, null }, new Object[] { "b", Long.MAX_VALUE, 4, 4, 4 });
        ResultSet s2 = rs(GROUP, GROUP_TYPES, new Object[] { "a", 3L, new BigDecimal("2.5"), new BigDecimal("-1.5"), 9L },
                new Object[] { null, 1L, 2, new BigDecimal("0.5"), new BigDecimal("2.5") },
                new Object[] { "null", 1L, 1, 1, 1 }, new Object[] { "b", 1L, 1L, 5, 5 });
        assertEquals(List.of(row(null, 3L, new BigDecimal("3.50"), new BigDecimal("0.5"), new BigDecimal("2.5")),
                row("a", 4L, new BigDecimal("2.5"), new BigDecimal("-1.5"), 9L),
                row("b", new BigDecimal(Long.MAX_VALUE).add(BigDecimal.ONE), new BigDecimal(5), 4, 5),
                row("null", 1L, 1, 1, 1)),
                merge("select k, count(*), sum(v), min(v), max(v) from t group by k", s1, rs(GROUP, GROUP_TYPES), s2));
    }

    /**
     * Aggregates without GROUP BY are one group, also when shards are empty; a GROUP BY with its own
     * ORDER BY (on an aggregate alias, DESC) sorts the folded groups, and LIMIT/OFFSET cuts them.
     */
    @Test
    void aggregatesAndOrderedGroupsAfterFolding() throws SQLException {
        String[] agg = { "count(*)", "max(v)" };
        int[] aggTypes = { Types.BIGINT, Types.INTEGER };
        assertEquals(List.of(row(5L, 7)), merge("select count(*), max(v) from t", rs(agg, aggTypes, new Object[] { 0L, null }),
                rs(agg, aggTypes), rs(agg, aggTypes, new Object[] { 5L, 7 })));

        String[] ks = { "k", "s" };
        int[] ksTypes = { Types.VARCHAR, Types.DECIMAL };
        ResultSet s1 = rs(ks, ksTypes, new Object[] { "a", 1 }, new Object[] { "b", 5 }, new Object[] { "c", 2 });
        ResultSet s2 = rs(ks, ksTypes, new Object[] { "a", 9 }, new Object[] { "c", 1 }, new Object[] { "d", 4 });
        assertEquals(List.of(row("b", 5), row("d", 4)),
                merge("select k, sum(v) s from t group by k order by s desc limit 2 offset 1", s1, s2));
    }

    /** Only COUNT, SUM, MIN and MAX fold; another aggregate, a plain column outside the GROUP BY or an expression is refused. */
    @Test
    void unmergeableAggregatesAreRefused() {
        String[] kv = { "k", "v" };
        int[] kvTypes = { Types.VARCHAR, Types.VARCHAR };
        assertThrows(UnsupportedOperationException.class, () -> merge("select k, group_concat(v) from t group by k",
                rs(kv, kvTypes, new Object[] { "a", "x" }), rs(kv, kvTypes, new Object[] { "a", "y" })));
        assertThrows(IllegalArgumentException.class, () -> merge("select k, v from t group by k",
                rs(kv, kvTypes, new Object[] { "a", "x" }), rs(kv, kvTypes, new Object[] { "a", "y" })));
        assertThrows(UnsupportedOperationException.class, () -> feature("select sum(v) + 1 from t"));
        assertThrows(UnsupportedOperationException.class, () -> feature("select count(*) from t group by k + 1"));
    }

    /** DISTINCT removes rows repeated across shards, numbers equal by value (1, 1L, 1.0). */
    @Test
    void distinctAcrossShards() throws SQLException {
        String[] a = { "a" };
        int[] t = { Types.DECIMAL };
        assertEquals(List.of(row(1), row(2), row((Object) null)),
                merge("select distinct a from t", rs(a, t, new Object[] { 1 }, new Object[] { 2 }, new Object[] { null }),
                        rs(a, t, new Object[] { 1L }, new Object[] { null }, new Object[] { new BigDecimal("1.0") })));
    }

    /**
     * A UNION (any operator not ALL) removes repeats across its branches before the ORDER BY and
     * LIMIT after the last branch; with UNION ALL only, rows repeat.
     */
    @Test
    void unionRemovesRepeatsThenOrdersAndLimits() throws SQLException {
        String[] a = { "a" };
        int[] t = { Types.INTEGER };
        for (String op : new String[] { "union", "union all" }) {
            String sql = "select a from t1 union all select a from t2 " + op + " select a from t3 order by a desc limit 3 offset 1";
            SQLSelectStatement stmt = parse(sql);
            SelectFeature root = new MergeFeatureVisitor(stmt).getSelectFeature();
            List<Pair<kd.bos.xdb.engine.ShardingResult, ResultSet>> branches = List.of(
                    new Pair<>(null, rs(a, t, new Object[] { 1 }, new Object[] { 3 }, new Object[] { null })),
                    new Pair<>(null, rs(a, t, new Object[] { 3 }, new Object[] { 2 })),
                    new Pair<>(null, rs(a, t, new Object[] { null }, new Object[] { 2 })));
            List<List<Object>> got = read(MergeManager.union(null, null, branches, stmt, null, root, null));
            assertEquals(op.equals("union") ? List.of(row(2), row(1), row((Object) null))
                    : List.of(row(3), row(2), row(2)), got, op);
        }
    }

    /**
     * OFFSET/LIMIT edges: an offset past the end and a limit of 0 give no row (and read no further),
     * over several shards and on a single shard.
     */
    @Test
    void offsetAndLimitEdges() throws SQLException {
        String[] a = { "a" };
        int[] t = { Types.INTEGER };
        assertEquals(List.of(), merge("select a from t order by a limit 2 offset 5",
                rs(a, t, new Object[] { 1 }, new Object[] { 2 }), rs(a, t, new Object[] { 3 })));
        assertEquals(List.of(), merge("select a from t order by a limit 0",
                rs(a, t, new Object[] { 1 }), rs(a, t, new Object[] { 3 })));
        assertEquals(List.of(row(3)), merge("select a from t order by a limit 5 offset 2",
                rs(a, t, new Object[] { 1 }), rs(a, t, new Object[] { 2 }, new Object[] { 3 })));

        ResultSet one = rs(a, t, new Object[] { 1 }, new Object[] { 2 });
        SkipResultSet past = new SkipResultSet(one, 3, 1);
        assertFalse(past.next());
        assertFalse(past.next());
        int[] reads = { 0 };
        ResultSet counting = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
                (p, m, args) -> {
                    reads[0]++;
                    return true;
                });
        SkipResultSet zero = new SkipResultSet(counting, 1, 0);
        assertFalse(zero.next());
        assertFalse(zero.next());
        assertEquals(1, reads[0], "the offset row is skipped, no row beyond it is read");
        SkipResultSet open = new SkipResultSet(rs(a, t, new Object[] { 1 }, new Object[] { 2 }, new Object[] { 3 }), 1);
        assertEquals(List.of(row(2), row(3)), read(open));
    }

    /**
     * Both merge paths (the stable engines and the stream merge) on a table sharded by month, against
     * one plain table: a NULL group across shards, groups ordered by an aggregate, an offset past the
     * end, a limit of 0.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void mergePathsMatchOneTable(boolean stable) throws Exception {
        String[] queries = { "select fcust, count(*), sum(famount), min(famount), max(famount) from t_t8_sale group by fcust order by fcust",
                "select fcust, sum(famount) s from t_t8_sale group by fcust order by s desc limit 2 offset 1",
                "select fid from t_t8_sale order by famount desc, fid limit 3 offset 20",
                "select fid from t_t8_sale order by fid limit 0" };
        saleTables();
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STABLE_ENABLE, String.valueOf(stable));
        try {
            for (String q : queries) {
                assertEquals(ExampleSetup.call(() -> XDBExample.rows(q.replace("t_t8_sale", "t_t8_plain"))),
                        ExampleSetup.call(() -> XDBExample.rows(q)), q);
            }
        } finally {
            ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STABLE_ENABLE, null);
        }
    }

    /**
     * A UNION ALL whose first branch is cut short by its LIMIT, read to the end on connections of
     * their own with rows fetched one at a time, leaves no query connection open.
     */
    @Test
    void unionClosesEachBranchItLeaves() throws Exception {
        saleTables();
        int fetchSize = XDBConfig.get().getFetchSize();
        XDBConfig.get().setForceParallelConn(true);
        XDBConfig.get().setFetchSize(1);
        try {
            ExampleSetup.call(() -> {
                assertEquals(List.of(row(1L), row(6L), row(5L)), XDBExample.rows(
                        "(select fid from t_t8_sale order by fid limit 1) union all (select fid from t_t8_sale order by fid desc limit 2)"));
                assertEquals(1, ConnectionProvider.get().getConnectionHolder().getHoldingConnections());
                return null;
            });
        } finally {
            XDBConfig.get().setForceParallelConn(false);
            XDBConfig.get().setFetchSize(fetchSize);
        }
    }

    /** t_t8_sale, sharded by month (three shards), and t_t8_plain with the same six rows. */
    static void saleTables() throws Exception {
        ExampleSetup.call(() -> {
            if (ExampleSetup.configs.getConfig("t_t8_sale") == null) {
                ExampleSetup.configs.addConfigs(new kd.bos.xdb.sharding.config.MainTableConfig("t8", "t8_sale", "t_t8_sale",
                        new String[] { "fdate" }, new kd.bos.xdb.sharding.strategy.date.DateMonthSrategy(),
                        new kd.bos.xdb.sharding.config.ShardingConfigOptions(), ExampleSetup.MAIN_ROUTE));
                ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t8_");
                String ddl = " (fid bigint not null, fdate datetime, fcust varchar(20), famount decimal(10,2), primary key (fid))";
                XDB.get().execute("create table t_t8_sale" + ddl);
                try (var con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE); var st = con.createStatement()) {
                    st.execute("create table t_t8_plain" + ddl);
                }
                Object[][] rows = { { 1L, "2026-01-05", null, 10 }, { 2L, "2026-02-07", null, 5 }, { 3L, "2026-03-09", "a", null },
                        { 4L, "2026-01-11", "a", 7 }, { 5L, "2026-02-13", "b", 30 }, { 6L, "2026-03-15", "c", 2 } };
                for (Object[] r : rows) {
                    for (String t : new String[] { "t_t8_sale", "t_t8_plain" }) {
                        XDB.get().update("insert into " + t + " (fid, fdate, fcust, famount) values (?, ?, ?, ?)", r[0],
                                XDBExample.ts((String) r[1]), r[2], r[3]);
                    }
                }
            }
            return null;
        });
    }

    /** The shards of a merge set served in memory, in order: the source of the segmented merges. */
    static class Shards extends ExecutionLazyResultSet {
        private final ResultSet[] shards;
        private int at;

        Shards(ResultSet... shards) {
            super(new ExecutionContext(ShardingResult.shardingResult(new SQLInfo[0], null, null), null, false, null, false, 0));
            this.shards = shards;
        }

        @Override
        public int getSqlsLength() {
            return shards.length;
        }

        @Override
        public ResultSet getResultSet() {
            return shards[at];
        }

        @Override
        public ResultSet[] getResultSetSet(int n) {
            ResultSet[] next = Arrays.copyOfRange(shards, at, Math.min(at + n, shards.length));
            at += next.length;
            return next;
        }
    }

    private static boolean segmentConsumerRunning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().endsWith("MergeSet") && f.getMethodName().startsWith("lambda$init"));
    }

    /**
     * A segmented merge (more shards than the stream size, more segments than a store merges) whose
     * shard fails while the segments are built throws that failure and leaves no consumer running,
     * for ORDER BY and for GROUP BY.
     */
    @Test
    void failedSegmentEndsTheSegmentedMerge() throws Exception {
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STREAM_PARALLEL_SIZE, "1");
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_SEG_SIZE, "2");
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_STORE_SIZE, "2");
        try {
            ExampleSetup.call(() -> {
                for (String b : new String[] { "b", "count(*)" }) {
                    String sql = b.equals("b") ? "select a, b from t order by a" : "select a, count(*) from t group by a";
                    ResultSet[] shards = new ResultSet[6];
                    for (int i = 0; i < shards.length; i++) {
                        shards[i] = rs(new String[] { "a", b }, NUM2, new Object[] { i, 1 });
                    }
                    ResultSet good = shards[4];
                    shards[4] = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ResultSet.class },
                            (p, m, a) -> {
                                if (m.getName().equals("next")) {
                                    throw new SQLException("shard down");
                                }
                                return m.invoke(good, a);
                            });
                    SelectFeature sf = feature(sql);
                    Exception e = assertThrows(Exception.class, () -> {
                        if (sf.hasGroupBy()) {
                            new GroupbyAndOrderbySameMergeSet(new Shards(shards), sf);
                        } else {
                            new OrderBySegMergeSet(new Shards(shards), sf);
                        }
                    });
                    assertTrue(String.valueOf(e.getMessage()).contains("shard down"), sql + ": " + e);
                    for (int wait = 0; wait < 100 && segmentConsumerRunning(); wait++) {
                        Thread.sleep(20);
                    }
                    assertFalse(segmentConsumerRunning(), sql);
                }
                return null;
            });
        } finally {
            ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STREAM_PARALLEL_SIZE, null);
            ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_SEG_SIZE, null);
            ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_STORE_SIZE, null);
        }
    }
}

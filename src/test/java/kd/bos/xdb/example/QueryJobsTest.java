/*
 * Checks that every QueryJobs query returns exactly the rows of the unsharded copy, on both merge
 * paths and with forced small segments. It also checks the shard-limit scope, a join routed
 * through an IN list, and the refusal of AVG. The rows are built once per class, and after each
 * test every merge and limit property is cleared and the stable path restored, so settings don't
 * carry into other tests.
 */
package kd.bos.xdb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ExceedShardingQueryLimit;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConstant;
import kd.bos.xdb.exception.LimitedSQLException;

class QueryJobsTest {

    /** Orders over five months with their lines, and the plain copy qry_order / qry_order_line. */
    @BeforeAll
    static void fixture() throws Exception {
        ExampleSetup.call(() -> {
            QueryJobs.createRows();
            return null;
        });
    }

    @AfterEach
    void defaults() {
        // Setting null removes the override, which returns each of these properties to the
        // library's own value.
        for (String key : new String[] { XDBConstant.XDB_MERGE_STREAM_PARALLEL_SIZE,
                XDBConstant.XDB_MERGE_PER_SEG_SIZE, XDBConstant.XDB_MERGE_PER_STORE_SIZE,
                XDBConstant.XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT }) {
            ConfigurationUtil.setProperty(key, null);
        }
        QueryJobs.setMergeStable(true);
    }

    private static void assertAllQueriesAsOneTable() throws Exception {
        for (String[] q : QueryJobs.QUERIES) {
            List<List<Object>> plain = QueryJobs.plainRows(q[1]);
            // Guards against two empty results matching trivially.
            assertTrue(!plain.isEmpty(), q[0]);
            // Compared with equals on the row values, stricter than run()'s text comparison.
            assertEquals(plain, ExampleSetup.call(() -> XDBExample.rows(q[1])), q[0]);
        }
    }

    /**
     * Order by, group by with aggregates (also descending), distinct, limit/offset, union, union all
     * and joins with the lines give the rows of one table, on the merge path the setting picks.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void queriesMergeAsOneTable(boolean stable) throws Exception {
        QueryJobs.setMergeStable(stable);
        assertAllQueriesAsOneTable();
        String merged = ExampleSetup.call(() -> {
            try (ResultSet rs = XDB.get().query("select fid from t_order order by fid")) {
                return rs.getClass().getName();
            }
        });
        // The ResultSet's class shows the path taken: its name contains MergeManager only on the
        // stream path.
        assertEquals(!stable, merged.contains("MergeManager"), merged);
    }

    /** With small segments the stable merge folds shards into stores, and stores into stores. */
    @Test
    void segmentedStableMergeMatchesOneTable() throws Exception {
        // Parallel size 1 and segments and stores of two rows each make the stable merge fold
        // shards into stores and stores into stores over the five month shards.
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STREAM_PARALLEL_SIZE, "1");
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_SEG_SIZE, "2");
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_PER_STORE_SIZE, "2");
        assertAllQueriesAsOneTable();
    }

    @Test
    void shardLimitRefusesOnlyInsideAnUnskippedScope() throws Exception {
        QueryJobs.setMergeStable(false);
        // The orders span five month shards, more than the limit of four, so the full scan is
        // refused inside the scope.
        ConfigurationUtil.setProperty(XDBConstant.XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT, "4");
        String sql = "select fid from t_order";
        try (ExceedShardingQueryLimit limit = ExceedShardingQueryLimit.create()) {
            SQLException e = assertThrows(SQLException.class, () -> ExampleSetup.call(() -> XDBExample.rows(sql)));
            assertInstanceOf(LimitedSQLException.class, e.getCause());
            // fdate before 2026-01-01 prunes to the November and December shards, fids 7 and 8,
            // which is within the limit.
            assertEquals(2, ExampleSetup.call(() -> XDBExample.rows(sql + " where fdate < ?",
                    XDBExample.ts("2026-01-01"))).size(), "two shards are within the limit");
            limit.setSkipExceedLimit(true);
            assertEquals(8, ExampleSetup.call(() -> XDBExample.rows(sql)).size());
        }
        // Outside any ExceedShardingQueryLimit scope the limit is not applied, so all eight rows
        // return.
        assertEquals(8, ExampleSetup.call(() -> XDBExample.rows(sql)).size());
    }

    /** A line joined after a join is routed by the key equality that an IN list precedes. */
    @Test
    void lineJoinedAfterAJoinOnAnInListAndTheKey() throws Exception {
        // This query mixes sharded t_order and t_order_line with the plain copy qry_order.
        // plainRows() renames only the sharded names and leaves qry_order as it is, so both sides
        // read the same rows.
        String sql = "select l.fentryid, q.fbillno from t_order o inner join qry_order q on q.fid = o.fid inner join "
                + "t_order_line l on l.fqty in (2, 5) and l.fid = o.fid order by l.fentryid";
        assertEquals(QueryJobs.plainRows(sql), ExampleSetup.call(() -> XDBExample.rows(sql)));
    }

    @Test
    void avgOverShardsIsRefused() {
        assertThrows(UnsupportedOperationException.class,
                () -> ExampleSetup.call(() -> XDBExample.rows("select avg(famount) from t_order")));
    }
}

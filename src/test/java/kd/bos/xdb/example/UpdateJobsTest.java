/*
 * Tests how XDB routes inserts, updates, deletes and batches on t_order, which is sharded by month
 * of fdate into tables named t_order$yyyyMM, and how t_order_line rows follow their order. Each
 * test starts from the fixture's six orders and three lines. It then checks results in three ways:
 * which shard tables a statement reached, what the non-empty shard tables hold, and what the
 * primary-key index table t_order$pk holds. Statements run through ExampleSetup.call. The shard
 * contents and the index are read back over plain JDBC, so the checks do not go through XDB's own
 * routing.
 */
package kd.bos.xdb.example;

import static kd.bos.xdb.example.XDBExample.ts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.transaction.XDBTransactionHook;

class UpdateJobsTest {

    /**
     * Five parameters per row, in column order; the batch test passes rows in this shape.
     */
    private static final String INSERT = "insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)";

    /** Orders 1,2 (Jan), 3 (Feb), 4 (Mar), 5 (Apr), 6 (May); lines 101,102 of order 1 and 401 of order 4. */
    @BeforeEach
    void fixture() throws Exception {
        // Recreating the tables and rows before every test keeps one test's updates and deletes
        // from reaching the next.
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            UpdateJobs.insertMonths();
            return null;
        });
    }

    /** The non-empty shard tables of table and their ids, read with plain JDBC. */
    private static Map<String, List<Long>> shards(String table) throws SQLException {
        // Empty lists are dropped so the expected maps need to name only the shard tables that
        // hold rows.
        Map<String, List<Long>> ret = new TreeMap<>(UpdateJobs.shardContents(table));
        ret.values().removeIf(List::isEmpty);
        return ret;
    }

    private static TreeSet<String> tablesOf(UpdateJobs.Work work) throws Exception {
        TreeSet<String> tables = new TreeSet<>();
        // Collects into the set the shard tables that UpdateJobs.shardTables records while the
        // work runs inside ExampleSetup.call.
        ExampleSetup.call(() -> UpdateJobs.shardTables(work, tables));
        return tables;
    }

    private static TreeSet<String> set(String... tables) {
        return new TreeSet<>(List.of(tables));
    }

    @Test
    void insertLandsInItsMonthAndLinesFollowTheirOrder() throws Exception {
        assertEquals(Map.of("t_order$202601", List.of(1L, 2L), "t_order$202602", List.of(3L), "t_order$202603",
                List.of(4L), "t_order$202604", List.of(5L), "t_order$202605", List.of(6L)), shards("t_order"));
        assertEquals(Map.of("t_order_line$202601", List.of(101L, 102L), "t_order_line$202603", List.of(401L)),
                shards("t_order_line"));
    }

    @Test
    void updateAndDeleteReachOnlyTheirShard() throws Exception {
        XDB xdb = XDB.get();
        // Each statement reaches one shard table, whether its where clause names the sharding
        // field fdate, the key fid or the bill number fbillno.
        assertEquals(set("t_order$202601"),
                tablesOf(() -> xdb.update("update t_order set famount = ? where fdate = ?", 110, ts("2026-01-05"))));
        assertEquals(set("t_order$202602"),
                tablesOf(() -> xdb.update("update t_order set famount = ? where fid = ?", 80, 3L)));
        assertEquals(set("t_order$202603"),
                tablesOf(() -> xdb.update("update t_order set famount = ? where fbillno = ?", 330, "SO-004")));
        // Order 2 was not touched and keeps 250.00. famount is decimal(10,2), so amounts come back
        // with two decimals.
        assertEquals(List.of(List.of(1L, "110.00"), List.of(2L, "250.00"), List.of(3L, "80.00"),
                List.of(4L, "330.00")), ExampleSetup.call(() -> amounts("fid <= 4")));

        // The deletes remove orders 6 (May), 5 (April) and 2 (January), each from its own shard
        // only.
        assertEquals(set("t_order$202605"),
                tablesOf(() -> xdb.update("delete from t_order where fdate = ?", ts("2026-05-02"))));
        assertEquals(set("t_order$202604"), tablesOf(() -> xdb.update("delete from t_order where fid = ?", 5L)));
        assertEquals(set("t_order$202601"),
                tablesOf(() -> xdb.update("delete from t_order where fbillno = ?", "SO-002")));
        assertEquals(Map.of("t_order$202601", List.of(1L), "t_order$202602", List.of(3L), "t_order$202603",
                List.of(4L)), shards("t_order"));
        // The index rows of the deleted orders are gone as well, leaving 1, 3 and 4.
        assertEquals(List.of(1L, 3L, 4L), pkIndex());
    }

    @Test
    void updateOfTheShardingFieldMovesTheRowAndItsLines() throws Exception {
        List<List<Object>> moved = ExampleSetup.call(() -> {
            // Moves order 1 from January to June. The row is read back by its new date only after
            // beforeEnd(false) has run.
            XDB.get().update("update t_order set fdate = ? where fid = ?", ts("2026-06-01"), 1L);
            XDBTransactionHook.beforeEnd(false);
            return XDBExample.rows("select fid from t_order where fid = ? and fdate = ?", 1L, ts("2026-06-01"));
        });
        assertEquals(List.of(List.of(1L)), moved);
        // The new June shard holds order 1, and order 2 stays alone in January.
        assertEquals(List.of(1L), shards("t_order").get("t_order$202606"));
        assertEquals(List.of(2L), shards("t_order").get("t_order$202601"));
        assertEquals(Map.of("t_order_line$202606", List.of(101L, 102L), "t_order_line$202603", List.of(401L)),
                shards("t_order_line"));
        // The index entry of order 1 now carries the month of its new shard.
        assertEquals(202606L, findex(1L));

        // A new date in the same month leaves the row in its shard.
        assertEquals(set("t_order$202602"), tablesOf(() -> {
            // February 3 to February 28 stays in 202602, so only that shard table is reached.
            int n = XDB.get().update("update t_order set fdate = ? where fid = ?", ts("2026-02-28"), 3L);
            XDBTransactionHook.beforeEnd(false);
            return n;
        }));
        assertEquals(List.of(3L), shards("t_order").get("t_order$202602"));
    }

    @Test
    void shardingFieldSetToAnExpressionIsRefused() throws Exception {
        // An fdate computed from the row itself is refused with an SQLException whose message
        // quotes the offending assignment.
        SQLException e = assertThrows(SQLException.class, () -> ExampleSetup.call(
                () -> XDB.get().update("update t_order set fdate = fdate + 1 where fid = ?", 1L)));
        assertTrue(e.getMessage().contains("fdate = fdate + 1"), e.getMessage());
        // The refused update leaves orders 1 and 2 in January.
        assertEquals(List.of(1L, 2L), shards("t_order").get("t_order$202601"));
    }

    @Test
    void executeBatchWithParametersCountsEachRow() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { 7L, "SO-007", ts("2026-01-15"), "fay", 10 });
        rows.add(new Object[] { 8L, "SO-008", ts("2026-02-15"), "gus", 20 });
        rows.add(new Object[] { 9L, "SO-009", ts("2026-07-15"), "hal", 30 });
        // One count per parameter row; order 9 in July lands in a new 202607 shard.
        assertArrayEquals(new int[] { 1, 1, 1 }, ExampleSetup.call(() -> XDB.get().executeBatch(INSERT, rows)));
        assertEquals(List.of(1L, 2L, 7L), shards("t_order").get("t_order$202601"));
        assertEquals(List.of(3L, 8L), shards("t_order").get("t_order$202602"));
        assertEquals(List.of(9L), shards("t_order").get("t_order$202607"));

        List<Object[]> ups = new ArrayList<>();
        ups.add(new Object[] { 11, 7L });
        ups.add(new Object[] { 22, 9L });
        ups.add(new Object[] { 33, 404L });
        // Fid 404 matches no row, so its count is 0 while the others count 1.
        assertArrayEquals(new int[] { 1, 1, 0 }, ExampleSetup.call(
                () -> XDB.get().executeBatch("update t_order set famount = ? where fid = ?", ups)));
        assertEquals(List.of(List.of(7L, "11.00"), List.of(8L, "20.00"), List.of(9L, "22.00")),
                ExampleSetup.call(() -> amounts("fid >= 7")));
    }

    @Test
    void executeBatchOfPlainSQLSumsItsShards() throws Exception {
        // The two rows of alice lie in the January and February shards; their counts are summed
        // into one element, 2.
        assertArrayEquals(new int[] { 2 }, ExampleSetup.call(() -> XDB.get()
                .executeBatch("update t_order set famount = famount + 1 where fcustomer = 'alice'")));
        assertArrayEquals(new int[] { 1 }, ExampleSetup.call(() -> XDB.get()
                .executeBatch("update t_order set famount = 0 where fdate = '2026-03-14 10:00:00'")));
        // Orders 1 and 3 gained 1 (101.00, 76.00), order 4 was set to 0, and order 2 is unchanged.
        assertEquals(List.of(List.of(1L, "101.00"), List.of(2L, "250.00"), List.of(3L, "76.00"),
                List.of(4L, "0.00")), ExampleSetup.call(() -> amounts("fid <= 4")));
    }

    /** Logging a batch's parameters passes over its statement without parameters. */
    @Test
    void executeBatchOfShardsWithoutParametersLogsAndRuns() throws Exception {
        // Turns on sharding-SQL logging with parameters; the finally block restores the settings
        // so other tests run with the defaults.
        ConfigurationUtil.setProperty("xdb.log.sharding", "true");
        ConfigurationUtil.setProperty("db.sql.out.withParameter", "true");
        XDBConfig.get().setEnableLogNoShardingSQL(false);
        try {
            // Two empty parameter rows each update all six orders, because every order has a bill
            // number.
            assertArrayEquals(new int[] { 6, 6 }, ExampleSetup.call(() -> XDB.get().executeBatch(
                    "update t_order set famount = fid where fbillno is not null", List.of(new Object[0], new Object[0]))));
        } finally {
            ConfigurationUtil.setProperty("xdb.log.sharding", "false");
            ConfigurationUtil.setProperty("db.sql.out.withParameter", "false");
            XDBConfig.get().setEnableLogNoShardingSQL(true);
        }
        // famount = fid sets order 3 to 3.00.
        assertEquals(List.of(List.of(3L, "3.00")), ExampleSetup.call(() -> amounts("fid = 3")));
    }

    private static List<List<Object>> amounts(String where) throws SQLException {
        List<List<Object>> ret = new ArrayList<>();
        for (List<Object> row : XDBExample.rows("select fid, famount from t_order where " + where + " order by fid")) {
            // The id is normalised to long, and the amount is compared as text so that 110.00 and
            // 110 are told apart.
            ret.add(List.of(((Number) row.get(0)).longValue(), row.get(1).toString()));
        }
        return ret;
    }

    private static List<Long> pkIndex() throws SQLException {
        List<Long> ret = new ArrayList<>();
        // Reads the index table straight from the main route, so XDB routing plays no part.
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select fpk from `t_order$pk` order by fpk")) {
            while (rs.next()) {
                ret.add(rs.getLong(1));
            }
        }
        return ret;
    }

    private static long findex(long fid) throws SQLException {
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE);
                PreparedStatement ps = con.prepareStatement("select findex from `t_order$pk` where fpk = ?")) {
            ps.setLong(1, fid);
            try (ResultSet rs = ps.executeQuery()) {
                // Expects fid to have an index row; the month suffix of its shard is read as a
                // long.
                rs.next();
                return rs.getLong(1);
            }
        }
    }
}

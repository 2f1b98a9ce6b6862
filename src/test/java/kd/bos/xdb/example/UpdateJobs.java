/*
 * Runs inserts, updates, deletes, a row move on the sharding field fdate, and batches through XDB,
 * printing the shard tables each statement reached and each shard's rows. shards and shardTables
 * wrap work in an XDBContext whose listener collects table names found in the routed SQL.
 * shardContents bypasses XDB and reads the physical shard tables over plain JDBC on the main
 * route. run calls the steps in a fixed order: later steps count on rows made earlier, such as
 * orders 5 and 6, which updateAndDelete deletes.
 */
package kd.bos.xdb.example;

import static kd.bos.xdb.example.XDBExample.ts;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.XDB;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.transaction.XDBTransactionHook;

/**
 * The example's jobs: inserts, updates and deletes routed to their shards, a sharding-field update moving its row, and executeBatch.
 */
public final class UpdateJobs {

    /**
     * Matches physical shard names such as t_order$202601 or t_order_line$202603 in routed SQL, in
     * any case.
     */
    private static final Pattern SHARD = Pattern.compile("t_order(_line)?\\$\\d+", Pattern.CASE_INSENSITIVE);

    private UpdateJobs() {
    }

    public static void run() throws Exception {
        // The steps share the rows they change, so their order matters: insertMonths must run
        // before updateAndDelete deletes orders 5 and 6.
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            insertMonths();
            System.out.println("t_order shards: " + shardContents("t_order"));
            System.out.println("t_order_line shards: " + shardContents("t_order_line"));
            updateAndDelete();
            moveRow();
            System.out.println("t_order shards: " + shardContents("t_order"));
            System.out.println("t_order_line shards: " + shardContents("t_order_line"));
            batch();
            System.out.println("t_order shards: " + shardContents("t_order"));
            return null;
        });
    }

    /** Orders of April and May, and lines of orders 1 (January) and 4 (March). */
    static void insertMonths() throws SQLException {
        XDB xdb = XDB.get();
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)",
                5L, "SO-005", ts("2026-04-10"), "dave", 40);
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)",
                6L, "SO-006", ts("2026-05-02"), "erin", 60);
        xdb.update("insert into t_order_line (fentryid, fid, fitem, fqty) values (?, ?, ?, ?)", 101L, 1L, "pen", 2);
        xdb.update("insert into t_order_line (fentryid, fid, fitem, fqty) values (?, ?, ?, ?)", 102L, 1L, "ink", 1);
        xdb.update("insert into t_order_line (fentryid, fid, fitem, fqty) values (?, ?, ?, ?)", 401L, 4L, "pad", 5);
    }

    static void updateAndDelete() throws SQLException {
        XDB xdb = XDB.get();
        // Each statement is wrapped by shards, so its row count and the shard tables it reached
        // are printed. The conditions compare fdate, the sharding field, with fid and fbillno.
        System.out.println("update by fdate " + shards(() -> xdb.update(
                "update t_order set famount = ? where fdate = ?", 110, ts("2026-01-05"))));
        System.out.println("update by fid " + shards(() -> xdb.update(
                "update t_order set famount = ? where fid = ?", 80, 3L)));
        System.out.println("update by fbillno " + shards(() -> xdb.update(
                "update t_order set fcustomer = ? where fbillno = ?", "carla", "SO-004")));
        XDBExample.print("after updates", "select fid, famount, fcustomer from t_order where fid in (1, 3, 4) order by fid");
        // Deletes order 6 by its May date, order 5 by id and order 2 by bill number.
        System.out.println("delete by fdate " + shards(() -> xdb.update(
                "delete from t_order where fdate = ?", ts("2026-05-02"))));
        System.out.println("delete by fid " + shards(() -> xdb.update("delete from t_order where fid = ?", 5L)));
        System.out.println("delete by fbillno " + shards(() -> xdb.update(
                "delete from t_order where fbillno = ?", "SO-002")));
        XDBExample.print("after deletes", "select fid from t_order order by fid");
    }

    /** Moves order 1 and its lines from January to June. */
    static void moveRow() throws SQLException {
        XDB xdb = XDB.get();
        // Changing fdate from January to June puts order 1 in a different month's shard.
        System.out.println("move fdate " + shards(() -> xdb.update(
                "update t_order set fdate = ? where fid = ?", ts("2026-06-01"), 1L)));
        // In auto-commit the statement is its own transaction: the caller tells its end to the
        // transaction listeners, and the mover commits its move (caches, index version, events).
        XDBTransactionHook.beforeEnd(false);
        XDBExample.print("moved", "select fid, fdate from t_order where fid = ?", 1L);
        XDBExample.print("moved lines", "select fentryid, fid from t_order_line where fid = ? order by fentryid", 1L);
    }

    static void batch() throws SQLException {
        XDB xdb = XDB.get();
        List<Object[]> rows = new ArrayList<>();
        // Batch rows fall in January, February and July.
        rows.add(new Object[] { 7L, "SO-007", ts("2026-01-15"), "fay", 10 });
        rows.add(new Object[] { 8L, "SO-008", ts("2026-02-15"), "gus", 20 });
        rows.add(new Object[] { 9L, "SO-009", ts("2026-07-15"), "hal", 30 });
        System.out.println("batch insert counts " + Arrays.toString(xdb.executeBatch(
                "insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", rows)));
        List<Object[]> ups = new ArrayList<>();
        ups.add(new Object[] { 11, 7L });
        ups.add(new Object[] { 22, 8L });
        // fid 404 is not an order id inserted in this example.
        ups.add(new Object[] { 33, 404L });
        System.out.println("batch update counts "
                + Arrays.toString(xdb.executeBatch("update t_order set famount = ? where fid = ?", ups)));
        System.out.println("batch plain counts " + Arrays.toString(xdb.executeBatch(
                "update t_order set fcustomer = 'zed' where fdate >= '2026-07-01'")));
        XDBExample.print("after batch", "select fid, fcustomer, famount from t_order where fid >= 7 order by fid");
    }

    /**
     * Lets lambdas call xdb.update directly, since run may throw SQLException.
     */
    interface Work {
        int run() throws SQLException;
    }

    /** Runs work and returns its count and the shard tables its statements went to. */
    static String shards(Work work) throws SQLException {
        TreeSet<String> tables = new TreeSet<>();
        int count = shardTables(work, tables);
        return count + " row(s) in " + tables;
    }

    /** Runs work, adding to tables the shard tables its statements went to; returns its count. */
    static int shardTables(Work work, TreeSet<String> tables) throws SQLException {
        try (XDBContext ctx = XDB.createContext()) {
            ctx.addShardingListener(srs -> {
                for (ShardingResult sr : srs) {
                    for (SQLInfo si : sr.getSQLInfos()) {
                        Matcher m = SHARD.matcher(si.getSql());
                        while (m.find()) {
                            tables.add(m.group().toLowerCase());
                        }
                    }
                }
            });
            return work.run();
        }
    }

    /** The rows (ids) of each shard table of table, read with plain JDBC. */
    static Map<String, List<Long>> shardContents(String table) throws SQLException {
        Map<String, List<Long>> ret = new TreeMap<>();
        // t_order rows are read by fid, and any other table (t_order_line here) by fentryid.
        String id = table.equals("t_order") ? "fid" : "fentryid";
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE); Statement st = con.createStatement()) {
            List<String> tables = new ArrayList<>();
            // The metadata pattern table + "$%" can match more than shard tables, since _ in a
            // name is a wildcard and % allows any suffix. The regex below keeps only table$
            // followed by digits.
            try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, table + "$%", null)) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            for (String t : tables) {
                if (!t.matches("(?i)" + Pattern.quote(table) + "\\$\\d+")) {
                    continue;
                }
                List<Long> ids = new ArrayList<>();
                // Plain JDBC on the main route reads each physical table as it is, with no XDB
                // routing in the way.
                try (ResultSet rs = st.executeQuery("select " + id + " from `" + t + "` order by " + id)) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
                ret.put(t.toLowerCase(), ids);
            }
        }
        return ret;
    }
}

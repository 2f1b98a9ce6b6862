/*
 * Runs the example's queries over several shards on the main route and checks each against an
 * unsharded copy of the same rows. createRows() fills the sharded t_order and t_order_line through
 * XDB, then copies every shard with plain JDBC into qry_order and qry_order_line. plainRows()
 * renames the tables in a query to those copies. The merge path and the shard limit are
 * ConfigurationUtil properties that every later query sees, so run() and exceedLimit() set them
 * back when done.
 */
package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.ExceedShardingQueryLimit;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConstant;

/**
 * The example's jobs: queries merged over several shards, on both merge paths, each compared with
 * the same query on a plain unsharded copy of the rows (qry_order, qry_order_line).
 */
public final class QueryJobs {

    /** Queries over t_order / t_order_line; the plain copy runs them with the qry_ tables. */
    static final String[][] QUERIES = {
            { "order by", "select fid, fbillno, famount from t_order order by famount desc, fid" },
            { "group by", "select fcustomer, count(*), sum(famount), min(famount), max(famount) "
                    + "from t_order group by fcustomer order by fcustomer desc" },
            { "aggregates", "select count(*), sum(famount), min(fdate), max(fdate) from t_order" },
            { "distinct", "select distinct fcustomer from t_order order by fcustomer" },
            { "limit/offset", "select fid, fdate from t_order order by fdate limit 2 offset 1" },
            { "union", "select fcustomer from t_order where famount > 90 union "
                    + "select fcustomer from t_order where famount < 200 order by fcustomer" },
            { "union all", "select fcustomer from t_order where famount > 90 union all "
                    + "select fcustomer from t_order where famount < 200 order by fcustomer" },
            { "join", "select l.*, o.fbillno from t_order o inner join t_order_line l on o.fid = l.fid "
                    + "order by o.fdate desc, l.fentryid" },
            { "join group by", "select o.fcustomer, sum(l.fqty) from t_order o inner join t_order_line l "
                    + "on o.fid = l.fid group by o.fcustomer order by o.fcustomer" } };

    private QueryJobs() {
    }

    public static void run() throws Exception {
        ExampleSetup.call(() -> {
            createRows();
            return null;
        });
        // Every query runs once on the stable path and once on the stream path. Results are
        // compared by their text form, and a mismatch only prints the plain rows without stopping
        // the run.
        for (boolean stable : new boolean[] { true, false }) {
            setMergeStable(stable);
            System.out.println("merge path: " + (stable ? "stable" : "stream"));
            for (String[] q : QUERIES) {
                List<List<Object>> got = ExampleSetup.call(() -> XDBExample.print(q[0], q[1]));
                List<List<Object>> plain = plainRows(q[1]);
                if (!String.valueOf(got).equals(String.valueOf(plain))) {
                    System.out.println("  differs from one table: " + plain);
                }
            }
        }
        // Puts the stable path back for the last three jobs; exceedLimit() switches to stream on
        // its own and restores stable in its finally.
        setMergeStable(true);
        System.out.println("avg over shards: " + avgRefused());
        System.out.println("over the shard limit: " + exceedLimit(false));
        System.out.println("skipped limit: " + exceedLimit(true));
    }

    /**
     * The shared orders (three months) with four more (five months in all), their lines, and a
     * plain copy of them.
     */
    static void createRows() throws SQLException {
        XDB xdb = XDB.get();
        XDBExample.createTables();
        XDBExample.insertRows();
        // Orders 5 and 6 add rows to existing months; 7 and 8 add November and December 2025.
        // Order 8's famount is null, which tests how sum, min, max and ordering treat a null
        // across shards.
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", 5L,
                "SO-005", XDBExample.ts("2026-02-17"), "bob", 120);
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", 6L,
                "SO-006", XDBExample.ts("2026-03-02"), "alice", 40);
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", 7L,
                "SO-007", XDBExample.ts("2025-11-21"), "dave", 60);
        xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", 8L,
                "SO-008", XDBExample.ts("2025-12-09"), "carol", null);
        long[][] lines = { { 11, 1, 2 }, { 12, 1, 5 }, { 21, 2, 1 }, { 31, 3, 4 }, { 41, 4, 3 }, { 42, 4, 7 },
                { 51, 5, 6 }, { 71, 7, 2 } };
        for (long[] l : lines) {
            xdb.update("insert into t_order_line (fentryid, fid, fitem, fqty) values (?, ?, ?, ?)", l[0], l[1],
                    "item-" + l[0], l[2]);
        }
        // The copy is written with plain JDBC on the main route and uses backtick quoting, because
        // the shard names contain $.
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE); Statement st = con.createStatement()) {
            st.execute("drop table if exists qry_order");
            st.execute("drop table if exists qry_order_line");
            st.execute("create table qry_order (fid bigint not null, fbillno varchar(30), fdate datetime, "
                    + "fcustomer varchar(30), famount decimal(10,2), primary key (fid))");
            st.execute("create table qry_order_line (fentryid bigint not null, fid bigint, fitem varchar(30), "
                    + "fqty int, primary key (fentryid))");
            // select * from every existing shard gives the copy the same rows in the same column
            // order as the sharded table; the copy's columns must line up with the shards'
            // definition.
            for (String t : xdb.getExistShardingTables("t_order")) {
                st.execute("insert into qry_order select * from `" + t + "`");
            }
            for (String t : xdb.getExistShardingTables("t_order_line")) {
                st.execute("insert into qry_order_line select * from `" + t + "`");
            }
        }
    }

    /**
     * The property decides whether queries take the stable merge (true) or the stream merge
     * (false); it stays in force until set again.
     */
    static void setMergeStable(boolean stable) {
        ConfigurationUtil.setProperty(XDBConstant.XDB_MERGE_STABLE_ENABLE, String.valueOf(stable));
    }

    /**
     * The rows of sql run with plain JDBC on the unsharded copy.
     */
    static List<List<Object>> plainRows(String sql) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        // \b anchors only the start, so t_order_line also becomes qry_order_line, while l.fid,
        // o.fdate and an existing qry_order are left as they are.
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE);
                PreparedStatement ps = con.prepareStatement(sql.replaceAll("\\bt_order", "qry_order"));
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getObject keeps each value's JDBC type, so the test can compare these rows
                    // with XDB's rows by equals.
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * AVG cannot be merged from the shards' averages: the library refuses it (a caller sums and
     * counts instead).
     */
    static String avgRefused() throws Exception {
        try {
            // Only UnsupportedOperationException becomes text; any other failure propagates to the
            // caller.
            return String.valueOf(ExampleSetup.call(() -> XDBExample.rows("select avg(famount) from t_order")));
        } catch (UnsupportedOperationException e) {
            return "refused: " + e.getMessage();
        }
    }

    /**
     * A query over the three shards of t_order with a limit of two shards, inside an
     * ExceedShardingQueryLimit scope: the row count, or the refusal. The limit is checked where
     * the shards are run in parallel, on the stream merge path.
     */
    static String exceedLimit(boolean skip) throws Exception {
        // The limit is checked only where shards run in parallel on the stream path, so the stream
        // path is forced for this query.
        setMergeStable(false);
        // A limit of two shards is below the number of t_order shards, so an unskipped scope
        // refuses the query.
        ConfigurationUtil.setProperty(XDBConstant.XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT, "2");
        try (ExceedShardingQueryLimit limit = ExceedShardingQueryLimit.create()) {
            limit.setSkipExceedLimit(skip);
            // With skip set, the query runs over all shards and the count of all orders comes
            // back.
            return ExampleSetup.call(() -> XDBExample.rows("select fid from t_order").size() + " rows");
        } catch (SQLException e) {
            // The refusal arrives as a SQLException; the test finds a LimitedSQLException as its
            // cause.
            return "refused: " + e.getMessage();
        } finally {
            // null clears the limit, so later queries run without one.
            ConfigurationUtil.setProperty(XDBConstant.XDB_EXCEED_SHARDINGTABLE_QUERY_LIMIT, null);
            setMergeStable(true);
        }
    }
}

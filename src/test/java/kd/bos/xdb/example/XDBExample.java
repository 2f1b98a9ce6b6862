/*
 * Runs the example end to end and holds the helpers the tests share. main prepares the setup,
 * creates and fills t_order inside ExampleSetup.call and prints it by date. It then runs each job
 * class in turn and ends the JVM. createTables, insertRows, ts and rows are also used directly by
 * the tests to build fixtures and read data back through XDB.
 */
package kd.bos.xdb.example;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.XDB;

/**
 * The short example: sets up the caller's part on MariaDB and runs each job of the library on rows
 * it inserts, printing what comes back.
 */
public class XDBExample {

    public static void main(String[] args) throws Exception {
        ExampleSetup.setup();
        ExampleSetup.call(() -> {
            createTables();
            insertRows();
            print("order by", "select fid, fbillno, fdate from t_order order by fdate desc");
            return null;
        });
        DdlJobs.run();
        UpdateJobs.run();
        QueryJobs.run();
        ScopeJobs.run();
        PgJobs.run();
        TemptableJobs.run();
        ClusterJobs.run();
        // Ends the JVM even if threads started by the jobs are still running.
        System.exit(0);
    }

    public static Timestamp ts(String date) {
        // Every date gets the same time, so "2026-03-14" becomes 2026-03-14 10:00:00, the literal
        // the plain-SQL batch test matches on.
        return Timestamp.valueOf(date + " 10:00:00");
    }

    /**
     * Drops what an earlier run left and creates the sharded tables and the primary-key index table.
     */
    public static void createTables() throws SQLException {
        XDB xdb = XDB.get();
        ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_order");
        xdb.execute("create table t_order (fid bigint not null, fbillno varchar(30), fdate datetime, "
                + "fcustomer varchar(30), famount decimal(10,2), primary key (fid))");
        xdb.execute("create table t_order_line (fentryid bigint not null, fid bigint, fitem varchar(30), "
                + "fqty int, primary key (fentryid))");
        ExampleSetup.ensurePKTable();
    }

    public static void insertRows() throws SQLException {
        XDB xdb = XDB.get();
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { 1L, "SO-001", ts("2026-01-05"), "alice", 100 });
        rows.add(new Object[] { 2L, "SO-002", ts("2026-01-20"), "bob", 250 });
        rows.add(new Object[] { 3L, "SO-003", ts("2026-02-03"), "alice", 75 });
        rows.add(new Object[] { 4L, "SO-004", ts("2026-03-14"), "carol", 300 });
        for (Object[] row : rows) {
            // One update per row, with the array passed as the varargs parameters, so each insert
            // is routed to the month of its own fdate.
            xdb.update("insert into t_order (fid, fbillno, fdate, fcustomer, famount) values (?, ?, ?, ?, ?)", row);
        }
        // Prints the shard tables XDB now reports for t_order.
        System.out.println("shard tables of t_order: " + Arrays.toString(xdb.getExistShardingTables("t_order")));
    }

    public static List<List<Object>> rows(String sql, Object... params) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        // Closing the result set ends the query. Every column is read with getObject, so the
        // values keep the driver's own types.
        try (ResultSet rs = XDB.get().query(sql, params)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static List<List<Object>> print(String title, String sql, Object... params) throws SQLException {
        List<List<Object>> rows = rows(sql, params);
        System.out.println(title + ": " + rows);
        // Returns the rows, so callers can check what was printed.
        return rows;
    }
}

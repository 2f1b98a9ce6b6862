/*
 * Exercises the sharding library's DDL and routing calls against the logical table t_ddl, sharded
 * by month of fdate, and prints what each call did. run makes one ExampleSetup.call context and
 * runs createTable, ddl and routing in it, in that order. createTable registers the config, drops
 * whatever earlier runs left, and creates the table, its t_ddl$pk index table and two rows. ddl
 * alters the table, adds a March shard and truncates. routing prints the rewritten statements and
 * the tables that exist. count and structure read the physical tables over plain JDBC, bypassing
 * the library, so the output shows what really changed.
 */
package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import kd.bos.xdb.XDB;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

/**
 * The example's jobs: DDL on the sharded tables, extractSQLs, isSharding, existTable and getExistShardingTables.
 * They run on their own table t_ddl, sharded by month of fdate.
 */
public final class DdlJobs {

    /**
     * The logical name; the physical shards carry a month suffix, so a row dated 2026-01-05 lands
     * in t_ddl$202601.
     */
    public static final String TABLE = "t_ddl";

    private DdlJobs() {
    }

    public static void run() throws Exception {
        // The three steps share one context and connection holder, and each needs the previous
        // one: ddl needs the table from createTable, and routing inserts into the truncated table.
        ExampleSetup.call(() -> {
            createTable();
            ddl();
            routing();
            return null;
        });
    }

    /**
     * Adds the config of t_ddl (once) and creates it with rows in January and February 2026.
     */
    public static void createTable() throws SQLException {
        // configs is static, so the config is registered once per JVM; later calls reuse it, but
        // the table is still rebuilt.
        if (ExampleSetup.configs.getConfig(TABLE) == null) {
            DateMonthSrategy strategy = new DateMonthSrategy();
            // The primary-key index on fid lets statements that name only fid be routed through
            // t_ddl$pk.
            strategy.setIndexPK(true);
            strategy.setPKField("fid");
            MainTableConfig config = new MainTableConfig("ddl", "demo_ddl", TABLE, new String[] { "fdate" },
                    strategy, new ShardingConfigOptions(), ExampleSetup.MAIN_ROUTE);
            config.setIndexPK(true);
            ExampleSetup.configs.addConfigs(config);
        }
        // Read back so both paths, new config or existing one, use the registered instance.
        MainTableConfig config = ExampleSetup.configs.getMainConfig(TABLE);
        // Drops every table whose name starts with t_ddl (shards, t_ddl$pk and others), and
        // dropTables also clears the library's table and shard caches.
        ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, TABLE);
        XDB xdb = XDB.get();
        xdb.execute("create table t_ddl (fid bigint not null, fbillno varchar(30), fdate datetime, "
                + "primary key (fid))");
        // The index table is created by the caller before the inserts; the test then expects one
        // t_ddl$pk row per inserted row.
        IndexPKStore.ensureCreatePKTable(config, TableName.of(TABLE).getPKTable(), PkTypeEnum.pk_long,
                config.getOptions().getDataRowsRange(), config.getOptions().getIndexDefines());
        // Row 1 goes to t_ddl$202601 and row 2 to t_ddl$202602; these are the only shards until a
        // later month is inserted.
        insert(1, "D-001", "2026-01-05");
        insert(2, "D-002", "2026-02-07");
    }

    /**
     * fdate picks the shard, so the date decides which physical table is written; this must run
     * inside a call context.
     */
    public static void insert(long fid, String billno, String date) throws SQLException {
        XDB.get().update("insert into t_ddl (fid, fbillno, fdate) values (?, ?, ?)", fid, billno,
                XDBExample.ts(date));
    }

    /**
     * CREATE INDEX, ALTER TABLE, a later shard table, TRUNCATE and a refused DROP TABLE.
     */
    public static void ddl() throws SQLException {
        XDB xdb = XDB.get();
        // Before any DDL this lists the two shards made by createTable.
        System.out.println("ddl shard tables: " + Arrays.toString(xdb.getExistShardingTables(TABLE)));
        // The test expects this index and the added column on every month shard and on t_ddl$_ and
        // t_ddl$ori.
        xdb.execute("create index idx_ddl_billno on t_ddl (fbillno)");
        xdb.execute("alter table t_ddl add fnote varchar(50)");
        xdb.execute("alter table t_ddl modify fbillno varchar(60)");
        System.out.println("ddl t_ddl$202601 after create index, alter table: " + structure("t_ddl$202601"));
        // March has no shard yet, so this insert creates t_ddl$202603, which the next print shows
        // with the index and fnote copied.
        insert(3, "D-003", "2026-03-09");
        // The update has no fdate condition, so it is routed by fid through t_ddl$pk.
        xdb.update("update t_ddl set fnote = ? where fid = ?", "late", 3L);
        System.out.println("ddl later shard t_ddl$202603: " + structure("t_ddl$202603"));
        System.out.println("ddl rows: " + XDBExample.rows("select fid, fbillno, fnote from t_ddl order by fid")
                + ", rows of t_ddl$pk: " + count("t_ddl$pk"));
        // The test expects every shard and t_ddl$pk to be empty afterwards.
        xdb.execute("truncate table t_ddl");
        System.out.println("ddl rows after truncate: " + XDBExample.rows("select fid from t_ddl")
                + ", rows of t_ddl$pk: " + count("t_ddl$pk"));
        // The test expects an SQLException here; catching Exception prints the outcome either way.
        try {
            xdb.execute("drop table t_ddl");
            System.out.println("ddl drop table: not refused");
        } catch (Exception e) {
            System.out.println("ddl drop table refused: " + e.getMessage());
        }
    }

    /**
     * How statements are routed, and which tables exist.
     */
    public static void routing() throws SQLException {
        XDB xdb = XDB.get();
        // A January row written after the truncate, so the fid and date lookups below find it in
        // t_ddl$202601.
        insert(4, "D-004", "2026-01-15");
        // Equality on the sharding field lets the router pick a single shard.
        String byDate = "select fid from t_ddl where fdate = ?";
        System.out.println("isSharding t_ddl: " + xdb.isSharding(TABLE) + ", t_plain: " + xdb.isSharding("t_plain"));
        for (SQLInfo info : xdb.extractSQLs(byDate, XDBExample.ts("2026-01-15"))) {
            System.out.println("extractSQLs by date: " + info.getDbRoute() + " " + info.getSql().replace('\n', ' ') + " "
                    + Arrays.toString(info.getParams()));
        }
        // Only fid is given, so the shard comes from the pk index, as in the test's expected
        // UPDATE on `t_ddl$202601`.
        for (SQLInfo info : xdb.extractSQLs("update t_ddl set fnote = ? where fid = ?", "x", 4L)) {
            System.out.println("extractSQLs by fid: " + info.getSql().replace('\n', ' '));
        }
        // With no condition, one statement per existing shard is returned.
        for (SQLInfo info : xdb.extractSQLs("select count(*) from t_ddl")) {
            System.out.println("extractSQLs all: " + info.getDbRoute() + " " + info.getSql().replace('\n', ' '));
        }
        // t_ddl$202612 is absent because no December row was ever inserted.
        System.out.println("existTable t_ddl$_: " + xdb.existTable("t_ddl$_") + ", t_ddl$202601: "
                + xdb.existTable("t_ddl$202601") + ", t_ddl$202612: " + xdb.existTable("t_ddl$202612"));
        System.out.println("getExistShardingTables t_ddl: " + Arrays.toString(xdb.getExistShardingTables(TABLE)));
    }

    /**
     * Plain JDBC on the main route counts a physical table; backquotes are needed for the $ in
     * shard names, and count(*) always returns exactly one row.
     */
    public static int count(String table) throws SQLException {
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE);
                ResultSet rs = con.createStatement().executeQuery("select count(*) from `" + table + "`")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Columns, primary key and indexes of a real table, read with plain JDBC.
     */
    public static String structure(String table) throws SQLException {
        // Columns keep the metadata order; indexes are kept as NAME(column), one per indexed
        // column, sorted by the TreeSet, so the string can be compared with the test's expected
        // text.
        List<String> columns = new ArrayList<>();
        TreeSet<String> indexes = new TreeSet<>();
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE)) {
            try (ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), null, table, "%")) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            // unique=false returns non-unique indexes too; INDEX_NAME is not lowercased, so the
            // key shows as PRIMARY.
            try (ResultSet rs = con.getMetaData().getIndexInfo(con.getCatalog(), null, table, false, false)) {
                while (rs.next()) {
                    indexes.add(rs.getString("INDEX_NAME") + "(" + rs.getString("COLUMN_NAME").toLowerCase() + ")");
                }
            }
        }
        return "columns " + columns + " indexes " + indexes;
    }
}

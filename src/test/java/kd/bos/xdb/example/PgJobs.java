/*
 * Runs the example's PostgreSQL scenarios: a month-sharded order table driven through XDB in KSQL
 * mode, and an IN list bound as a single array parameter. ksql() puts XDBConfig into KSQL mode
 * with TRANSFER and runs setup(), which does its work only once and then keeps the sharding config
 * in orderConfig. It then runs the callable on the pg route and finally restores the previous mode
 * and transfer. createTables() reads orderConfig, so it and shardedTable(), which calls
 * createTables() and then insertRows(), must run inside ksql(). describe() and the database check
 * in setup() use plain JDBC, so they see the physical tables rather than XDB's view of them.
 */
package kd.bos.xdb.example;

import static kd.bos.xdb.example.XDBExample.print;
import static kd.bos.xdb.example.XDBExample.ts;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.sharding.config.FieldDefine.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

/**
 * The example's jobs: PostgreSQL in KSQL mode and array parameters.
 */
public final class PgJobs {

    /**
     * Route name used for ExampleSetup.call, JdbcRoutes and the MainTableConfig of t_pg_order.
     */
    public static final String PG_ROUTE = "pg";

    /**
     * The caller's KSQL translation, in its plainest form: KSQL's datetime is PostgreSQL's timestamp.
     */
    public static final KSQLTransfer TRANSFER = (sql, dbType) -> dbType == DBType.postgresql
            ? sql.replaceAll("(?i)\\bdatetime\\b", "timestamp")
            : sql;

    /**
     * An IN list as one array parameter; PostgreSQL's own SQL, so marked as dialect.
     */
    public static final String ARRAY_SQL = KSQL.dialect("select fid, fname from t_pg_item where fid = any(?) order by fid");

    /**
     * Set only as the last step of setup() and used as its done flag; it stays null until a ksql()
     * call completes setup(), and createTables() dereferences it.
     */
    private static MainTableConfig orderConfig;

    private PgJobs() {
    }

    /**
     * Job 1 and the array query share one ksql() scope, so both run on the pg route with KSQL mode
     * and TRANSFER in effect.
     */
    public static void run() throws Exception {
        ksql(() -> {
            shardedTable();
            // The list binds as one array for "= any(?)", so only items 1 and 3 come back.
            print("pg array parameter", ARRAY_SQL, List.of(1L, 3L));
            return null;
        });
    }

    /**
     * Job 1: the sharded table's CREATE TABLE, INSERT, SELECT and UPDATE (also of the sharding
     * field) on PostgreSQL, its shard tables listed through KSQL_USERTABLES.
     */
    public static void shardedTable() throws SQLException {
        XDB xdb = XDB.get();
        // createTables() first drops every t_pg table, so each call starts empty and the fixed
        // fids below never collide with an earlier run.
        createTables();
        insertRows();
        // The three rows sit in two month shards; ordering by fdate across them yields fid 1, 2,
        // 3.
        print("pg order by", "select fid, fbillno, fdate, famount from t_pg_order order by fdate");
        System.out.println("pg shard tables: " + Arrays.toString(xdb.getExistShardingTables("t_pg_order")));
        // fbillno is declared an index field in setup(), so this update is routed by it rather
        // than by fdate; the test then finds PG-002 in t_pg_order$202602 with famount 99.00.
        System.out.println("pg update by fbillno: "
                + xdb.update("update t_pg_order set famount = ? where fbillno = ?", 99, "PG-002"));
        print("pg after update", "select fid, fbillno, famount from t_pg_order where fbillno = ?", "PG-002");
        // Changing fdate of fid 1 from January to March moves the row from t_pg_order$202601 to
        // t_pg_order$202603; January's shard stays but is empty, and the $pk row for fid 1 then
        // reads 202603.
        System.out.println("pg update of fdate (moves the row): "
                + xdb.update("update t_pg_order set fdate = ? where fid = ?", ts("2026-03-01"), 1L));
        print("pg after move", "select fid, fbillno, fdate from t_pg_order where fid = ?", 1L);
        System.out.println("pg shard tables: " + Arrays.toString(xdb.getExistShardingTables("t_pg_order")));
        // Shows that the February shard carries the prototype's columns, default, comment and
        // indexes.
        System.out.println("pg shard copy of t_pg_order$202602: " + describe("t_pg_order$202602"));
    }

    /**
     * Runs callable on the PostgreSQL route with KSQL mode on and the caller's transfer set, and
     * turns them back as they were after.
     */
    public static <T> T ksql(Callable<T> callable) throws Exception {
        XDBConfig config = XDBConfig.get();
        // Both settings are saved before being overwritten so the finally block can restore them;
        // the test checks that KSQL mode is off again afterwards.
        boolean useKSQL = config.isUseKSQL();
        KSQLTransfer transfer = config.getKSqlTransfer();
        // Set before setup() and the callable and undone only in finally, so a failing setup or
        // callable still leaves the earlier mode and transfer in place.
        config.setUseKSQL(true);
        config.setKSqlTransfer(TRANSFER);
        try {
            setup();
            return ExampleSetup.call(PG_ROUTE, callable);
        } finally {
            config.setUseKSQL(useKSQL);
            config.setKSqlTransfer(transfer);
        }
    }

    /**
     * Creates the PostgreSQL database when missing, ships the KSQL_USERTABLES view into it and
     * registers the sharding config of t_pg_order (by month of fdate, index field fbillno, PK index
     * on fid), once.
     */
    private static synchronized void setup() throws Exception {
        // Because orderConfig is assigned last, a failure part-way leaves it null and the next
        // call repeats the database check and the view script.
        if (orderConfig != null) {
            return;
        }
        ExampleSetup.setup();
        String url = JdbcRoutes.url(PG_ROUTE);
        try (Connection con = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + "postgres",
                System.getProperty("xdb.example.pg.user", "postgres"), System.getProperty("xdb.example.pg.password", ""));
                PreparedStatement ps = con.prepareStatement("select 1 from pg_database where datname = ?")) {
            // The existence check binds the name as a parameter, but the DDL below concatenates it
            // because CREATE DATABASE accepts no bind parameters.
            ps.setString(1, JdbcRoutes.database(PG_ROUTE));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    try (Statement st = con.createStatement()) {
                        st.execute("create database " + JdbcRoutes.database(PG_ROUTE));
                    }
                }
            }
        }
        // The script is read as UTF-8 and sent as one statement string; it is rerun on every setup
        // attempt. The KSQL_USERTABLES view it creates is what shard tables are listed through in
        // KSQL mode.
        try (InputStream in = PgJobs.class.getResourceAsStream("/ksql/KSQL_USERTABLES.pg.sql");
                Connection con = JdbcRoutes.open(PG_ROUTE); Statement st = con.createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        orderConfig = ExampleSetup.call(PG_ROUTE, () -> {
            ShardingConfigOptions options = new ShardingConfigOptions();
            // Declaring fbillno a STRING index field lets statements filtered only by fbillno find
            // their shard.
            options.setIndexDefines(new IndexDefine[] { new IndexDefine("t_pg_order", "fbillno", FieldType.STRING) });
            DateMonthSrategy strategy = new DateMonthSrategy();
            // With PK indexing on fid, each row's shard is recorded in t_pg_order$pk (fpk to
            // findex), so a lookup by fid alone can find its month.
            strategy.setIndexPK(true);
            strategy.setPKField("fid");
            // Sharded on fdate by month, giving tables such as t_pg_order$202602; the other name
            // arguments are passed as they stand.
            MainTableConfig order = new MainTableConfig("pg_order", "demo_pg_order", "t_pg_order",
                    new String[] { "fdate" }, strategy, options, PG_ROUTE);
            order.setIndexPK(true);
            ExampleSetup.configs.addConfigs(order);
            return order;
        });
    }

    /**
     * Drops the t_pg tables an earlier run left (plain JDBC) and forgets them, then creates t_pg_order with a
     * primary key, an index and a column comment, its primary-key index table, and the unsharded
     * t_pg_item with four rows.
     */
    public static void createTables() throws SQLException {
        try (Connection con = JdbcRoutes.open(PG_ROUTE); Statement st = con.createStatement()) {
            // Names are collected before dropping because executing on the same Statement would
            // close the open ResultSet.
            List<String> tables = new ArrayList<>();
            // LIKE treats _ as a wildcard, so the underscores are escaped; the pattern matches
            // t_pg_order, its shards, prototype and $pk table, t_pg_item and the test's t_pg_part
            // tables in the current schema only.
            try (ResultSet rs = st.executeQuery("select tablename from pg_tables where schemaname = current_schema()"
                    + " and tablename like 't\\_pg\\_%'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                // Quoted so the name is used exactly as pg_tables stores it. cascade also removes
                // dependants such as the partitions of a $pk table, and "if exists" covers listed
                // tables an earlier cascade in this loop already removed.
                st.execute("drop table if exists \"" + table + "\" cascade");
                // The library caches the tables that exist and the shards of keys: forget the dropped ones.
                XDBConfig.getTableManager().clearCahce(table);
            }
            // The strategy's cached key-to-shard mappings point at rows that are gone now, so they
            // are cleared as well.
            orderConfig.getShardingStrategy().clearCache();
        }
        XDB xdb = XDB.get();
        // Run through XDB in KSQL mode, so TRANSFER applies. Shards created later copy this
        // definition; the test checks the types, the ' ' default, the key, the fbillno index and
        // the comment.
        xdb.execute("create table t_pg_order (fid bigint not null, fbillno varchar(30) default ' ', fdate timestamp, "
                + "famount decimal(10,2), primary key (fid))");
        xdb.execute("create index idx_pg_order_billno on t_pg_order (fbillno)");
        xdb.execute("comment on column t_pg_order.fbillno is 'bill number'");
        // Creates t_pg_order$pk, which maps each fid to its shard; pk_long matches fid bigint, and
        // the table is sized by the options' rows range and given the fbillno index field.
        IndexPKStore.ensureCreatePKTable(orderConfig, TableName.of("t_pg_order").getPKTable(), PkTypeEnum.pk_long,
                orderConfig.getOptions().getDataRowsRange(), orderConfig.getOptions().getIndexDefines());
        // t_pg_item has no sharding config, so it stays a single table for the array query.
        xdb.execute("create table t_pg_item (fid bigint not null, fname varchar(30), primary key (fid))");
        for (int i = 1; i <= 4; i++) {
            // Inserts ids 1 to 4 as Long values, named item-1 to item-4.
            xdb.update("insert into t_pg_item (fid, fname) values (?, ?)", (long) i, "item-" + i);
        }
    }

    /**
     * Needs createTables() first. Sharded by fdate, fid 1 lands in t_pg_order$202601 and fids 2
     * and 3 in t_pg_order$202602, with fbillno PG-00n and famount 10, 20, 30.
     */
    public static void insertRows() throws SQLException {
        XDB xdb = XDB.get();
        xdb.update("insert into t_pg_order (fid, fbillno, fdate, famount) values (?, ?, ?, ?)", 1L, "PG-001",
                ts("2026-01-05"), 10);
        xdb.update("insert into t_pg_order (fid, fbillno, fdate, famount) values (?, ?, ?, ?)", 2L, "PG-002",
                ts("2026-02-10"), 20);
        xdb.update("insert into t_pg_order (fid, fbillno, fdate, famount) values (?, ?, ?, ?)", 3L, "PG-003",
                ts("2026-02-20"), 30);
    }

    /**
     * The columns (type, not null, default, comment) and indexes of a table, read with plain JDBC.
     */
    public static List<String> describe(String table) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (Connection con = JdbcRoutes.open(PG_ROUTE);
                PreparedStatement ps = con.prepareStatement("select a.attname || ' ' || format_type(a.atttypid, a.atttypmod)"
                        + " || case when a.attnotnull then ' not null' else '' end"
                        + " || coalesce(' default ' || pg_get_expr(d.adbin, d.adrelid), '')"
                        + " || coalesce(' -- ' || col_description(a.attrelid, a.attnum), '')"
                        + " from pg_attribute a left join pg_attrdef d on d.adrelid = a.attrelid and d.adnum = a.attnum"
                        + " where a.attrelid = ?::regclass and a.attnum > 0 and not a.attisdropped order by a.attnum");
                PreparedStatement ix = con.prepareStatement("select indexdef from pg_indexes"
                        + " where schemaname = current_schema() and tablename = ? order by indexname")) {
            // Quoted before the ::regclass cast so the name is taken as given and not lowercased.
            ps.setString(1, "\"" + table + "\"");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getString(1));
                }
            }
            // pg_indexes compares the bare, unquoted name; index definitions follow the columns,
            // sorted by index name.
            ix.setString(1, table);
            try (ResultSet rs = ix.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getString(1));
                }
            }
        }
        return ret;
    }
}

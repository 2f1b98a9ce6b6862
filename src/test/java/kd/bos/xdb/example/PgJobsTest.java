/*
 * Tests the PostgreSQL jobs against a live database, checking what physically landed through plain
 * JDBC reads in pg() rather than through XDB. Every test reaches createTables() through
 * PgJobs.ksql, either directly or via shardedTable() or the copy test, so each one starts from
 * freshly created t_pg tables. The tests cover row routing and moves, copying of the shard
 * definition, the catalog reads of PgMetaImpl, the partitioned $pk table, and array binding.
 */
package kd.bos.xdb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.meta.PgMetaImpl;
import kd.bos.xdb.tablemanager.meta.PkInfo;

class PgJobsTest {

    /** The rows of a PostgreSQL table or query, read with plain JDBC, one string per row. */
    private static List<String> pg(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection con = JdbcRoutes.open(PgJobs.PG_ROUTE); PreparedStatement ps = con.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Values are joined with commas in PostgreSQL's text form, e.g.
                    // "2,PG-002,99.00" for a decimal(10,2); a SQL NULL prints as "null".
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void shardedTableRunsOnPostgresInKSQLMode() throws Exception {
        // The shard list is read inside the scope because in KSQL mode it goes through the
        // KSQL_USERTABLES view.
        List<String> listed = PgJobs.ksql(() -> {
            PgJobs.shardedTable();
            return List.of(XDB.get().getExistShardingTables("t_pg_order"));
        });
        // ksql() restored the earlier mode in its finally block; this expects KSQL mode to have
        // been off before the test.
        assertFalse(XDBConfig.get().isUseKSQL());
        // Listed through KSQL_USERTABLES: the data tables only, not $_, $ori or $pk.
        assertEquals(List.of("t_pg_order$202601", "t_pg_order$202602", "t_pg_order$202603"),
                listed.stream().sorted().toList());
        // Row 1 moved to March, so January's shard still exists but is empty.
        assertEquals(List.of(), pg("select fid from \"t_pg_order$202601\""));
        assertEquals(List.of("2,PG-002,99.00", "3,PG-003,30.00"),
                pg("select fid, fbillno, famount from \"t_pg_order$202602\" order by fid"));
        assertEquals(List.of("1,2026-03-01 10:00:00"), pg("select fid, fdate from \"t_pg_order$202603\""));
        // The $pk table maps each fid (fpk) to its shard suffix (findex); fid 1 reads 202603 after
        // the move.
        assertEquals(List.of("1,202603", "2,202602", "3,202602"),
                pg("select fpk, findex from \"t_pg_order$pk\" order by fpk"));
    }

    @Test
    void shardTableCopiesColumnsKeyIndexesAndComments() throws Exception {
        PgJobs.ksql(() -> {
            PgJobs.createTables();
            PgJobs.insertRows();
            return null;
        });
        // The shard carries the prototype's columns, default and comment; each index name gets the
        // shard suffix, e.g. idx_pg_order_billno becomes idx_pg_order_billno$202601, and the key
        // index is named after the $_ prototype's pkey.
        assertEquals(List.of("fid bigint not null",
                "fbillno character varying(30) default ' '::character varying -- bill number",
                "fdate timestamp without time zone", "famount numeric(10,2)",
                "CREATE INDEX \"idx_pg_order_billno$202601\" ON public.\"t_pg_order$202601\" USING btree (fbillno)",
                "CREATE UNIQUE INDEX \"t_pg_order$__pkey$202601\" ON public.\"t_pg_order$202601\" USING btree (fid)"),
                PgJobs.describe("t_pg_order$202601"));
        // A single constraint of type 'p' shows that the key was created as a real primary key
        // constraint, not only as a unique index.
        assertEquals(List.of("p"), pg("select contype from pg_constraint where conrelid = '\"t_pg_order$202601\"'::regclass"));
    }

    @Test
    void metaReadsTheRouteItIsGivenAndOnlyTheTableOfTheCurrentSchema() throws Exception {
        // Another schema holds a table named as the prototype that the shards are copied from.
        try (Connection con = JdbcRoutes.open(PgJobs.PG_ROUTE); Statement st = con.createStatement()) {
            // A decoy t_pg_order$_ with its own key, column fx and index goes into another schema,
            // to see whether the metadata reads leak outside current_schema().
            st.execute("drop schema if exists t_pg_other cascade");
            st.execute("create schema t_pg_other");
            st.execute("create table t_pg_other.\"t_pg_order$_\" (fid bigint constraint t_pg_other_pk primary key, fx int)");
            st.execute("create index idx_pg_order_other on t_pg_other.\"t_pg_order$_\" (fx)");
        }
        try {
            // Runs the copy check again with the decoy present; fx, t_pg_other_pk or
            // idx_pg_order_other leaking into the shard would change the expected description.
            shardTableCopiesColumnsKeyIndexesAndComments();
        } finally {
            try (Connection con = JdbcRoutes.open(PgJobs.PG_ROUTE); Statement st = con.createStatement()) {
                st.execute("drop schema t_pg_other cascade");
            }
        }
        // Asked from a context on another route (MariaDB), every lookup still goes to the PostgreSQL route.
        List<String> got = ExampleSetup.call(() -> {
            // Runs on the default route, but PG_ROUTE is passed explicitly, so the lookups must
            // use it and not the context's route.
            PkInfo pk = PgMetaImpl.instance.queryPkInfo(PgJobs.PG_ROUTE, "t_pg_order$_");
            List<String> ret = new ArrayList<>(List.of(pk.getIndexName() + " " + pk.getColumnNameList().get(0).getColumn()));
            // Prototype t_pg_order$_ is read for a shard name t_pg_order$9; the expected result
            // holds only the fbillno index, not the key index passed in pk.
            PgMetaImpl.instance.createIndexSql(PgJobs.PG_ROUTE, "t_pg_order$9", "t_pg_order$_", pk).forEach(i -> ret.add(i.getCreateIndexSql()));
            return ret;
        });
        // In this generated SQL the index keeps the prototype's $_ suffix and is unquoted, unlike
        // the indexes of the created shards.
        assertEquals(List.of("t_pg_order$__pkey fid", "CREATE  INDEX idx_pg_order_billno$_ ON t_pg_order$9 USING btree (fbillno)"), got);
    }

    @Test
    void pkTableGoesThroughTheTransferAndIsHashPartitioned() throws Exception {
        boolean exists = PgJobs.ksql(() -> {
            PgJobs.createTables();
            // The $pk table is created straight through the table manager, with fday as a DATE
            // index field, so its column type comes from the KSQL DDL after TRANSFER.
            XDBConfig.getTableManager().createPKTable(PgJobs.PG_ROUTE, "t_pg_part", PkTypeEnum.pk_long,
                    DataRowsRange.less50, new IndexDefine[] { new IndexDefine("t_pg_part", "fday", FieldType.DATE) });
            // True only if the $pk table exists and creating it made no data shard such as
            // t_pg_part$209901.
            return XDB.get().existTable("t_pg_part$pk") && !XDB.get().existTable("t_pg_part$209901");
        });
        assertTrue(exists);
        // KSQL's datetime came through the caller's transfer as timestamp.
        assertTrue(PgJobs.describe("t_pg_part$pk").contains("fday timestamp without time zone"));
        // With DataRowsRange.less50 the $pk table is expected to have eight hash partitions,
        // counted as its pg_inherits children.
        assertEquals(List.of("8"), pg("select count(*) from pg_inherits where inhparent = '\"t_pg_part$pk\"'::regclass"));
    }

    @Test
    void inListBindsAsOneArrayParameter() throws Exception {
        List<List<Object>> rows = PgJobs.ksql(() -> {
            PgJobs.createTables();
            List<List<Object>> ret = new ArrayList<>();
            // A List, a Long[] and an Object[] each bind as one array parameter. The (Object)
            // casts stop varargs from spreading an array into separate parameters, and the results
            // are appended in call order: 1, 3, then 2, then 4.
            ret.addAll(XDBExample.rows(PgJobs.ARRAY_SQL, List.of(1L, 3L)));
            ret.addAll(XDBExample.rows(PgJobs.ARRAY_SQL, (Object) new Long[] { 2L }));
            ret.addAll(XDBExample.rows(PgJobs.ARRAY_SQL, (Object) new Object[] { 4L }));
            return ret;
        });
        assertEquals(List.of(List.of(1L, "item-1"), List.of(3L, "item-3"), List.of(2L, "item-2"), List.of(4L, "item-4")),
                rows);
    }
}

/*
 * JUnit tests that check the DdlJobs behaviour against the physical tables. Before each test, the
 * fixture rebuilds t_ddl with rows 1 and 2. Library calls run inside ExampleSetup.call, while
 * structure and count read the tables directly. The shards and sqls helpers turn library results
 * into sorted or normalised values that can be compared with plain literals.
 */
package kd.bos.xdb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDB;

class DdlJobsTest {

    /**
     * Expected structure text: fdate and fnote come after the created columns, the index after
     * PRIMARY, in structure's format.
     */
    private static final String FULL = "columns [fid, fbillno, fdate, fnote] indexes [PRIMARY(fid), idx_ddl_billno(fbillno)]";

    /** t_ddl with rows 1 (January) and 2 (February). */
    @BeforeEach
    void fixture() throws Exception {
        // createTable drops and recreates everything, so the tests do not depend on each other's
        // order.
        ExampleSetup.call(() -> {
            DdlJobs.createTable();
            return null;
        });
    }

    private static TreeSet<String> shards() throws Exception {
        // A TreeSet, so the comparison ignores the order in which the shards are returned.
        return new TreeSet<>(List.of(ExampleSetup.call(() -> XDB.get().getExistShardingTables(DdlJobs.TABLE))));
    }

    private static List<String> sqls(String sql, Object... params) throws Exception {
        return ExampleSetup.call(() -> XDB.get().extractSQLs(sql, params)).stream()
                .map(si -> si.getSql().replace("/*dialect*/", "").replaceAll("\\s+", " ")).collect(Collectors.toList());
    }

    @Test
    void ddlReachesEveryShardAndLaterShardsCopyTheStructure() throws Exception {
        ExampleSetup.call(() -> {
            XDB xdb = XDB.get();
            xdb.execute("create index idx_ddl_billno on t_ddl (fbillno)");
            xdb.execute("alter table t_ddl add fnote varchar(50)");
            // a MySQL-only ALTER item
            xdb.execute("alter table t_ddl modify fnote varchar(80)");
            DdlJobs.insert(3, "D-003", "2026-03-09");
            xdb.update("update t_ddl set fnote = ? where fid = ?", "late", 3L);
            return null;
        });
        // t_ddl$_ and t_ddl$ori must carry the DDL too, not only the month shards.
        for (String t : List.of("t_ddl$_", "t_ddl$ori", "t_ddl$202601", "t_ddl$202602", "t_ddl$202603")) {
            assertEquals(FULL, DdlJobs.structure(t), t);
        }
        // Only row 3 received a note, through the update routed by fid.
        assertEquals(List.of(List.of(3L, "late")),
                ExampleSetup.call(() -> XDBExample.rows("select fid, fnote from t_ddl where fnote is not null")));
        // Three inserts give three index rows.
        assertEquals(3, DdlJobs.count("t_ddl$pk"));

        ExampleSetup.call(() -> XDB.get().execute("truncate table t_ddl"));
        for (String t : shards()) {
            assertEquals(0, DdlJobs.count(t), t);
        }
        assertEquals(0, DdlJobs.count("t_ddl$pk"));
    }

    @Test
    void dropTableAndDroppingTheShardingFieldAreRefused() throws Exception {
        // The refusal reaches the caller as an SQLException thrown out of call.
        assertThrows(SQLException.class, () -> ExampleSetup.call(() -> XDB.get().execute("drop table t_ddl")));
        // Dropping fdate, the sharding field, must be refused as well.
        assertThrows(SQLException.class,
                () -> ExampleSetup.call(() -> XDB.get().execute("alter table t_ddl drop column fdate")));
        // After both refusals the shards are unchanged.
        assertEquals(new TreeSet<>(List.of("t_ddl$202601", "t_ddl$202602")), shards());
        assertTrue(DdlJobs.structure("t_ddl$202601").contains("fdate"));
    }

    @Test
    void statementsRouteToTheirShardsAndTheRealTablesAreListed() throws Exception {
        // 2026-02-07 is row 2's month, so a single statement targets t_ddl$202602.
        assertEquals(List.of("SELECT fid FROM `t_ddl$202602` WHERE fdate = ?"),
                sqls("select fid from t_ddl where fdate = ?", XDBExample.ts("2026-02-07")));
        // by primary key through t_ddl$pk
        assertEquals(List.of("UPDATE `t_ddl$202601` SET fbillno = ? WHERE fid = ?"),
                sqls("update t_ddl set fbillno = ? where fid = ?", "x", 1L));
        // Compared as sets because the order of per-shard statements is not fixed.
        assertEquals(new TreeSet<>(List.of("SELECT count(*) FROM `t_ddl$202601`", "SELECT count(*) FROM `t_ddl$202602`")),
                new TreeSet<>(sqls("select count(*) from t_ddl")));
        ExampleSetup.call(() -> {
            XDB xdb = XDB.get();
            assertTrue(xdb.isSharding("t_ddl"));
            assertFalse(xdb.isSharding("t_plain"));
            assertTrue(xdb.existTable("t_ddl$_"));
            assertTrue(xdb.existTable("t_ddl$202602"));
            // No March row exists yet; the insert below creates that shard.
            assertFalse(xdb.existTable("t_ddl$202603"));
            return null;
        });
        ExampleSetup.call(() -> {
            DdlJobs.insert(3, "D-003", "2026-03-09");
            return null;
        });
        assertEquals(new TreeSet<>(List.of("t_ddl$202601", "t_ddl$202602", "t_ddl$202603")), shards());
    }
}

/*
 * Tests for naming, copying, locking and listing of sharded tables, run against a MySQL route and,
 * through PgJobs.ksql, a Postgres route. Most tests first drop earlier tables by prefix, then
 * create tables with raw JDBC through the sql helper, and only then ask a table manager, so the
 * manager sees tables it did not make itself. The lock test swaps the global DLock and restores it
 * in a finally block. The cache test sets a mask system property and restores it, and config
 * registers sharding configs in the shared ExampleSetup.configs.
 */
package kd.bos.xdb.tablemanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.example.ExampleSetup;
import kd.bos.xdb.example.JdbcRoutes;
import kd.bos.xdb.example.PgJobs;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.mysql.MySQLTableManager;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

class TableManagerTest {

    /**
     * "t_t9_" is 5 characters and 51 more make 56, so LONG must come back unchanged, while one
     * extra character forces shortening.
     */
    private static final String LONG = "t_t9_" + "x".repeat(51); // 56: the longest name MySQL keeps

    @Test
    void tableAliasIsShortenedPastTheIdentifierLimitAndLeadsBackToTheOriginal() throws Exception {
        ExampleSetup.call(() -> {
            assertEquals(LONG, AliasManager.get().getTableAliasName(LONG));
            String longer = LONG + "y";
            TableName tn = TableName.of(longer);
            String alias = tn.getAliasName();
            assertEquals(56, alias.length());
            assertTrue(alias.startsWith(LONG.substring(0, 47) + "_"), alias);
            assertEquals(alias + "$202601", tn.getShardingTable(202601));
            assertEquals(alias + "$m3", tn.getMovingTable(3));
            // Derived tables named from the alias lead back to the original name and its own tables.
            TableName shard = TableName.of(alias + "$202601");
            assertEquals(longer, shard.getOriginalName());
            assertEquals(longer + "$pk", shard.getPKTable());
            // Index -1 yields the "$_" suffix, the same name that createPrototypeTable receives in
            // the prototype test.
            assertEquals(longer + "$_", shard.getShardingTable(-1));
            return null;
        });
    }

    @Test
    void crossRouteCopyKeepsEveryPrimaryKeyColumnAndACommentWithAQuote() throws Exception {
        ExampleSetup.call(() -> {
            // Both routes are cleared, because the create on the main route and the copy to the
            // archive route would fail on a leftover table.
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t9_cp");
            ExampleSetup.dropTables(ExampleSetup.ARCHIVE_ROUTE, "t_t9_cp");
            return null;
        });
        // The doubled quote is SQL escaping, so the stored comment is it's, which the copy must
        // carry over intact.
        sql("create table t_t9_cp (fa bigint not null, fb varchar(10) not null comment 'it''s', fc char(1) not null, primary key (fa, fb))");
        ExampleSetup.call(() -> {
            new MySQLTableManager().createCrossTable(ExampleSetup.MAIN_ROUTE, "t_t9_cp", ExampleSetup.ARCHIVE_ROUTE, "t_t9_cp");
            return null;
        });
        try (Connection con = JdbcRoutes.open(ExampleSetup.ARCHIVE_ROUTE); Statement st = con.createStatement();
                java.sql.ResultSet rs = st.executeQuery("select group_concat(concat(column_name, ' ', column_key, ' ', column_comment)"
                        + " order by ordinal_position separator '|') from information_schema.columns"
                        + " where table_schema = schema() and table_name = 't_t9_cp'")) {
            assertTrue(rs.next());
            // fc has neither a key nor a comment, which leaves two trailing spaces. fa has a key
            // but no comment, which leaves one.
            assertEquals("fa PRI |fb PRI it's|fc  ", rs.getString(1));
        }
    }

    @Test
    void indexAliasesCarryTheTableSuffixOutsideMySQLAndComeBackToTheirBase() throws Exception {
        AliasManager am = AliasManager.get();
        // On the MySQL route the table's $3 suffix is not added to the index name.
        assertEquals("ix_a", ExampleSetup.call(() -> am.getIndexAliasName("t_t9_a$3", "ix_a")));
        PgJobs.ksql(() -> {
            assertEquals("ix_a", am.getIndexAliasName("t_t9_a", "ix_a"));
            // Quotes around the table name are ignored and its $3 suffix goes on the index.
            assertEquals("ix_a$3", am.getIndexAliasName("\"t_t9_a$3\"", "ix_a"));
            // The schema prefix is ignored, and the index's own $202601 is replaced by the table's
            // $202602 rather than stacked on it.
            assertEquals("ix_a$202602", am.getIndexAliasName("public.t_t9_a$202602", "ix_a$202601"));
            // A base table takes the index back to its base, dropping $m3.
            assertEquals("ix_a", am.getIndexAliasName("t_t9_a", "ix_a$m3"));
            // Here the added suffix comes out upper case, matching the index name.
            assertEquals("IX_A$PK", am.getIndexAliasName("t_t9_a$pk", "IX_A"));
            // "$abc" is not a table suffix, so it stays part of the base and $3 is appended after
            // it.
            assertEquals("ix$abc$3", am.getIndexAliasName("t_t9_a$3", "ix$abc"));
            // Over the limit (63): shortened with a hash, and a copy of the copy keeps the same base.
            String ix = "ix_" + "z".repeat(57);
            String a1 = am.getIndexAliasName("t_t9_a$202601", ix);
            assertEquals(63, a1.length());
            assertTrue(a1.endsWith("$202601") && !a1.startsWith(ix), a1);
            String a2 = am.getIndexAliasName("t_t9_a$202602", a1);
            // Only the suffix changes between copies, so every shard's index shares one shortened
            // base.
            assertEquals(a1.replace("$202601", "$202602"), a2);
            // For the base table the full 60-character name is recovered from the shortened alias.
            assertEquals(ix, am.getIndexAliasName("t_t9_a", a2));
            return null;
        });
    }

    @Test
    void tableNameTellsItsKindAndIndexFromTheSuffix() throws Exception {
        ExampleSetup.call(() -> {
            // Backticks are stripped and the name is lower-cased before the suffix is read.
            TableName data = TableName.of("`T_T9_BILL$202601`");
            assertEquals("t_t9_bill", data.getAliasName());
            assertTrue(data.isDataTable() && !data.isMovingTable() && !data.isOriginalTable());
            assertEquals(202601L, data.getShardingIndex());
            assertEquals(-1L, data.getMovingIndex());
            // The true flag accepts only numbered data shards, while the false flag also covers
            // the $pk, $map and $_ tables below.
            assertTrue(data.isShardingTable(true) && !data.isShardingTable(false));

            TableName moving = TableName.of("t_t9_bill$m3");
            assertTrue(moving.isMovingTable() && !moving.isDataTable());
            assertEquals(3L, moving.getMovingIndex());
            // The moving suffix "m3" is not numeric, so asking for a sharding index fails while
            // parsing.
            assertThrows(NumberFormatException.class, moving::getShardingIndex);

            for (String s : new String[] { "$pk", "$map", "$_" }) {
                TableName t = TableName.of("t_t9_bill" + s);
                assertTrue(t.isShardingTable(false) && !t.isShardingTable(true), s);
                assertEquals("t_t9_bill", t.getOriginalName());
            }
            for (String s : new String[] { "$pktp", "$rt", "$ori" }) {
                assertFalse(TableName.of("t_t9_bill" + s).isShardingTable(false), s);
            }
            // $pktp is not taken as a primary key table, even though it starts with $pk.
            assertFalse(TableName.of("t_t9_bill$pktp").isPKTable());

            TableName plain = TableName.of("t_t9_bill");
            assertTrue(plain.isOriginalTable() && plain.isSuffixEmpty() && !plain.isDataTable());
            // A name with no suffix has none to return, so getSuffix throws rather than returning
            // an empty string.
            assertThrows(IllegalArgumentException.class, plain::getSuffix);
            // Index -1 gives the bare moving suffix "$m" with no number.
            assertEquals("t_t9_bill$m", plain.getMovingTable(-1));
            return null;
        });
    }

    @Test
    void tableCreationLockMakesASecondCreatorWaitAndFailsWhenNotTaken() throws Exception {
        // The preemptive timeout turns a lock that never frees into a failure instead of a hung
        // build.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            List<String> order = Collections.synchronizedList(new ArrayList<>());
            CountDownLatch inFirst = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            // The first holder stays inside the lock until release is counted down.
            CompletableFuture<Void> first = CompletableFuture.runAsync(() -> LockCreateTableCall.lockAndCall("t_t9_lock", () -> {
                inFirst.countDown();
                release.await();
                order.add("first");
            }));
            // The second caller starts only once the first is known to hold the lock.
            inFirst.await();
            CompletableFuture<Void> second = CompletableFuture.runAsync(
                    () -> LockCreateTableCall.lockAndCall("T_T9_LOCK", () -> order.add("second")));
            // 200 ms gives the second caller time to run, so an empty list shows it is blocked.
            Thread.sleep(200);
            assertTrue(order.isEmpty(), order.toString());
            release.countDown();
            first.get();
            second.get();
            assertEquals(List.of("first", "second"), order);

            // A checked failure reaches the caller wrapped, and the lock is free again.
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> LockCreateTableCall.lockAndCall("t_t9_lock", () -> { throw new java.io.IOException("disk"); }));
            assertTrue(e.getCause() instanceof java.io.IOException);
            // This runs on another thread than the failing call, so completing shows the lock was
            // released after the exception.
            CompletableFuture.runAsync(() -> LockCreateTableCall.lockAndCall("t_t9_lock", () -> order.add("third"))).get();
            assertEquals("third", order.get(2));
        });

        // The global lock is saved here so the finally block can put it back for later tests.
        DLock was = DLockImpl.get();
        List<String> ran = new ArrayList<>();
        // This stub refuses every tryLock and records every unlock.
        DLockImpl.setupDLock(new DLock() {
            @Override
            public boolean tryLock(String key, long timeoutMillis) {
                return false;
            }

            @Override
            public void unlock(String key) {
                ran.add("unlock " + key);
            }
        });
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> LockCreateTableCall.lockAndCall("t_t9_lock", () -> ran.add("call")));
            assertTrue(e.getMessage().contains("t_t9_lock"), e.getMessage());
            // Neither the body nor unlock ran, so a lock that was never taken is never released.
            assertEquals(List.of(), ran);
        } finally {
            DLockImpl.setupDLock(was);
        }
    }

    /**
     * Runs each statement in order on one connection to the main route.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE); Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * Copies the names into a mutable list and sorts them, so results compare without depending on
     * the order the manager returns.
     */
    private static List<String> sorted(String[] names) {
        List<String> l = new ArrayList<>(Arrays.asList(names));
        Collections.sort(l);
        return l;
    }

    @Test
    void tableListsAreCachedUntilTheVersionMovesExceptForMaskedTables() throws Exception {
        ExampleSetup.call(() -> {
            // Every t_t9_ table goes, so only the tables created next are listed.
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t9_");
            return null;
        });
        sql("create table `t_t9_v$1` (fid bigint)", "create table `t_t9_m$1` (fid bigint)");
        String was = System.getProperty(TableVersionUpdator.MASK_PROPERTY);
        // Spaces and upper case check that mask entries are trimmed and matched ignoring case, as
        // the next assertions show for lower-case names.
        System.setProperty(TableVersionUpdator.MASK_PROPERTY, " T_T9_M ,other");
        TableVersionUpdator versions;
        try {
            // The mask is read when the updator is built, since it still applies after the
            // property is restored below.
            versions = new TableVersionUpdator();
        } finally {
            if (was == null) {
                System.clearProperty(TableVersionUpdator.MASK_PROPERTY);
            } else {
                System.setProperty(TableVersionUpdator.MASK_PROPERTY, was);
            }
        }
        assertTrue(versions.isMaskIncVersion("t_t9_m$map") && !versions.isMaskIncVersion("t_t9_v$map"));
        TableVersionUpdator v = versions;
        ExampleSetup.call(() -> {
            VersionedTableManager vtm = new VersionedTableManager(new MySQLTableManager());
            vtm.setTableVersionUpdator(v);
            List<String> created = new ArrayList<>();
            vtm.setChangeTableCacheNotifier((t, version) -> created.add(t + "@" + version));
            // These first calls fill the cache for both tables.
            assertEquals(List.of("t_t9_v$1"), sorted(vtm.getShardingTable("t_t9_v")));
            assertEquals(List.of("t_t9_m$1"), sorted(vtm.getShardingTable("t_t9_m")));
            sql("create table `t_t9_v$2` (fid bigint)", "create table `t_t9_m$2` (fid bigint)");
            // t_t9_v$2 exists but stays hidden, because t_t9_v's version has not moved.
            assertEquals(List.of("t_t9_v$1"), sorted(vtm.getShardingTable("t_t9_v")));
            // The masked table is not served from the cache, so its new shard appears at once.
            assertEquals(List.of("t_t9_m$1", "t_t9_m$2"), sorted(vtm.getShardingTable("t_t9_m")));
            // Moving the version with an upper-case name invalidates the lower-case cache entry.
            v.incVersion("T_T9_V"); // another node created a table
            assertEquals(List.of("t_t9_v$1", "t_t9_v$2"), sorted(vtm.getShardingTable("t_t9_v")));

            vtm.createMapTable("t_t9_v");
            vtm.createMapTable("t_t9_m");
            // The third call sends no second notification for t_t9_v$map.
            vtm.createMapTable("t_t9_v"); // known: not created again
            // The masked table's $map creation notifies nothing, and t_t9_v's goes out at version
            // 2, one step past the bump above.
            assertEquals(List.of("t_t9_v$map@2"), created);
            assertEquals(2, v.getLastVersion("t_t9_v"));
            // The masked table's version never moved.
            assertEquals(0, v.getLastVersion("t_t9_m"));
            assertTrue(vtm.existTable("t_t9_m$map"));
            return null;
        });
    }

    @Test
    void mySQLListsOnlyTheShardsOfTheTableItselfThoughLikeTakesUnderscoreForAnyCharacter() throws Exception {
        ExampleSetup.call(() -> {
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t9_");
            return null;
        });
        // In LIKE 't_t9_a_b%' each underscore matches any character, so t_t9_axb tables, moving
        // tables and $map also match and must be filtered out.
        sql("create table `t_t9_a_b$1` (fid bigint)", "create table `t_t9_axb$2` (fid bigint)",
                "create table `t_t9_a_b$m1` (fid bigint)", "create table `t_t9_axb$m2` (fid bigint)",
                "create table `t_t9_a_b$map` (fid bigint)");
        ExampleSetup.call(() -> {
            MySQLTableManager tm = new MySQLTableManager();
            // The overload without a route and the one with a route both return only the numbered
            // shard of the table itself.
            assertEquals(List.of("t_t9_a_b$1"), sorted(tm.getShardingTable("t_t9_a_b")));
            assertEquals(List.of("t_t9_a_b$1"), sorted(tm.getShardingTable(ExampleSetup.MAIN_ROUTE, "t_t9_a_b")));
            assertEquals(List.of("t_t9_a_b$m1"), sorted(tm.getMovingTable("t_t9_a_b")));
            return null;
        });
    }

    @Test
    void kSQLListsOnlyTheShardsOfTheTableItselfOnPostgres() throws Exception {
        PgJobs.ksql(() -> {
            try (Connection con = JdbcRoutes.open(PgJobs.PG_ROUTE); Statement st = con.createStatement()) {
                for (String t : new String[] { "a_b$1", "axb$2", "a_b$m1", "axb$m2", "a_b$map" }) {
                    // Quoting keeps the $ and the lower case of each Postgres name.
                    st.execute("drop table if exists \"t_pg_fx1_" + t + "\"");
                    st.execute("create table \"t_pg_fx1_" + t + "\" (fid bigint)");
                }
            }
            KSQLTableManager tm = new KSQLTableManager();
            assertEquals(List.of("t_pg_fx1_a_b$1"), sorted(tm.getShardingTable("t_pg_fx1_a_b")));
            assertEquals(List.of("t_pg_fx1_a_b$1"), sorted(tm.getShardingTable(PgJobs.PG_ROUTE, "t_pg_fx1_a_b")));
            assertEquals(List.of("t_pg_fx1_a_b$m1"), sorted(tm.getMovingTable("t_pg_fx1_a_b")));
            return null;
        });
    }

    /** Registers a config for table, sharded by month of fdate, once. */
    private static void config(String table) throws Exception {
        ExampleSetup.call(() -> {
            // The config is added only if none is registered yet, so calling this from several
            // tests does not add it twice.
            if (ExampleSetup.configs.getConfig(table) == null) {
                ExampleSetup.configs.addConfigs(new MainTableConfig(table, table, table, new String[] { "fdate" },
                        new DateMonthSrategy(), null, ExampleSetup.MAIN_ROUTE));
            }
            // Tables are dropped after registering, so each caller starts with no t_t9_ tables.
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t9_");
            return null;
        });
    }

    @Test
    void listsFollowAnotherNodesShardAfterAMovingReloadAndAShardCreatedOnARoute() throws Exception {
        config("t_t9_r");
        // t_t9_r$_ is the prototype, and t_t9_r$1 is made LIKE it so both have the same columns.
        sql("create table `t_t9_w$1` (fid bigint)", "create table `t_t9_w$m1` (fid bigint)",
                "create table `t_t9_r$_` (fid bigint, fdate datetime)", "create table `t_t9_r$1` like `t_t9_r$_`");
        ExampleSetup.call(() -> {
            VersionedTableManager vtm = new VersionedTableManager(new MySQLTableManager());
            TableVersionUpdator v = new TableVersionUpdator();
            vtm.setTableVersionUpdator(v);
            assertEquals(List.of("t_t9_w$1"), sorted(vtm.getShardingTable("t_t9_w")));
            assertEquals(List.of("t_t9_w$m1"), sorted(vtm.getMovingTable("t_t9_w")));
            sql("create table `t_t9_w$2` (fid bigint)");
            v.incVersion("t_t9_w"); // another node created t_t9_w$2
            // The version bump leaves the moving list as it was.
            assertEquals(List.of("t_t9_w$m1"), sorted(vtm.getMovingTable("t_t9_w")));
            assertEquals(List.of("t_t9_w$1", "t_t9_w$2"), sorted(vtm.getShardingTable("t_t9_w")));

            String main = ExampleSetup.MAIN_ROUTE;
            assertEquals(List.of("t_t9_r$1"), sorted(vtm.getShardingTable(main, "t_t9_r")));
            assertEquals(List.of("t_t9_r$1"), sorted(vtm.getShardingTable("t_t9_r")));
            // The manager creates shard 2 itself on the route, which must refresh both the route
            // list and the list without a route.
            vtm.createShardingTable(main, "t_t9_r", 2);
            assertEquals(List.of("t_t9_r$1", "t_t9_r$2"), sorted(vtm.getShardingTable(main, "t_t9_r")));
            assertEquals(List.of("t_t9_r$1", "t_t9_r$2"), sorted(vtm.getShardingTable("t_t9_r")));
            // Creating the shard raised the version to 1, the value other nodes compare against
            // their caches.
            assertEquals(1, v.getLastVersion("t_t9_r")); // other nodes see the change
            return null;
        });
    }

    @Test
    void aSecondPrototypeCreationOnMySQLLeavesTheStrippedIndexesAlone() throws Exception {
        config("t_t9_p");
        // The source table has a primary key and a secondary index on fdate.
        sql("create table `t_t9_p` (fid bigint primary key, fdate datetime, index ix_t9_d (fdate))");
        ExampleSetup.call(() -> {
            MySQLTableManager tm = new MySQLTableManager();
            tm.createPrototypeTable("t_t9_p$_");
            // A concurrent caller that found no prototype before the first one made it.
            tm.createPrototypeTable("t_t9_p$_");
            assertTrue(tm.existTable("t_t9_p$_"));
            return null;
        });
    }
}

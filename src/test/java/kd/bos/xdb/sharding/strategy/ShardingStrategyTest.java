/*
 * Exercises the sharding strategies and their caches on t_t6_* tables. Every test body runs
 * through run, which hands it to ExampleSetup.call. Configs added to the shared
 * ExampleSetup.configs stay there across tests, so config and the child and index setups register
 * only when the table is absent, while recreate drops and rebuilds the physical tables and clears
 * the strategy cache. Index arithmetic is checked directly through idx; routing is checked end to
 * end by running SQL through XDB and counting rows, routed statements or shard-table rows. Tests
 * that change global settings restore them in finally blocks.
 */
package kd.bos.xdb.sharding.strategy;

import static kd.bos.xdb.sharding.sql.FilterType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.example.DdlJobs;
import kd.bos.xdb.example.ExampleSetup;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldDefine.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.indexpk.BatchInsertIndexPKAction;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveMeta;
import kd.bos.xdb.sharding.strategy.date.DateDayStrategy;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.sharding.strategy.id.IDSequenceStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

/**
 * The routing rules of the strategies (date, id, map, children), the equality and primary-key
 * caches, hints and the spare strategies, on tables t_t6_*.
 */
class ShardingStrategyTest {

    static <T> T run(Callable<T> c) throws Exception {
        return ExampleSetup.call(c);
    }

    /** The registered config of table, created once. */
    static MainTableConfig config(String table, AbstractShardingStrategy s, String... fields) {
        // Returns the existing registration when there is one, so on later calls the strategy and
        // fields passed in are ignored and the first strategy stays in use.
        ShardingConfig c = ExampleSetup.configs.getConfig(table);
        if (c == null) {
            c = new MainTableConfig(table, table, table, fields, s, null, ExampleSetup.MAIN_ROUTE);
            ExampleSetup.configs.addConfigs(c);
        }
        return (MainTableConfig) c;
    }

    static long[] idx(ShardingStrategy s, FilterType ft, Object... vs) {
        // Every value in vs is given under the one filter type, so in_range with four values asks
        // for the indexes of a four-value IN list.
        return ((AbstractShardingStrategy) s).shardingIndex(new FilterType[] { ft }, vs);
    }

    static long count(String sql, Object... params) throws Exception {
        try (ResultSet rs = XDB.get().query(sql, params)) {
            long n = 0;
            while (rs.next()) {
                // Summing column 1 over every row gives the total whether the count comes back as
                // one row or as several.
                n += rs.getLong(1);
            }
            return n;
        }
    }

    static void recreate(String table, String ddl) throws Exception {
        ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, table);
        // The table must already be registered, or c is null. The cache is cleared after the drop
        // so that indexes learned from the dropped tables are not reused once the ddl recreates
        // it.
        ShardingConfig c = ExampleSetup.configs.getConfig(table);
        c.getShardingStrategy().clearCache();
        XDB.get().execute(ddl);
    }

    @Test
    void datePeriodsExplicitFiltersAndBadValues() throws Exception {
        run(() -> {
            DateMonthSrategy m = new DateMonthSrategy();
            DateDayStrategy d = new DateDayStrategy();
            // These configs are built but not added to ExampleSetup.configs; the strategies are
            // queried directly through idx.
            new MainTableConfig("t_t6_u1", "t6", "t_t6_u1", new String[] { "fdate" }, m, null, ExampleSetup.MAIN_ROUTE);
            new MainTableConfig("t_t6_u2", "t6", "t_t6_u2", new String[] { "fdate" }, d, null, ExampleSetup.MAIN_ROUTE);
            // Month and year boundaries, leap day, every accepted value type; a null value reaches nothing.
            assertArrayEquals(new long[] { 202401, 202402 }, idx(m, in_range, Timestamp.valueOf("2024-01-31 23:59:59.999"),
                    "2024-02-01", java.sql.Date.valueOf("2024-02-29"), null));
            // At the year boundary, the last minute of 2024 gives 202412 and the compact form
            // "20250101" gives 202501.
            assertArrayEquals(new long[] { 202412, 202501 }, idx(m, eq, LocalDateTime.of(2024, 12, 31, 23, 59), "20250101"));
            // The day strategy keeps the leap day as 20240229 for a string with a time, and gives
            // 20240301 for a LocalDate.
            assertArrayEquals(new long[] { 20240229, 20240301 },
                    idx(d, in_range, "2024-02-29 23:59:59", LocalDate.of(2024, 3, 1)));
            assertEquals(0, idx(m, eq, (Object) null).length);
            assertThrows(IllegalArgumentException.class, () -> idx(m, eq, "31/01/2024"));
            // 2023 is not a leap year, so February 29 is refused in both the dashed and the
            // compact form.
            assertThrows(DateTimeException.class, () -> idx(d, eq, "2023-02-29"));
            assertThrows(DateTimeException.class, () -> idx(d, eq, "20230229"));
            assertThrows(UnsupportedOperationException.class, () -> idx(m, like, "2024%"));
            // The loop checks both ways: these seven types are explicit and every other FilterType
            // is not.
            EnumSet<FilterType> explicit = EnumSet.of(eq, in_range, gt, ge, lt, le, between_and);
            for (FilterType ft : FilterType.values()) {
                assertEquals(explicit.contains(ft), m.isExplicitFilter(ft), ft.name());
            }
            // One sharding field only.
            assertThrows(IllegalArgumentException.class, () -> new MainTableConfig("t_t6_u3", "t6", "t_t6_u3",
                    new String[] { "fdate", "forg" }, new DateDayStrategy(), null, ExampleSetup.MAIN_ROUTE));
            return null;
        });
    }

    @Test
    void idSequenceBlocksAndBadValues() throws Exception {
        run(() -> {
            IDSequenceStrategy s = new IDSequenceStrategy(1000);
            new MainTableConfig("t_t6_u4", "t6", "t_t6_u4", new String[] { "fid" }, s, null, ExampleSetup.MAIN_ROUTE);
            // With blocks of 1000 the expected indexes fit floor(value / 1000) + 1. So 0 and 999
            // give 1, 1000 and "1999" give 2, -1 gives 0, 2000.7 gives 3, and null adds nothing;
            // the result is deduplicated and ascending.
            assertArrayEquals(new long[] { 1, 2, 0, 3 }, idx(s, in_range, 0, 999L, 1000, "1999", -1, new BigDecimal("2000.7"), null));
            assertEquals(0, idx(s, gt, (Object) null).length);
            assertThrows(NumberFormatException.class, () -> idx(s, eq, "abc"));
            assertThrows(UnsupportedOperationException.class, () -> idx(s, not_eq, 5));
            // A block size of zero is refused when the strategy is constructed.
            assertThrows(IllegalArgumentException.class, () -> new IDSequenceStrategy(0));
            return null;
        });
    }

    /**
     * Ranges reach the existing shards on their side of the period (the bound's own period
     * included); BETWEEN is the intersection, NOT BETWEEN the union; a pair of >= and <= conditions
     * reads only the shards both reach.
     */
    @Test
    void rangesOverExistingShards() throws Exception {
        run(() -> {
            config("t_t6_d", new DateMonthSrategy(), "fdate");
            recreate("t_t6_d", "create table t_t6_d (fid bigint not null, fdate datetime, primary key (fid))");
            // The rows fall in 202401, 202403 (two rows), 202405 and 202412; 202402 has no shard.
            String[] dates = { "2024-01-31 23:59:59", "2024-03-01 00:00:00", "2024-03-31 10:00:00", "2024-05-15 10:00:00",
                    "2024-12-31 10:00:00" };
            for (int i = 0; i < dates.length; i++) {
                XDB.get().update("insert into t_t6_d (fid, fdate) values (?, ?)", i + 1L, Timestamp.valueOf(dates[i]));
            }
            AbstractShardingStrategy s = (AbstractShardingStrategy) ExampleSetup.configs.getConfig("t_t6_d").getShardingStrategy();
            // Greater-than includes the bound's own period 202403 and the later existing shards,
            // but not 202401.
            assertArrayEquals(new long[] { 202403, 202405, 202412 }, idx(s, gt, "2024-03-31"));
            // Less-than 2024-03-01 still includes 202403, the bound's own period, and skips
            // 202402, which has no shard.
            assertArrayEquals(new long[] { 202401, 202403 }, idx(s, lt, "2024-03-01"));
            assertArrayEquals(new long[] { 202403, 202405 }, s.shardingIndexBetweenAnd("2024-02-10", "2024-05-01", false));
            // NOT BETWEEN is the union of both sides: 202401 below, since 202402 has no shard, and
            // 202405 and 202412 from the upper bound's own period on.
            assertArrayEquals(new long[] { 202401, 202405, 202412 }, s.shardingIndexBetweenAnd("2024-02-10", "2024-05-01", true));
            // A lower bound after the upper bound reaches nothing.
            assertEquals(0, s.shardingIndexBetweenAnd("2024-06-01", "2024-02-01", false).length);
            // Nothing exists below 2023-06, so only the upper side's shards remain.
            assertArrayEquals(new long[] { 202405, 202412 }, s.shardingIndexBetweenAnd("2023-06-01", "2024-05-01", true));
            Timestamp from = Timestamp.valueOf("2024-03-01 00:00:00"), to = Timestamp.valueOf("2024-05-31 00:00:00");
            // Rows 2, 3 and 4 fall in the range; row 4, on May 15, is below the May 31 bound.
            assertEquals(3, count("select count(*) from t_t6_d where fdate >= ? and fdate <= ?", from, to));
            assertEquals(3, count("select count(*) from t_t6_d where fdate between ? and ?", from, to));
            // The complement of the range: the January and December rows.
            assertEquals(2, count("select count(*) from t_t6_d where fdate not between ? and ?", from, to));
            // Strict bounds equal to the dates of rows 1 and 4 leave only rows 2 and 3.
            assertEquals(2, count("select count(*) from t_t6_d where fdate > ? and fdate < ?",
                    Timestamp.valueOf("2024-01-31 23:59:59"), Timestamp.valueOf("2024-05-15 10:00:00")));
            // No row and no shard lies after 2024, so the count is 0.
            assertEquals(0, count("select count(*) from t_t6_d where fdate > ?", Timestamp.valueOf("2025-01-01 00:00:00")));
            return null;
        });
    }

    /**
     * Only full equality lookups that reach one index are cached; integral values of any type
     * share an entry; clearCache forgets; a committed move maps the new values to the target
     * index and the primary key to it.
     */
    @Test
    void equalityCacheRulesAndInvalidation() throws Exception {
        run(() -> {
            AtomicInteger calls = new AtomicInteger();
            // Counts every shardingIndex call and answers "many" under eq with two indexes, so the
            // test can show which lookups are cached.
            IDSequenceStrategy s = new IDSequenceStrategy(10) {
                @Override
                public long[] shardingIndex(FilterType[] fts, Object[] vs) {
                    calls.incrementAndGet();
                    return fts[0] == eq && "many".equals(vs[0]) ? new long[] { 1, 2 } : super.shardingIndex(fts, vs);
                }
            };
            new MainTableConfig("t_t6_u5", "t6", "t_t6_u5", new String[] { "fid" }, s, null, ExampleSetup.MAIN_ROUTE);
            FilterType[] eq1 = { eq };
            // With blocks of 10, the value 15 maps to index 2; this first lookup computes it.
            assertArrayEquals(new long[] { 2 }, s.shardingIndexUseEqCache(eq1, new Object[] { 15 }, 1));
            assertArrayEquals(new long[] { 2 }, s.shardingIndexUseEqCache(eq1, new Object[] { 15L }, 1));
            assertArrayEquals(new long[] { 2 }, s.shardingIndexUseEqCache(eq1, new Object[] { new BigDecimal("15.00") }, 1));
            // 15L and BigDecimal 15.00 hit the entry that 15 created, so there is still only one
            // computation.
            assertEquals(1, calls.get());
            s.shardingIndexUseEqCache(eq1, new Object[] { "many" }, 1);
            s.shardingIndexUseEqCache(eq1, new Object[] { "many" }, 1);
            s.shardingIndexUseEqCache(new FilterType[] { in_range }, new Object[] { 15 }, 1);
            s.shardingIndexUseEqCache(eq1, new Object[] { null }, 1);
            // Each of these four lookups computes: "many" both times because a two-index result is
            // not cached, in_range because only eq is cached, and null.
            assertEquals(5, calls.get());
            // Committing a move of primary key 7, whose sharding value is 15, to index 9 rewrites
            // the equality entry for 15 and caches key 7 at index 9, with no new computation.
            s.onShardingDataMoveCommitted(Arrays.asList(new ShardingDataMoveMeta(7L, new Object[] { 15 }, 9)), false);
            assertArrayEquals(new long[] { 9 }, s.shardingIndexUseEqCache(eq1, new Object[] { 15L }, 1));
            assertEquals(9L, s.getIndexPKStore().getCache(null, "t_t6_u5", 7));
            assertEquals(5, calls.get());
            // clearCache drops both caches: 15 is computed again, making call 6, and key 7 is no
            // longer found.
            s.clearCache();
            assertArrayEquals(new long[] { 2 }, s.shardingIndexUseEqCache(eq1, new Object[] { 15 }, 1));
            assertNull(s.getIndexPKStore().getCache(null, "t_t6_u5", 7L));
            assertEquals(6, calls.get());
            return null;
        });
    }

    /**
     * A store that sees the cluster version of its primary-key index changed (at its heartbeat)
     * drops its caches and reports every key uncached; the store that raised the version keeps
     * its own.
     */
    @Test
    void pkCacheVersionInvalidation() throws Exception {
        run(() -> {
            IDSequenceStrategy s = new IDSequenceStrategy(10);
            MainTableConfig c = config("t_t6_v", s, "fid");
            // Two stores for the same config: mine belongs to the strategy, and other is a
            // separate instance.
            IndexPKStore mine = s.getIndexPKStore(), other = new IndexPKStore(c.getName());
            // After setCache(table, 3, 30), getCache with key 30 returns 3.
            mine.setCache("t_t6_v", 3, 30);
            other.setCache("t_t6_v", 4, 40);
            // Puts 15 in the strategy's equality cache so the later check can see it dropped.
            s.shardingIndexUseEqCache(new FilterType[] { eq }, new Object[] { 15 }, 1);
            ConfigurationUtil.setProperty("xdb.indexpk.heart.time", "-1");
            try {
                // Before any version change the store's own entry is found, here with a Long key.
                assertEquals(3L, mine.getCache(null, "t_t6_v", 30L));
                other.incVersion();
                // The store that raised the version keeps its entry, found again by a BigDecimal
                // key.
                assertEquals(4L, other.getCache(null, "t_t6_v", new BigDecimal("40")));
                // mine sees the changed version and reports its key uncached.
                assertNull(mine.getCache(null, "t_t6_v", 30));
                mine.setCache("t_t6_v", 3, 30);
                assertEquals(3L, mine.getCache(null, "t_t6_v", 30));
                // The main strategy's equality cache was cleared with it.
                assertArrayEquals(new long[] { 7 },
                        s.shardingIndexEqCache.get(new FilterType[] { eq }, new Object[] { 15 }, 1, () -> new long[] { 7 }));
            } finally {
                ConfigurationUtil.setProperty("xdb.indexpk.heart.time", null);
            }
            return null;
        });
    }

    /** A main config removed by its table name is no longer found by its entity number. */
    @Test
    void removedConfigLeavesNoEntity() throws Exception {
        run(() -> {
            ExampleSetup.configs.addConfig(new MainTableConfig("t_t6_r", "t6r", "t_t6_r", new String[] { "fid" },
                    new IDSequenceStrategy(10), null, ExampleSetup.MAIN_ROUTE));
            // Removal goes by table name, and the lookup that follows goes by the entity name t6r.
            ExampleSetup.configs.removeConfig("t_t6_r");
            assertNull(ExampleSetup.configs.getConfigByEntity("t6r"));
            return null;
        });
    }

    /**
     * A child row goes to its parent's shard: found through the primary-key cache, or, once the
     * caches are cleared, by looking the parent up in the parent's shards; a child of no parent is
     * refused. A grandchild follows its child row the same way.
     */
    @Test
    void childrenFollowTheirParent() throws Exception {
        run(() -> {
            // With blocks of 1000, parent 5 is in shard 1 and parent 1500 in shard 2.
            MainTableConfig p = config("t_t6_p", new IDSequenceStrategy(1000), "fid");
            // The child, keyed by fentryid, points to its parent through fpid, and the grandchild
            // points to the child through fcid; both are registered only once.
            if (ExampleSetup.configs.getConfig("t_t6_c") == null) {
                ChildrenTableConfig c = new ChildrenTableConfig(p, "t_t6_c", "fentryid", "fpid", false);
                ExampleSetup.configs.addConfigs(c, new ChildrenTableConfig(c, "t_t6_g", "fgid", "fcid", false));
            }
            // The child tables are dropped here because recreate drops only the parent's tables.
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t6_c", "t_t6_g");
            recreate("t_t6_p", "create table t_t6_p (fid bigint not null, fname varchar(20), primary key (fid))");
            XDB.get().execute("create table t_t6_c (fentryid bigint not null, fpid bigint, primary key (fentryid))");
            XDB.get().update("insert into t_t6_p (fid, fname) values (?, ?)", 5L, "a");
            XDB.get().update("insert into t_t6_p (fid, fname) values (?, ?)", 1500L, "b");
            XDB.get().execute("create table t_t6_g (fgid bigint not null, fcid bigint, primary key (fgid))");
            // Child 1 belongs to parent 1500, so it goes to shard 2.
            XDB.get().update("insert into t_t6_c (fentryid, fpid) values (?, ?)", 1L, 1500L);
            // With the child's cache cleared, the grandchild insert has to find child 1 by looking
            // in the child's shards, and the check on t_t6_g$2 shows it landed there.
            ExampleSetup.configs.getConfig("t_t6_c").getShardingStrategy().clearCache();
            XDB.get().update("insert into t_t6_g (fgid, fcid) values (?, ?)", 1L, 1L);
            assertEquals(1, DdlJobs.count("t_t6_g$2"));
            ShardingStrategy cs = ExampleSetup.configs.getConfig("t_t6_c").getShardingStrategy();
            p.getShardingStrategy().clearCache();
            cs.clearCache();
            // With both caches cleared, the IN list over parents 5, 1500 and 99 reaches shards 1
            // and 2.
            assertArrayEquals(new long[] { 1, 2 }, idx(cs, in_range, 5L, 1500L, 99L));
            XDB.get().update("insert into t_t6_c (fentryid, fpid) values (?, ?)", 2L, 5L);
            assertEquals(1, DdlJobs.count("t_t6_c$1"));
            assertEquals(1, DdlJobs.count("t_t6_c$2"));
            // The IN over both parents reads both shards and counts the two children.
            assertEquals(2, count("select count(*) from t_t6_c where fpid in (?, ?)", 5L, 1500L));
            Exception e = assertThrows(Exception.class,
                    () -> XDB.get().update("insert into t_t6_c (fentryid, fpid) values (?, ?)", 3L, 77L));
            // String.valueOf keeps the check from failing on a null message.
            assertTrue(String.valueOf(e.getMessage()).contains("no sharding data in parent table t_t6_p"), e.getMessage());
            // The child strategy refuses range filters.
            assertThrows(UnsupportedOperationException.class, () -> idx(cs, gt, 5L));
            return null;
        });
    }

    /**
     * The map table gives each new key of the sharding fields (joined) the next index on insert;
     * a known key keeps its index; a query of an unknown key reaches no shard and maps nothing.
     */
    @Test
    void mapTableAssignsIndexesByKey() throws Exception {
        run(() -> {
            MainTableConfig c = config("t_t6_m", new MapStrategy(), "forg", "fyear");
            ExampleSetup.dropTables(ExampleSetup.MAIN_ROUTE, "t_t6_m");
            c.getShardingStrategy().clearCache();
            XDB.get().execute("create table t_t6_m (fid bigint not null, forg int, fyear int, primary key (fid))");
            // Three distinct keys: (1, 2024) twice, (1, 2025) and (2, 2024).
            int[][] rows = { { 1, 2024 }, { 1, 2025 }, { 2, 2024 }, { 1, 2024 } };
            for (int i = 0; i < rows.length; i++) {
                XDB.get().update("insert into t_t6_m (fid, forg, fyear) values (?, ?, ?)", i + 1L, rows[i][0], rows[i][1]);
            }
            // The repeated key keeps index 1, and (2, 2024), the third new key, gets index 3; the
            // map table holds one row per key.
            assertEquals(2, DdlJobs.count("t_t6_m$1"));
            assertEquals(1, DdlJobs.count("t_t6_m$3"));
            assertEquals(3, DdlJobs.count(TableName.of("t_t6_m").getMapTable()));
            assertEquals(3, count("select count(*) from t_t6_m where forg = ? and fyear in (?, ?)", 1, 2024, 2025));
            assertEquals(3, count("select count(*) from t_t6_m where forg = ?", 1));
            // The unknown key (9, 2024) finds no rows, and the map table still holds three keys
            // afterwards.
            assertEquals(0, count("select count(*) from t_t6_m where forg = ? and fyear = ?", 9, 2024));
            assertEquals(3, DdlJobs.count(TableName.of("t_t6_m").getMapTable()));
            // A non-eq filter on the second sharding field is refused.
            assertThrows(UnsupportedOperationException.class,
                    () -> ((AbstractShardingStrategy) c.getShardingStrategy()).shardingIndex(new FilterType[] { eq, gt },
                            new Object[] { 1, 2024 }));
            return null;
        });
    }

    /**
     * A hint routes by its own conditions: IN reaches the union of its values' shards (also
     * carried in a head comment as a list), NOT BETWEEN the shards outside; an unknown operator
     * is refused.
     */
    @Test
    void hintConditionsRoute() throws Exception {
        run(() -> {
            MainTableConfig c = config("t_t6_h", new IDSequenceStrategy(10), "fid");
            recreate("t_t6_h", "create table t_t6_h (fid bigint not null, primary key (fid))");
            // With blocks of 10, these ids land in shards 1, 2, 3 and 4.
            for (long id : new long[] { 1, 12, 25, 37 }) {
                XDB.get().update("insert into t_t6_h (fid) values (?)", id);
            }
            // The field name's case and the operator's padding do not matter here; 3 maps to shard
            // 1 and 27 to shard 3.
            ShardingHintContext in = ShardingHintContext.create("t_t6_h", new HintCondition("FID", " IN ", List.of(3L, 27L)));
            assertArrayEquals(new long[] { 1, 3 }, in.tryShardingIndex(c));
            // The hinted count reads shards 1 and 3 and finds ids 1 and 25.
            assertEquals(2, count(in.genHintSQL("select count(*) from t_t6_h")));
            ShardingHintContext nb = ShardingHintContext.create("t_t6_h",
                    new HintCondition("fid", "not between", new long[] { 15, 24 }));
            // Each bound's own shard is kept, 15 in shard 2 below and 24 in shard 3 above, so all
            // four shards are reached.
            assertArrayEquals(new long[] { 1, 2, 3, 4 }, nb.tryShardingIndex(c));
            // A hint for another table gives no indexes for this config.
            assertNull(ShardingHintContext.create("t_t6_x", new HintCondition("fid", "=", 1)).tryShardingIndex(c));
            // An unsupported operator is refused when the condition is built.
            assertThrows(UnsupportedOperationException.class, () -> new HintCondition("fid", "<>", 1));
            return null;
        });
    }

    /**
     * Without a sharding field condition the primary-key and index spares route by the index
     * table (=, IN, LIKE, >, BETWEEN; an unknown value reaches only the prototype table), with and
     * without mix sharding; only mix sharding also narrows a main route by them.
     */
    @Test
    void primaryKeyAndIndexSpares() throws Exception {
        run(() -> {
            DateMonthSrategy s = new DateMonthSrategy();
            s.setIndexPK(true);
            if (ExampleSetup.configs.getConfig("t_t6_k") == null) {
                ShardingConfigOptions o = new ShardingConfigOptions();
                o.setIndexDefines(new IndexDefine[] { new IndexDefine("t_t6_k", "fbillno", FieldType.STRING) });
                ExampleSetup.configs.addConfigs(new MainTableConfig("t_t6_k", "t6", "t_t6_k", new String[] { "fdate" }, s, o,
                        ExampleSetup.MAIN_ROUTE));
            }
            MainTableConfig c = ExampleSetup.configs.getMainConfig("t_t6_k");
            // The global mix-sharding flag is saved here and restored in the finally block.
            boolean mix = XDBConfig.get().isMixSharding();
            try {
                for (boolean m : new boolean[] { true, false }) {
                    XDBConfig.get().setMixSharding(m);
                    // Each pass starts from empty tables and a PK table made with the configured
                    // data range and index defines.
                    recreate("t_t6_k", "create table t_t6_k (fid bigint not null, fbillno varchar(20), fdate datetime, primary key (fid))");
                    IndexPKStore.ensureCreatePKTable(c, TableName.of("t_t6_k").getPKTable(), PkTypeEnum.pk_long,
                            c.getOptions().getDataRowsRange(), c.getOptions().getIndexDefines());
                    // Row i has fid i, billno K-i and date 2024-0i-05, so 202401, 202402 and
                    // 202403 get one row each.
                    for (long i = 1; i <= 3; i++) {
                        XDB.get().update("insert into t_t6_k (fid, fbillno, fdate) values (?, ?, ?)", i, "K-" + i,
                                Timestamp.valueOf("2024-0" + i + "-05 00:00:00"));
                    }
                    // Cleared so the cases below are not answered from cached keys.
                    c.getShardingStrategy().clearCache();
                    // Each case is {expected number of routed statements, condition, parameters}.
                    // An unknown billno routes to the prototype table alone, and only with mix
                    // sharding does fid = 2 narrow the two fdate shards to one.
                    Object[][] cases = { { 1, "fid = ?", 2L }, { 2, "fid in (?, ?)", 1L, 3L }, { 1, "fid > ?", 2L },
                            { 2, "fid between ? and ?", 1L, 2L }, { 1, "fbillno like ?", "K-2%" },
                            { 2, "fbillno in (?, ?)", "K-1", "K-3" }, { 1, "fbillno = ?", "nope" },
                            { m ? 1 : 2, "fdate in (?, ?) and fid = ?", Timestamp.valueOf("2024-01-05 00:00:00"),
                                    Timestamp.valueOf("2024-02-05 00:00:00"), 2L } };
                    for (Object[] k : cases) {
                        String sql = "select fid from t_t6_k where " + k[1];
                        // The parameters are the case's elements from index 2 on.
                        Object[] ps = Arrays.copyOfRange(k, 2, k.length);
                        assertEquals(k[0], XDB.get().extractSQLs(sql, ps).size(), "mix " + m + ": " + sql);
                    }
                    assertEquals(1, count("select count(*) from t_t6_k where fid > ? and fbillno like ?", 1L, "K-3"));
                    // Each pass writes three PK rows, one per insert.
                    assertEquals(3, DdlJobs.count("t_t6_k$pk"), "mix " + m);
                }
                // Rows of one index batch, with and then without the index field, keep their own columns.
                for (Object[] row : new Object[][] { { 8L, "K-8" }, { 9L } }) {
                    ParamsGroup pg = new ParamsGroup(StatementType.insert, null);
                    for (int i = 0; i < row.length; i++) {
                        // Position 0 is fid and position 1 is fbillno, both given as eq values.
                        pg.add(i == 0 ? "fid" : "fbillno", 0, row[i], i, eq, null, null);
                    }
                    s.getIndexPKStore().insertPKShardingIndex(ExampleSetup.MAIN_ROUTE, "t_t6_k", 202401, "fid",
                            c.getOptions().getIndexDefines(), pg);
                }
                BatchInsertIndexPKAction.commitActionIfPresent();
                // After the commit, the two hand-made rows join the three inserted ones.
                assertEquals(5, DdlJobs.count("t_t6_k$pk"));
            } finally {
                XDBConfig.get().setMixSharding(mix);
            }
            return null;
        });
    }
}

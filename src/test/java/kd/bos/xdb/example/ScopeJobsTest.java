/*
 * Tests the XDB scope objects: query timeouts, manage contexts, sharding listeners and contexts,
 * sharding and no-sharding hints, ExtContext, AutoCloseSet, archive route contexts and external
 * transaction scopes. The four orders are loaded once for the class, and the plain tables are
 * reset before each test. Most tests either run a ScopeJobs job or do their XDB work inside
 * ExampleSetup.call, then compare rows built with ids and note. Tests that change a global setting
 * (merge stability, KSQL mode, forced parallel connections) restore it in a finally block, so
 * later tests run with the usual values.
 */
package kd.bos.xdb.example;

import static kd.bos.xdb.example.XDBExample.rows;
import static kd.bos.xdb.example.XDBExample.ts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.QueryTimeoutImpl;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.tablemanager.ShardArchiveRouteContext;

class ScopeJobsTest {

    /**
     * No condition on fdate, so nothing narrows this query to a shard unless a hint or archive
     * context does; the tests expect ids 1 to 4, or three extracted statements, from it.
     */
    private static final String ALL = "select fid from t_order order by fid";

    /** Orders 1, 2 (January), 3 (February), 4 (March). */
    @BeforeAll
    static void orders() throws Exception {
        // Runs once for the whole class, so every test reads the same four orders; tests must not
        // leave those rows changed.
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            return null;
        });
    }

    @BeforeEach
    void plainTables() throws Exception {
        // Runs before each test, so a write to the plain tables, such as the managed note, cannot
        // leak into another test's empty-table checks.
        ScopeJobs.createPlainTables();
    }

    /**
     * Builds a single-column result, one row per id: ids(1, 2) gives [[1], [2]], with the ids
     * boxed as Long to match what rows returns.
     */
    private static List<List<Object>> ids(long... ids) {
        List<List<Object>> ret = new ArrayList<>();
        for (long id : ids) {
            ret.add(List.of(id));
        }
        return ret;
    }

    /**
     * One row of two columns: note(1, "managed") gives [[1, "managed"]].
     */
    private static List<List<Object>> note(long id, String text) {
        return List.of(List.of(id, text));
    }

    @Test
    void timeoutStopsALongerStatement() throws Exception {
        // The assertion message is the result itself, so a failure shows what the job returned.
        String result = ScopeJobs.timeout();
        assertTrue(result.startsWith("failed") && result.contains("max_statement_time"), result);
    }

    @Test
    void timeoutScopesNestAndUnwind() {
        // The default is read before any scope opens, so the last check proves both scopes
        // unwound: inner 7 shadows outer 50, closing inner brings back 50, and closing outer
        // brings back the default.
        int byDefault = QueryTimeoutImpl.getQueryTimeoutSeconds();
        try (QueryTimeout outer = XDB.get().timeout(50)) {
            try (QueryTimeout inner = XDB.get().timeout(7)) {
                assertEquals(7, QueryTimeoutImpl.getQueryTimeoutSeconds());
            }
            assertEquals(50, QueryTimeoutImpl.getQueryTimeoutSeconds());
        }
        assertEquals(byDefault, QueryTimeoutImpl.getQueryTimeoutSeconds());
    }

    @Test
    void manageContextWritesOnItsRoute() throws Exception {
        // The job's write lands on the manage context's route, and the plain table on MAIN_ROUTE
        // stays empty.
        assertEquals(note(1, "managed"), ScopeJobs.manageContext());
        assertEquals(List.of(), ScopeJobs.plainRows(ExampleSetup.MAIN_ROUTE));
    }

    /** Both merge paths read the manage context's route; after close the context route again. */
    @Test
    void manageContextQueriesItsRouteOnBothMergePaths() throws Exception {
        // Writes the note that the reads below expect to find on ARCHIVE_ROUTE.
        ScopeJobs.manageContext();
        try {
            // Each merge mode must give [note, empty]. Inside the context the read goes to
            // ARCHIVE_ROUTE and sees the note; after close it goes back to the default route,
            // where the plain table is empty.
            for (boolean stable : new boolean[] { true, false }) {
                QueryJobs.setMergeStable(stable);
                List<List<List<Object>>> got = ExampleSetup.call(() -> {
                    List<List<List<Object>>> ret = new ArrayList<>();
                    try (XDBManageContext m = XDB.get().withManageContext()) {
                        m.setRoute(ExampleSetup.ARCHIVE_ROUTE);
                        ret.add(rows("select fid, fnote from " + ScopeJobs.PLAIN));
                    }
                    ret.add(rows("select fid, fnote from " + ScopeJobs.PLAIN));
                    return ret;
                });
                assertEquals(List.of(note(1, "managed"), List.of()), got, "stable " + stable);
            }
        } finally {
            // The last pass of the loop leaves stable off, so it is turned back on for later
            // tests.
            QueryJobs.setMergeStable(true);
        }
    }

    @Test
    void workersOfAShardQueryAreParallelThreads() throws Exception {
        // One true per worker of the shard query. The test thread, which only waits for the
        // workers, is not a parallel thread.
        assertEquals(List.of(true, true, true), ScopeJobs.parallelThreads());
        assertFalse(XDB.get().atParallelThread());
    }

    @Test
    void shardingListenerHearsShardedStatementsOnly() throws Exception {
        // Exactly one statement is heard, and its shard SQL names the February table.
        List<String> heard = ScopeJobs.shardingListener();
        assertEquals(1, heard.size(), heard.toString());
        assertTrue(heard.get(0).contains("t_order$202602"), heard.toString());
    }

    /** An enclosing context hears the statements of the inner one, and nothing after its close. */
    @Test
    void shardingContextsNest() throws Exception {
        // Each listener appends one joined table name per statement it hears.
        List<String> outerHeard = new ArrayList<>();
        List<String> innerHeard = new ArrayList<>();
        ExampleSetup.call(() -> {
            try (XDBContext outer = XDB.createContext()) {
                outer.addShardingListener(srs -> outerHeard.add(tables(srs)));
                try (XDBContext inner = XDB.createContext()) {
                    inner.addShardingListener(srs -> innerHeard.add(tables(srs)));
                    // Runs while both contexts are open, so the January statement reaches both
                    // lists.
                    rows("select fid from t_order where fdate = ?", ts("2026-01-05"));
                }
                // Only the outer context is still open, so only outerHeard gets March.
                rows("select fid from t_order where fdate = ?", ts("2026-03-14"));
            }
            // Both contexts are closed, so the February statement reaches neither list.
            rows("select fid from t_order where fdate = ?", ts("2026-02-03"));
            return null;
        });
        assertEquals(List.of("t_order$202601"), innerHeard);
        assertEquals(List.of("t_order$202601", "t_order$202603"), outerHeard);
    }

    /**
     * Reduces each routed SQL to its backquoted shard table: the (?s) regex matches the whole
     * statement and keeps group 1, so "select fid from `t_order$202601` where ..." becomes
     * "t_order$202601". Several SQLInfos are joined with no separator, and an SQL without such a
     * name is appended unchanged.
     */
    private static String tables(ShardingResult[] srs) {
        StringBuilder sb = new StringBuilder();
        for (ShardingResult sr : srs) {
            for (SQLInfo si : sr.getSQLInfos()) {
                sb.append(si.getSql().replaceAll("(?s).*`(t_order\\$\\d+)`.*", "$1"));
            }
        }
        return sb.toString();
    }

    @Test
    void hintsRouteStatements() throws Exception {
        // Two results: order 3 for the first hint, then orders 1 and 2 for the second.
        assertEquals(List.of(ids(3), ids(1, 2)), ScopeJobs.hints());
    }

    /** An IN hint routes to each value's shard; a hint of another table or a closed hint does not route. */
    @Test
    void hintRules() throws Exception {
        List<List<List<Object>>> got = ExampleSetup.call(() -> {
            List<List<List<Object>>> ret = new ArrayList<>();
            // The IN values fall in January and March, so only those shards are read: orders 1, 2
            // and 4, without February's 3.
            try (ShardingHintContext in = ShardingHintContext.create("t_order",
                    new HintCondition("fdate", "in", List.of(ts("2026-01-10"), ts("2026-03-10"))))) {
                in.set();
                ret.add(rows(ALL));
            }
            // This hint names t_other, so the t_order query is not narrowed and returns all four
            // orders.
            try (ShardingHintContext other = ShardingHintContext.create("t_other",
                    new HintCondition("fdate", "=", ts("2026-02-10")))) {
                other.set();
                ret.add(rows(ALL));
            }
            // After both hints close, the query again reaches every shard.
            ret.add(rows(ALL));
            return ret;
        });
        assertEquals(List.of(ids(1, 2, 4), ids(1, 2, 3, 4), ids(1, 2, 3, 4)), got);
    }

    @Test
    void noShardingHintRunsTheSqlAsWritten() throws Exception {
        // got holds three parts: a list of three entries, the statement list with the SQL
        // unchanged, and the rows, which are order 1 only.
        List<Object> got = ScopeJobs.noShardingHint();
        assertEquals(3, ((List<?>) got.get(0)).size());
        assertEquals(List.of("select fid from t_order where fcustomer = ?"), got.get(1));
        assertEquals(ids(1), got.get(2));
    }

    /** In KSQL mode a no-sharding hint holds for its own statement only: the same SQL without it is sharded. */
    @Test
    void noShardingHintLeavesTheSqlWithoutItSharded() throws Exception {
        String sql = "select fid, fcustomer from t_order where fcustomer = ?";
        // KSQL mode is a global setting, so the finally block turns it off again. With the hint
        // the SQL extracts to one statement; without it, to three, one per month shard.
        XDBConfig.get().setUseKSQL(true);
        try {
            assertEquals(List.of(1, 3), ExampleSetup.call(() -> List.of(
                    XDB.get().extractSQLs(NoShardingHint.genNoShardingSQL(sql), "alice").size(),
                    XDB.get().extractSQLs(sql, "alice").size())));
        } finally {
            XDBConfig.get().setUseKSQL(false);
        }
    }

    /** A context set up again inside itself unwinds to no context. */
    @Test
    void contextSetUpInsideItselfUnwinds() throws Exception {
        // The holder is made before the try, so the finally block can close its connections after
        // clearing the thread's locals.
        JdbcConnectionHolder holder = JdbcConnectionHolder.create(ExampleSetup.MAIN_ROUTE);
        try {
            ExtContext ctx = new ExtContext(ExampleSetup.MAIN_ROUTE, holder, null);
            // The inner call sets up the same ctx again. After both return, get() must be null,
            // not the outer ctx.
            ExtXDB.call(ctx, () -> ExtXDB.call(ctx, () -> null));
            assertNull(ExtContext.get());
        } finally {
            ThreadLocals.release();
            holder.closeAll();
        }
    }

    /** A failed rollback of one connection of a close set leaves the others closed all the same. */
    @Test
    void closeSetClosesEveryConnectionWhenARollbackFails() throws Exception {
        String route = ExampleSetup.MAIN_ROUTE;
        // A global setting, so the finally block turns it off again.
        XDBConfig.get().setForceParallelConn(true);
        try {
            ExampleSetup.call(() -> {
                ParallelConnectionHolder holder = ConnectionProvider.get().getConnectionHolder();
                AutoCloseSet set = new AutoCloseSet();
                Connection failing = holder.requireConnection(false, true, false, route, route, null);
                Connection other = holder.requireConnection(false, true, false, route, route, null);
                set.add(route, failing);
                set.add(route, other);
                // With auto-commit off, failing is put in an XA transaction. The set's rollback on
                // close(true) then throws, as assertThrows expects, yet both connections must
                // still be closed.
                failing.setAutoCommit(false);
                try (Statement st = failing.createStatement()) {
                    st.execute("XA START 'xdb-close-set'");
                }
                assertThrows(SQLException.class, () -> set.close(true));
                assertTrue(other.isClosed() && failing.isClosed());
                return null;
            });
        } finally {
            XDBConfig.get().setForceParallelConn(false);
        }
    }

    @Test
    void archiveRouteQueryRunsUnshardedOnTheArchive() throws Exception {
        // Exactly one row, order 901 with bill number ARC-901.
        assertEquals(List.of(List.of(901L, "ARC-901")), ScopeJobs.archiveRoute());
    }

    /** Only a ShardArchiveRouteContext of the context's own route turns sharding off, until it closes. */
    @Test
    void archiveRouteContextOfTheRouteOnly() throws Exception {
        // Expected counts: 1 while a context for MAIN_ROUTE is open (no sharding); 3 with a
        // context for ARCHIVE_ROUTE, which leaves sharding on; and 3 again after both close.
        List<Integer> counts = ExampleSetup.call(() -> {
            List<Integer> ret = new ArrayList<>();
            try (ShardArchiveRouteContext arc = ShardArchiveRouteContext.create(ExampleSetup.MAIN_ROUTE)) {
                ret.add(XDB.get().extractSQLs(ALL).size());
            }
            try (ShardArchiveRouteContext arc = ShardArchiveRouteContext.create(ExampleSetup.ARCHIVE_ROUTE)) {
                ret.add(XDB.get().extractSQLs(ALL).size());
            }
            ret.add(XDB.get().extractSQLs(ALL).size());
            return ret;
        });
        assertEquals(List.of(1, 3, 3), counts);
    }

    @Test
    void externalScopesCommitRollBackAndUnwind() throws Exception {
        // The first five entries are booleans checked in order. The sixth is the rows that remain:
        // 11, 13 and 14 with their notes.
        List<Object> got = ScopeJobs.externalScopes();
        assertEquals(List.of(false, true, true, true, false), got.subList(0, 5));
        assertEquals(List.of(List.of(11L, "committed"), List.of(13L, "auto-commit"), List.of(14L, "always")),
                got.get(5));
    }
}

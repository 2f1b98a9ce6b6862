/*
 * Drives ClusterJobs against the example setup and checks both what each job returns and the
 * counters it leaves. The Redis counter is read directly with Jedis and the database counter with
 * JDBC. The metrics helper captures System.err for the duration of one job and returns what was
 * written.
 */
package kd.bos.xdb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPooled;

class ClusterJobsTest {

    private static final String DB = JdbcRoutes.database(ExampleSetup.MAIN_ROUTE);

    /** The counter of a channel in Redis (the bus's store region). */
    private static long redisSeq(String channel) {
        // Only the first server of a comma-separated list is used, split into host and port.
        String[] hp = ClusterJobs.redisServer().split(",")[0].split(":");
        try (JedisPooled jedis = new JedisPooled(hp[0], Integer.parseInt(hp[1]))) {
            String v = jedis.get("XDB-EventBus-Store:XDBEventBus#" + channel + "#maxEventSeq");
            // A key that is absent counts as 0, as on a fresh server.
            return v == null ? 0 : Long.parseLong(v);
        }
    }

    /** The counter of a channel in the database store (0 before its table exists). */
    private static long dbSeq(String channel) {
        try (Connection con = JdbcRoutes.open(ExampleSetup.MAIN_ROUTE);
             PreparedStatement ps = con.prepareStatement("select FNUM from t_xdb_eventstore where FKEY = ?")) {
            ps.setString(1, "XDBEventBus#" + channel + "#maxEventSeq");
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException e) {
            // Any SQL failure, such as the table not existing yet, also counts as 0.
            return 0;
        }
    }

    @Test
    void busPublishesOverRedisOnTheChannelOfTheContextKey() throws Exception {
        ExampleSetup.setup();
        // The test expects the bus channel to be the main route's database name.
        long before = redisSeq(DB);
        assertEquals(List.of("redis note"), ClusterJobs.publishOnBus("redis note"));
        assertEquals(before + 1, redisSeq(DB));
    }

    @Test
    void storeMadeWhileRedisIsFailedKeepsEventsInTheDatabase() throws Exception {
        ExampleSetup.setup();
        long before = dbSeq("clu-db");
        assertEquals(List.of("db note"), ClusterJobs.publishOverDB("db note"));
        // Only the database counter is checked, because Redis was marked failed while the store
        // was created.
        assertEquals(before + 1, dbSeq("clu-db"));
    }

    @Test
    void storeSignalledThroughZooKeeperDeliversItsEvent() throws Exception {
        ExampleSetup.setup();
        assertEquals(List.of("zk note"), ClusterJobs.publishThroughZK("zk note"));
    }

    @Test
    void dataMoveEventRefreshesAStaleRouteByBusAndByBroadcast() throws Exception {
        ExampleSetup.setup();
        List<List<Object>> moved = List.of(List.of(3L, XDBExample.ts("2026-03-20")));
        // For each way of delivery, the stale route finds no row and the refreshed route finds the
        // moved order.
        assertEquals(List.of(List.of(), moved, List.of(), moved), ClusterJobs.moveAndRefresh());
    }

    /** The metrics of a query over the three shards with the given alarm threshold, and the log. */
    private static String metrics(int shardingTableCount, List<String> seen) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for the run and restored in finally, even if the job throws.
        System.setErr(new PrintStream(log, true));
        try {
            seen.addAll(ClusterJobs.metrics(shardingTableCount));
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void metricsAreCollectedExportedToTheLogAndAlarmPastTheThreshold() throws Exception {
        // Recreates the orders so the query sees the same three shards each run.
        ExampleSetup.call(ClusterJobs::fixture);
        List<String> seen = new ArrayList<>();
        String out = metrics(2, seen);
        // Three shards with a threshold of 2 set tooManyShardingTables.
        assertEquals(List.of("select fid, fbillno from t_order order by fid [tooManyShardingTables]"), seen);
        assertTrue(out.contains("XPM alarm [tooManyShardingTables]"), out);
        // The export counts one statement, and "{=" must not appear.
        assertTrue(out.contains("XPM export: ") && out.contains("SQLFeature=1") && out.contains("QueryMetrics=1")
                && !out.contains("{=") && out.contains("count=1, "), out);

        seen.clear();
        out = metrics(3, seen);
        assertEquals(List.of("select fid, fbillno from t_order order by fid []"), seen);
        // A threshold of 3 with three shards raises no flag or alarm, so the alarm fires only when
        // the count is above the threshold.
        assertFalse(out.contains("XPM alarm"), out);
    }
}

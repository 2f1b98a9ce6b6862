/*
 * Tests temp-table facades, end-point change listeners, TemptableFacadeResolver and the
 * pooled-connection rules of JdbcConnectionHolder. The facade test runs queries and updates on the
 * example's orders, then checks that no tmp_xdb_ tables are left once the context closes. The
 * resolver test swaps in CountingService, so table creation and closing can be counted with no
 * database involved. The last test calls the holder from pool threads in the same order a parallel
 * shard query does.
 */
package kd.bos.xdb.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.XDB;
import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.facade.TemptableFacades;
import kd.bos.xdb.temptable.facade.TemptableType;
import kd.bos.xdb.temptable.manager.Temptable;
import kd.bos.xdb.temptable.manager.TemptableFacadeResolver;
import kd.bos.xdb.temptable.manager.TemptableService;

class TemptableJobsTest {

    @Test
    void facadeQueryAndUpdateUseATempTableDroppedOnClose() throws Exception {
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            // Orders 1, 3 and 4 come back through the facade of ids, in fid order.
            assertEquals(List.of(List.of(1L, "SO-001"), List.of(3L, "SO-003"), List.of(4L, "SO-004")),
                    TemptableJobs.facadeQuery(Arrays.asList(1L, 3L, 4L)));
            try (TemptableFacadeContext context = TemptableFacadeContexts.create("test");
                    TemptableFacade facade = TemptableFacades.create(TemptableType.PK_STRING)) {
                // A string facade of bill numbers drives the update, so orders 2 and 4 get
                // customer dave.
                facade.insert(new ArrayList<>(Arrays.asList("SO-002", "SO-004")));
                context.add(facade);
                assertEquals(2, XDB.get().update("update t_order set fcustomer = ? where fbillno in (select fid from "
                        + facade.getName() + ")", "dave"));
            }
            assertEquals(List.of(List.of(2L), List.of(4L)),
                    XDBExample.rows("select fid from t_order where fcustomer = ? order by fid", "dave"));
            // Runs after the context and facade have closed, so an empty list shows their physical
            // table was dropped.
            assertEquals(List.of(), TemptableJobs.tempTables());
            return null;
        });
    }

    @Test
    void endPointChangeReachesOnlyTheKeysListenersEvenPastAFailingOne() {
        // Only a listener on another key records into other; the failing listener shares the key
        // that is fired.
        List<Object> other = new ArrayList<>();
        EndPointValueChangeService.observeChange("tmp.test.other", (k, v) -> other.add(v));
        EndPointValueChangeService.observeChange("tmp.test.key", (k, v) -> {
            throw new IllegalStateException("listener fails");
        });
        // endPointChange adds its own listener after the failing one, yet still gets the change,
        // formatted as key=value. other staying empty shows a change reaches only the listeners of
        // its own key.
        assertEquals(List.of("tmp.test.key=v2"), TemptableJobs.endPointChange("tmp.test.key", "v2"));
        assertEquals(List.of(), other);
    }

    /** Counts the tables it makes and how often each is closed. */
    static class CountingService implements TemptableService {
        final List<String> created = new ArrayList<>();
        final List<String> closed = new ArrayList<>();

        @Override
        public Temptable create(String routeKey, TemptableType type, int maxDataLength) {
            String name = "tt_" + routeKey + "_" + type + "_" + maxDataLength;
            created.add(name);
            return new Temptable() {
                public String getName() {
                    return name;
                }

                public void insert(Collection<Object> values) {
                }

                public void close() {
                    closed.add(name);
                }
            };
        }
    }

    @Test
    void resolverSharesATablePerRouteFindsParentFacadesAndReleasesOnce() {
        CountingService service = new CountingService();
        // Two values are inserted into a BIG_STRING facade. The 3 in the expected names equals the
        // length of "xyz", the longer of the two.
        try (TemptableFacadeContext parent = TemptableFacadeContexts.create("parent");
                TemptableFacade facade = TemptableFacades.create(TemptableType.BIG_STRING)) {
            facade.insert(new ArrayList<>(Arrays.asList("ab", "xyz")));
            parent.add(facade);
            try (TemptableFacadeContext child = TemptableFacadeContexts.create("child")) {
                // The resolver works within child, while the facade was added to parent; it finds
                // the facade all the same.
                TemptableFacadeResolver resolver = new TemptableFacadeResolver(child, service);
                String n = facade.getName();
                // Both references in one statement on route r1 resolve to a single table.
                assertEquals("select a from tt_r1_BIG_STRING_3 x join tt_r1_BIG_STRING_3 y",
                        resolver.resolve("r1", "select a from " + n + " x join " + n + " y"));
                // Another route gets its own table.
                assertEquals("select a from tt_r2_BIG_STRING_3", resolver.resolve("r2", "select a from " + n));
                // @TMP_0 is not the name of any facade in child or parent, so resolve throws.
                assertThrows(IllegalArgumentException.class, () -> resolver.resolve("r1", "select a from @TMP_0"));
                // Resolving does not change the current context.
                assertSame(child, TemptableFacadeContexts.get());
            }
            // Closing child makes parent current again.
            assertSame(parent, TemptableFacadeContexts.get());
            // Explicit closes plus the one at the end of the try make three closes. closed equal
            // to created then shows that each table was closed exactly once.
            facade.close();
            facade.close();
        }
        assertEquals(List.of("tt_r1_BIG_STRING_3", "tt_r2_BIG_STRING_3"), service.created);
        assertEquals(service.created, service.closed);
        // With parent closed, no facade context is left.
        assertTrue(TemptableFacadeContexts.get() == null);
    }

    /**
     * A parallel shard query reads its rows to the end, which closes its pooled connection, and
     * only then releases it for sharing: the next query must not get the closed connection.
     */
    @Test
    void aPooledConnectionClosedBeforeItsReleaseIsNotHandedOutAgain() throws Exception {
        ExampleSetup.setup();
        String route = ExampleSetup.MAIN_ROUTE;
        JdbcConnectionHolder holder = JdbcConnectionHolder.create(route);
        try {
            // The test thread holds main, so the pool thread below gets a different connection.
            Connection main = holder.requireConnection(false, true, false, route, route, null);
            // On a pool thread, the steps follow a parallel shard query's order: require the
            // connection, close it, then release it for sharing.
            Connection pooled = CompletableFuture.supplyAsync(() -> {
                try {
                    Connection con = holder.requireConnection(false, true, false, route, route, null);
                    holder.closeConnection(route, con, false);
                    holder.releaseForSharing(route, con);
                    return con;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            assertTrue(pooled != main && pooled.isClosed());
            // Another pool-thread request must not be handed the closed connection that was
            // released.
            Connection next = CompletableFuture.supplyAsync(() -> {
                try {
                    return holder.requireConnection(false, true, false, route, route, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).get();
            assertFalse(next.isClosed());
            next.close();
        } finally {
            holder.closeAll();
        }
    }
}

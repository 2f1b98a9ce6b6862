/*
 * Tests one event store over Redis and over the database, the bus built on it, and the
 * unit-of-work cache, each inside ExampleSetup.call. Note events append their text to the shared
 * heard list when delivered. consume turns consumeEvent's pair into "sequence:text". The store
 * tests change the counter and buckets directly through the store base, to check skipping, shared
 * buckets and reset. The cache test checks the order in which caches are closed and made current,
 * and when their actions run.
 */
package kd.bos.xdb.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.xdb.AutoCloseSet;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheAction;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.eventbus.db.ClusterDBStore;
import kd.bos.xdb.eventbus.redis.RedisStore;
import kd.bos.xdb.example.ExampleSetup;
import kd.bos.xdb.util.Pair;

/**
 * The event store's sequence over both stores, and the unit-of-work cache whose actions (such as
 * the publishing of committed data moves) run only when the work is not rolled back.
 */
class EventStoreTest {

    /**
     * Static and shared by every test; the bus test clears it before the publishes it checks.
     */
    static final List<String> heard = new ArrayList<>();

    static class Note extends Event {
        private static final long serialVersionUID = 1L;
        final String text;

        Note(String text) {
            this.text = text;
        }

        @Override
        public void onReceived() {
            // Called for each delivered event, so heard shows the delivery order.
            heard.add(text);
        }
    }

    private static String consume(EventStore es, long after) {
        Pair<Long, Event> p = es.consumeEvent(after);
        // The key is the sequence consumed up to; a missing event prints as null, as in "3:null".
        return p.getKey() + ":" + (p.getValue() == null ? null : ((Note) p.getValue()).text);
    }

    @Test
    void eventsAreConsumedInSequenceSkippingMissingOnesAndTheCounterResetsOverRedisAndTheDatabase() throws Exception {
        ExampleSetup.call(() -> {
            for (String kind : new String[] { "redis", "db" }) {
                // nanoTime gives each run a fresh channel, so its counter starts at 0, as asserted
                // below.
                String channel = "t9-" + kind + "-" + System.nanoTime();
                EventStore es = new EventStore(channel);
                if (kind.equals("db")) {
                    es.setStoreBase(new ClusterDBStore("XDBEventBus#" + channel + '#', 600));
                }
                StoreBase rs = es.getStoreBase();
                assertEquals(0, es.getMaxEventSeq(), kind);
                for (String t : new String[] { "a", "b", "c" }) {
                    es.publish(new Note(t));
                }
                // Deletes the stored event of sequence 2, so a consumer after 1 skips straight to
                // 3.
                rs.mapRemove("eventsBucket2", "2");
                assertEquals("1:a", consume(es, 0), kind);
                assertEquals("3:c", consume(es, 1), kind);
                // Consuming from the last sequence returns the counter itself with no event.
                assertEquals("3:null", consume(es, 3), kind);

                // Sequences share buckets modulo 10000 without overwriting each other.
                rs.setInc("maxEventSeq", 10000);
                es.publish(new Note("d"));
                // The counter now stands at 10000, so d takes 10001, which shares a bucket with
                // sequence 1. Both a and d remain readable.
                assertEquals("10001:d", consume(es, 10000), kind);
                assertEquals("1:a", consume(es, 0), kind);

                // A counter gone below zero starts again at 0, and consumers past it follow it down.
                rs.setInc("maxEventSeq", -2);
                es.publish(new Note("e"));
                assertEquals(0, es.getMaxEventSeq(), kind);
                // The consumer at 10001 is ahead of the counter, so it gets sequence 0 back with
                // no event and restarts from there.
                assertEquals("0:null", consume(es, 10001), kind);
                es.publish(new Note("f"));
                // f takes sequence 1 again after the reset and now replaces a.
                assertEquals("1:f", consume(es, 0), kind);

                if (kind.equals("db")) {
                    // An expired counter counts from zero again.
                    assertEquals(5, rs.inc("t9", 5, -1));
                    assertEquals(0, rs.getInc("t9"));
                    assertEquals(1, rs.inc("t9", 1));
                }
            }
            return null;
        });
    }

    /** A list range ends before its end index, which may be the list's length, over Redis and the database. */
    @Test
    void listRangeReachesTheLastElementOverRedisAndTheDatabase() throws Exception {
        ExampleSetup.call(() -> {
            String prefix = "t21-" + System.nanoTime() + '#';
            // Both stores use the same prefix; the list is removed after each one so the next
            // store starts empty.
            for (StoreBase rs : new StoreBase[] { new RedisStore(prefix), new ClusterDBStore(prefix, 600) }) {
                for (String v : new String[] { "a", "b", "c" }) {
                    rs.listAddLast("l", v);
                }
                // Three elements; the range 1 to 3 gives b and c, so an end equal to the length is
                // accepted.
                assertEquals(List.of("b", "c"), rs.listGetRange("l", 1, 3), rs.getClass().getSimpleName());
                assertEquals(List.of("a"), rs.listGetRange("l", 0, 1), rs.getClass().getSimpleName());
                rs.remove("l");
            }
            return null;
        });
    }

    @Test
    void theBusDeliversTheFirstEventAfterTheCounterIsReset() throws Exception {
        ExampleSetup.call(() -> {
            EventBus.publish(new Note("before"));
            // Reaches the bus's store through the channel named by the context key and forces its
            // counter below zero.
            new EventStore(ExampleSetup.configs.getContextKey()).getStoreBase().setInc("maxEventSeq", -2);
            heard.clear();
            EventBus.publish(new Note("first")); // sequence 0
            EventBus.publish(new Note("second"));
            // The note at sequence 0 is delivered even though the bus had consumed past it before
            // the reset.
            assertEquals(List.of("first", "second"), heard);
            return null;
        });
    }

    @Test
    void cachedActionsRunOnceOnCloseInOrderAndARollbackDropsThem() throws Exception {
        List<String> ran = new ArrayList<>();
        ExampleSetup.call(() -> {
            CacheContext cc = CacheContext.get();
            Cache context = cc.getCurrentCache();
            // Each executor cache becomes current in turn, so inner is current after this; the
            // test asserts this after the rollback.
            Cache outer = cc.createExecutorCache();
            Cache inner = cc.createExecutorCache();
            inner.setIfAbsent("r", "k", k -> (CacheAction) () -> ran.add("inner " + k));
            outer.setIfAbsent("r", "k2", k -> (CacheAction) () -> ran.add("outer " + k));
            outer.setIfAbsent("r", "k1", k -> (CacheAction) () -> ran.add("outer " + k));
            assertEquals("kept", outer.setIfAbsent("x", "k1", k -> "kept"));
            // An existing value is returned and the second factory is not used.
            assertEquals("kept", outer.setIfAbsent("x", "k1", k -> "other"));
            CacheAction removed = () -> ran.add("removed");
            outer.setIfAbsent("r", "gone", k -> removed);
            // remove returns the stored action, which then never runs, since "removed" is absent
            // from ran.
            assertSame(removed, outer.remove("r", "gone"));

            new AutoCloseSet().close(true); // the work failed: the current cache is marked rolled back
            assertSame(inner, cc.getCurrentCache());
            inner.close();
            // The rolled-back inner cache drops its action on close, and closing it makes outer
            // current again.
            assertEquals(List.of(), ran);
            assertSame(outer, cc.getCurrentCache());

            // A cache closed out of order leaves the one opened after it current.
            Cache later = cc.createExecutorCache();
            later.setIfAbsent("r", "k", k -> (CacheAction) () -> ran.add("later"));
            outer.close();
            outer.close();
            // The second close of outer runs nothing more; its actions ran once, in insertion
            // order.
            assertEquals(List.of("outer k2", "outer k1"), ran);
            // Closing outer also cleared its stored values.
            assertNull(outer.get("x", "k1"));
            assertSame(later, cc.getCurrentCache());
            later.close();
            assertSame(context, cc.getCurrentCache());
            return null;
        });
        // later's action ran when later closed, last of all.
        assertEquals(List.of("outer k2", "outer k1", "later"), ran);
    }
}

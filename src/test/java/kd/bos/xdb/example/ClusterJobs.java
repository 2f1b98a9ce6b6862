package kd.bos.xdb.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.AddWatchMode;
import org.apache.zookeeper.Watcher.Event.EventType;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.Event;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.MaxEventSeqChangeListener;
import kd.bos.xdb.eventbus.UpdateClusterCacheNotify;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.util.Pair;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.listener.MetricsListenerContext;
import kd.bos.zk.ZKFactory;

/**
 * The example's jobs: the event bus and metrics export.
 */
public final class ClusterJobs {

    /** The texts of the notes this node received. */
    static final List<String> received = new CopyOnWriteArrayList<>();

    private ClusterJobs() {
    }

    /** An event that records its text on each node that receives it. */
    public static class Note extends Event {
        private static final long serialVersionUID = 1L;
        private final String text;

        public Note(String text) {
            this.text = text;
        }

        @Override
        public void onReceived() {
            received.add(text);
        }
    }

    public static void run() throws Exception {
        System.out.println("event bus over redis: " + publishOnBus("hello redis"));
        System.out.println("event store over the database: " + publishOverDB("hello db"));
        System.out.println("event store through zookeeper: " + publishThroughZK("hello zk"));
        moveAndRefresh();
        System.out.println("metrics: " + metrics(2));
    }

    public static String redisServer() {
        return System.getProperty("redis.serversForCache", "127.0.0.1:6379");
    }

    /** Publishes a note on the event bus of the context (Redis store, signalled by the end point). */
    public static List<String> publishOnBus(String text) throws Exception {
        received.clear();
        ExampleSetup.call(() -> {
            EventBus.publish(new Note(text));
            return null;
        });
        return new ArrayList<>(received);
    }

    /** Publishes a note through a store of its own channel made while Redis is marked failed. */
    public static List<String> publishOverDB(String text) throws Exception {
        received.clear();
        ConfigurationUtil.setProperty("redis.serversForCache", redisServer());
        ComponentStatusManager.markException(redisServer());
        try {
            ExampleSetup.call(() -> {
                Object store = listen(newStore("clu-db"));
                System.out.println("  store: " + ((Object) call(store, "getStoreBase")).getClass().getSimpleName());
                call(store, "publish", new Note(text));
                return null;
            });
        } finally {
            ComponentStatusManager.markNormal(redisServer());
        }
        return new ArrayList<>(received);
    }

    /**
     * Publishes a note through a store signalled by ZooKeeper (an in-process server); the caller's
     * configuration client hands the changed nodes of the common properties to ConfigurationUtil.
     */
    public static List<String> publishThroughZK(String text) throws Exception {
        received.clear();
        Field excludeZk = Class.forName("kd.bos.xdb.eventbus.EventStore").getDeclaredField("excludeZk");
        excludeZk.setAccessible(true);
        boolean wasExcluded = excludeZk.getBoolean(null);
        String zkUrl = System.getProperty(ZKFactory.ZK_URL_PROPERTY);
        CountDownLatch latch = new CountDownLatch(1);
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.zookeeper", "warn");
        System.setProperty("org.slf4j.simpleLogger.log.org.apache.curator", "warn");
        try (TestingServer server = new TestingServer(true)) {
            System.setProperty(ZKFactory.ZK_URL_PROPERTY, server.getConnectString());
            CuratorFramework client = ZKFactory.getZKClient(null);
            String root = ConfigUtils.getCommonPropertyPath(Instance.getClusterName());
            client.create().creatingParentsIfNeeded().forPath(root);
            CuratorWatcher watcher = e -> {
                if (e.getType() == EventType.NodeCreated || e.getType() == EventType.NodeDataChanged) {
                    ConfigurationUtil.setProperty(ZKPaths.getNodeFromPath(e.getPath()), new String(client.getData().forPath(e.getPath())));
                }
            };
            client.watchers().add().withMode(AddWatchMode.PERSISTENT_RECURSIVE).usingWatcher(watcher).forPath(root);
            try {
                excludeZk.setBoolean(null, false);
                Object store = listen(newStore("clu-zk#" + JdbcRoutes.database(ExampleSetup.MAIN_ROUTE)));
                call(store, "addMaxEventSeqChangeListener", (MaxEventSeqChangeListener) max -> latch.countDown());
                call(store, "publish", new Note(text));
                latch.await(10, TimeUnit.SECONDS);
            } finally {
                excludeZk.setBoolean(null, wasExcluded);
                client.close();
            }
        } finally {
            if (zkUrl == null) {
                System.clearProperty(ZKFactory.ZK_URL_PROPERTY);
            } else {
                System.setProperty(ZKFactory.ZK_URL_PROPERTY, zkUrl);
            }
        }
        return new ArrayList<>(received);
    }

    /**
     * An event store of channel (the bus's own store, package-private in the library: reached by
     * reflection).
     */
    static Object newStore(String channel) throws Exception {
        Constructor<?> c = Class.forName("kd.bos.xdb.eventbus.EventStore").getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(channel);
    }

    /** Makes store consume each signalled event at once, as the bus does. */
    static Object listen(Object store) throws Exception {
        long[] consumed = { call(store, "getMaxEventSeq") };
        call(store, "addMaxEventSeqChangeListener", (MaxEventSeqChangeListener) max -> {
            try {
                while (consumed[0] < max) {
                    Pair<Long, Event> p = call(store, "consumeEvent", consumed[0]);
                    consumed[0] = p.getKey();
                    if (p.getValue() != null) {
                        p.getValue().onReceived();
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return store;
    }

    @SuppressWarnings("unchecked")
    static <T> T call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (T) m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Moves order 3 to March by updating its date, takes the move's event from the bus's store, and
     * delivers it, through the bus and through the broadcast, to this node made stale (its cache
     * routing order 3 to February): each delivery routes order 3 to March again.
     */
    public static List<List<List<Object>>> moveAndRefresh() throws Exception {
        return ExampleSetup.call(() -> {
            fixture();
            XDB.get().update("update t_order set fdate = ? where fid = ?", XDBExample.ts("2026-03-20"), 3L);
            XDBTransactionHook.beforeEnd(false); // the caller's commit: the mover publishes its move
            Object store = newStore(ExampleSetup.configs.getContextKey());
            Pair<Long, Event> last = call(store, "consumeEvent", (long) call(store, "getMaxEventSeq") - 1);
            ShardingDataMoveCommittedEvent event = (ShardingDataMoveCommittedEvent) last.getValue();
            System.out.println("  on the bus: " + event);
            List<List<List<Object>>> seen = new ArrayList<>();
            for (String way : new String[] { "event bus", "broadcast" }) {
                pkStore().setCache("t_order", 202602, 3L);
                seen.add(XDBExample.print("  stale", "select fid, fdate from t_order where fid = ?", 3L));
                if (way.equals("event bus")) {
                    EventBus.publish(event);
                } else {
                    UpdateClusterCacheNotify.notify(event);
                }
                for (int i = 0; i < 100 && pkStore().getCache(null, "t_order", 3L) != 202603L; i++) {
                    Thread.sleep(50);
                }
                seen.add(XDBExample.print("  refreshed by the " + way, "select fid, fdate from t_order where fid = ?", 3L));
            }
            return seen;
        });
    }

    /**
     * Recreates the orders; the table manager's cache and the routing caches of the tables that
     * earlier jobs dropped are cleared first. Run inside call.
     */
    public static Void fixture() throws Exception {
        XDBConfig.getTableManager().clearCahce("t_order");
        XDBConfig.getTableManager().clearCahce("t_order_line");
        ExampleSetup.orderConfig().getShardingStrategy().clearCache();
        XDBExample.createTables();
        XDBExample.insertRows();
        return null;
    }

    static IndexPKStore pkStore() {
        return ((AbstractShardingStrategy) ExampleSetup.orderConfig().getShardingStrategy()).getIndexPKStore();
    }

    /**
     * Runs a query over every shard with metrics on, exported to the log, and an alarm past
     * shardingTableCount sharding tables; returns each collected statement with its flags.
     */
    public static List<String> metrics(int shardingTableCount) throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        String[][] settings = { { "xdb.xpm.export.type", "log" }, { "xdb.xpm.export.interval", "100" },
                { "xdb.xpm.alarm.type", "log" }, { "xdb.xpm.alarm.shardingTableCount", String.valueOf(shardingTableCount) },
                { "xdb.xpm.enable", "true" } };
        try (MetricsListenerContext ctx = MetricsListenerContext.create((sql, mcs) -> {
            for (MetricsCollector mc : mcs) {
                if (mc.isPerformanceMetricEnabled()) {
                    seen.add(mc.sqlFeature().getSql() + " " + mc.performanceMetric().getMetricFlags());
                }
            }
        })) {
            for (String[] setting : settings) {
                ConfigurationUtil.setProperty(setting[0], setting[1]);
            }
            ExampleSetup.call(() -> XDBExample.print("all orders", "select fid, fbillno from t_order order by fid"));
            Thread.sleep(600); // the exporter writes every 100 ms
        } finally {
            for (String[] setting : settings) {
                ConfigurationUtil.setProperty(setting[0], null);
            }
        }
        return seen;
    }
}

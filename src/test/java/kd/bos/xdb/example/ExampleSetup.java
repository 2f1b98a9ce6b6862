package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.global.DefaultShardingSQLCacheFactory;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.FieldDefine.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfigOptions;
import kd.bos.xdb.sharding.indexpk.IndexPKStore;
import kd.bos.xdb.sharding.strategy.date.DateMonthSrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.ShardArchiveRouteContext;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.transaction.XDBTransactionHook;

/**
 * The caller's part: connections per route, the external-transaction helper, the lock, the id
 * generator and the sharding configs of an orders table (sharded by month of fdate, with the index
 * field fbillno and a primary-key index on fid) and its lines (following their order).
 */
public final class ExampleSetup {

    public static final String MAIN_ROUTE = "main";
    public static final String ARCHIVE_ROUTE = "archive";

    public static final DefaultShardingConfigProvider configs = new DefaultShardingConfigProvider();
    private static final Map<String, ParallelConnectionHolder> holders = new ConcurrentHashMap<>();
    private static MainTableConfig orderConfig;

    private ExampleSetup() {
    }

    /**
     * Hands the route's holder to the statements of the current ExtContext, on the caller's
     * thread and on the parallel worker threads alike.
     */
    static class RouteConnectionProvider extends ConnectionProvider {
        @Override
        public ParallelConnectionHolder getConnectionHolder() {
            return holders.get(ExtContext.get().getDBRoute());
        }
    }

    /**
     * A lock per key in this JVM: a one-node cluster.
     */
    static class LocalDLock implements DLock {
        private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

        @Override
        public boolean tryLock(String key, long timeoutMillis) {
            try {
                return locks.computeIfAbsent(key, k -> new ReentrantLock()).tryLock(timeoutMillis,
                        TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public void unlock(String key) {
            locks.get(key).unlock();
        }
    }

    /**
     * Sends the statements of a thread that holds a ShardArchiveRouteContext for this route to the
     * route unsharded; nothing is written in a transaction (auto-commit).
     */
    static class ExampleParallelExecuteContext implements ParallelExecuteContext {
        @Override
        public void init() {
        }

        @Override
        public void setup() {
        }

        @Override
        public void clear() {
        }

        @Override
        public boolean useArchiveRoute(String dbRoute) {
            ShardArchiveRouteContext ctx = ShardArchiveRouteContext.get();
            return ctx != null && ctx.getDbRoute().equalsIgnoreCase(dbRoute);
        }

        @Override
        public boolean writtenInTX(String dbRoute, String querySQL) {
            return false;
        }
    }

    public static synchronized void setup() throws Exception {
        if (orderConfig != null) {
            return;
        }
        try (Connection con = JdbcRoutes.openServer(); Statement st = con.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS " + JdbcRoutes.database(MAIN_ROUTE));
            st.execute("CREATE DATABASE IF NOT EXISTS " + JdbcRoutes.database(ARCHIVE_ROUTE));
        }
        configs.setContextKey(JdbcRoutes.database(MAIN_ROUTE));
        AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 1000);
        XDBConfig.setup(null, new DefaultShardingSQLCacheFactory(), configs, new RouteConnectionProvider(),
                JdbcXDBExternal::new);
        XDBConfig.setupXDBEnable(() -> true);
        XDBConfig.setupDLock(new LocalDLock());
        XDBConfig.setupIDGenner(ids::incrementAndGet);

        // Table names resolve their aliases for the route's database type, so the configs are
        // built inside a context.
        orderConfig = inContext(MAIN_ROUTE, ExampleSetup::buildConfigs);
    }

    private static MainTableConfig buildConfigs() {
        ShardingConfigOptions options = new ShardingConfigOptions();
        options.setIndexDefines(new IndexDefine[] { new IndexDefine("t_order", "fbillno", FieldType.STRING) });
        DateMonthSrategy strategy = new DateMonthSrategy();
        strategy.setIndexPK(true);
        strategy.setPKField("fid");
        MainTableConfig order = new MainTableConfig("order", "demo_order", "t_order", new String[] { "fdate" },
                strategy, options, MAIN_ROUTE);
        order.setIndexPK(true);
        ChildrenTableConfig lines = new ChildrenTableConfig(order, "t_order_line", "fentryid", "fid", true);
        configs.addConfigs(order, lines);
        return order;
    }

    /**
     * Runs callable inside an ExtContext for route, with a fresh connection holder.
     */
    public static <T> T call(String route, Callable<T> callable) throws Exception {
        setup();
        boolean outermost = ExtContext.get() == null;
        try {
            return inContext(route, callable);
        } finally {
            // The end of the caller's request: what the request left on the thread (such as a
            // metrics collector opened outside a statement) is released.
            if (outermost) {
                ThreadLocals.release();
            }
        }
    }

    private static <T> T inContext(String route, Callable<T> callable) throws Exception {
        JdbcConnectionHolder holder = JdbcConnectionHolder.create(route);
        holders.put(route, holder);
        try {
            ExtContext ctx = new ExtContext(route, holder, new ExampleParallelExecuteContext());
            // The unit of work ends here: the transaction hook completes what it holds (such as
            // the moves of rows whose sharding field was updated), or drops it after a failure.
            boolean failed = true;
            try {
                T result = ExtXDB.call(ctx, callable);
                failed = false;
                return result;
            } finally {
                XDBTransactionHook.beforeEnd(failed);
            }
        } finally {
            holders.remove(route);
            holder.closeAll();
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        return call(MAIN_ROUTE, callable);
    }

    /**
     * Creates the primary-key index table of the orders (t_order$pk), as the caller does when it
     * creates a sharded table with a primary-key index; run inside call.
     */
    public static void ensurePKTable() throws SQLException {
        IndexPKStore.ensureCreatePKTable(orderConfig, TableName.of("t_order").getPKTable(), PkTypeEnum.pk_long,
                orderConfig.getOptions().getDataRowsRange(), orderConfig.getOptions().getIndexDefines());
    }

    /**
     * Drops, with plain JDBC, every table of the route whose name starts with one of the prefixes:
     * what an earlier run left.
     */
    public static void dropTables(String route, String... prefixes) throws SQLException {
        try (Connection con = JdbcRoutes.open(route); Statement st = con.createStatement()) {
            java.util.List<String> tables = new java.util.ArrayList<>();
            try (java.sql.ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "%", null)) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    for (String prefix : prefixes) {
                        if (name.toLowerCase().startsWith(prefix)) {
                            tables.add(name);
                        }
                    }
                }
            }
            for (String table : tables) {
                st.execute("drop table if exists `" + table + "`");
                // The library caches the tables that exist and the shards of keys: forget the dropped ones.
                XDBConfig.getTableManager().clearCahce(table);
            }
            if (orderConfig != null) {
                orderConfig.getShardingStrategy().clearCache();
            }
        }
    }

    public static MainTableConfig orderConfig() {
        return orderConfig;
    }
}

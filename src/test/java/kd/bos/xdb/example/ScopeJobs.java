package kd.bos.xdb.example;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.QueryTimeoutImpl;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.tablemanager.ShardArchiveRouteContext;

import static kd.bos.xdb.example.XDBExample.print;
import static kd.bos.xdb.example.XDBExample.rows;
import static kd.bos.xdb.example.XDBExample.ts;

/**
 * The example's jobs: timeouts, the manage context, parallel threads, XDB contexts, hints, the archive route and XDBExternal scopes.
 */
public final class ScopeJobs {

    /** A plain (unsharded) table of these jobs, on the main and on the archive route. */
    static final String PLAIN = "t_scope_note";

    private ScopeJobs() {
    }

    public static void run() throws Exception {
        ExampleSetup.call(() -> {
            XDBExample.createTables();
            XDBExample.insertRows();
            return null;
        });
        createPlainTables();
        timeout();
        manageContext();
        parallelThreads();
        shardingListener();
        hints();
        noShardingHint();
        archiveRoute();
        externalScopes();
    }

    /** Creates t_scope_note on the main and the archive route with plain JDBC. */
    public static void createPlainTables() throws SQLException {
        for (String route : new String[] { ExampleSetup.MAIN_ROUTE, ExampleSetup.ARCHIVE_ROUTE }) {
            try (Connection con = JdbcRoutes.open(route); Statement st = con.createStatement()) {
                st.execute("drop table if exists " + PLAIN);
                st.execute("create table " + PLAIN + " (fid bigint not null primary key, fnote varchar(30))");
            }
        }
    }

    /** Job 6: a timeout scope sets the statement timeout; a query running longer fails. */
    public static String timeout() throws Exception {
        return ExampleSetup.call(() -> {
            String result;
            try (QueryTimeout t = XDB.get().timeout(1)) {
                System.out.println("timeout in scope: " + QueryTimeoutImpl.getQueryTimeoutSeconds() + "s");
                try {
                    result = "finished: " + rows("select sleep(3) from t_order where fid = ?", 1L);
                } catch (SQLException e) {
                    result = "failed: " + e.getMessage();
                }
            }
            System.out.println("timeout(1) on select sleep(3): " + result);
            System.out.println("timeout after scope: " + QueryTimeoutImpl.getQueryTimeoutSeconds() + "s");
            return result;
        });
    }

    /** Job 6: a manage context with the archive route sends the statements to that route. */
    public static List<List<Object>> manageContext() throws Exception {
        return ExampleSetup.call(() -> {
            try (XDBManageContext m = XDB.get().withManageContext()) {
                m.setRoute(ExampleSetup.ARCHIVE_ROUTE);
                XDB.get().update("insert into " + PLAIN + " (fid, fnote) values (?, ?)", 1L, "managed");
                print("manage context query", "select fid, fnote from " + PLAIN);
            }
            List<List<Object>> archive = plainRows(ExampleSetup.ARCHIVE_ROUTE);
            System.out.println("manage context on archive: archive " + archive + ", main "
                    + plainRows(ExampleSetup.MAIN_ROUTE));
            return archive;
        });
    }

    /**
     * Job 6: atParallelThread is false on the caller and true on the worker threads of a query
     * over several shards; the threads are seen by an execute context set up on each worker.
     */
    public static List<Boolean> parallelThreads() throws Exception {
        List<Boolean> seen = Collections.synchronizedList(new ArrayList<>());
        boolean caller = ExampleSetup.call(() -> {
            JdbcConnectionHolder holder = JdbcConnectionHolder.create(ExampleSetup.MAIN_ROUTE);
            ExtContext ctx = new ExtContext(ExampleSetup.MAIN_ROUTE, holder,
                    new ExampleSetup.ExampleParallelExecuteContext() {
                        @Override
                        public void setup() {
                            seen.add(XDB.get().atParallelThread());
                        }
                    });
            try {
                return ExtXDB.call(ctx, () -> {
                    rows("select fid from t_order");
                    return XDB.get().atParallelThread();
                });
            } finally {
                holder.closeAll();
            }
        });
        System.out.println("atParallelThread: caller " + caller + ", workers " + seen);
        return seen;
    }

    /** Job 6: the listeners of XDB.createContext hear each sharded statement. */
    public static List<String> shardingListener() throws Exception {
        List<String> heard = new ArrayList<>();
        ExampleSetup.call(() -> {
            try (XDBContext ctx = XDB.createContext()) {
                ctx.addShardingListener(srs -> {
                    for (ShardingResult sr : srs) {
                        for (SQLInfo si : sr.getSQLInfos()) {
                            heard.add(si.getSql().replaceAll("\\s+", " "));
                        }
                    }
                });
                rows("select fid from t_order where fdate = ?", ts("2026-02-03"));
                rows("select fid from " + PLAIN);
            }
            rows("select fid from t_order where fdate = ?", ts("2026-03-14"));
            return null;
        });
        System.out.println("sharding listener heard: " + heard);
        return heard;
    }

    /**
     * Job 7: a hint context routes a query without a condition to February's shard; the same
     * hint carried as a head comment does so for one SQL.
     */
    public static List<List<List<Object>>> hints() throws Exception {
        return ExampleSetup.call(() -> {
            List<List<List<Object>>> ret = new ArrayList<>();
            String sql = "select fid from t_order order by fid";
            try (ShardingHintContext hint = ShardingHintContext.create("t_order",
                    new HintCondition("fdate", "=", ts("2026-02-10")))) {
                hint.set();
                ret.add(print("hint fdate = 2026-02-10", sql));
            }
            ShardingHintContext jan = ShardingHintContext.create("t_order",
                    new HintCondition("fdate", "between", new Object[] { ts("2026-01-01"), ts("2026-01-31") }));
            ret.add(print("hint comment fdate in January", jan.genHintSQL(sql)));
            return ret;
        });
    }

    /**
     * Job 7: in KSQL mode a no-sharding hint leaves the SQL as written (outside KSQL mode the
     * hint rides on every translated SQL and sharding goes on): t_order stays t_order, and a
     * statement naming a shard table runs on it.
     */
    public static List<Object> noShardingHint() throws Exception {
        XDBConfig config = XDBConfig.get();
        boolean useKSQL = config.isUseKSQL();
        config.setUseKSQL(true);
        try {
            return ExampleSetup.call(() -> {
                List<Object> ret = new ArrayList<>();
                String sql = "select fid from t_order where fcustomer = ?";
                for (String s : new String[] { sql, NoShardingHint.genNoShardingSQL(sql) }) {
                    List<String> sqls = new ArrayList<>();
                    for (SQLInfo si : XDB.get().extractSQLs(s, "alice")) {
                        sqls.add(si.getSql().replaceAll("\\s+", " "));
                    }
                    System.out.println("extractSQLs of " + s + ": " + sqls);
                    ret.add(sqls);
                }
                ret.add(print("no-sharding hint on t_order$202601", NoShardingHint
                        .genNoShardingSQL("select fid from t_order$202601 where fcustomer = ? order by fid"), "alice"));
                return ret;
            });
        } finally {
            config.setUseKSQL(useKSQL);
        }
    }

    /**
     * Job 7: with a ShardArchiveRouteContext open, a query of t_order goes to the archive route's
     * own t_order table, unsharded.
     */
    public static List<List<Object>> archiveRoute() throws Exception {
        try (Connection con = JdbcRoutes.open(ExampleSetup.ARCHIVE_ROUTE); Statement st = con.createStatement()) {
            st.execute("drop table if exists t_order");
            st.execute("create table t_order (fid bigint not null primary key, fbillno varchar(30), fdate datetime)");
            st.execute("insert into t_order values (901, 'ARC-901', '2025-06-01 10:00:00')");
        }
        return ExampleSetup.call(ExampleSetup.ARCHIVE_ROUTE, () -> {
            try (ShardArchiveRouteContext arc = ShardArchiveRouteContext.create(ExampleSetup.ARCHIVE_ROUTE)) {
                System.out.println("archive route sql: " + XDB.get().extractSQLs("select fid from t_order"));
                return print("archive route t_order", "select fid, fbillno from t_order order by fid");
            }
        });
    }

    /**
     * Job 8: requiresNew commits on close, or rolls back after markRollback; notSupported runs in
     * auto-commit even inside a rolled-back scope; notSupportedAlways scopes nest and unwind.
     */
    public static List<Object> externalScopes() throws Exception {
        return ExampleSetup.call(() -> {
            List<Object> ret = new ArrayList<>();
            String insert = "insert into " + PLAIN + " (fid, fnote) values (?, ?)";
            try (XDBExternal outer = XDBExternal.requiresNew("scope.commit")) {
                outer.execute(insert, new Object[] { 11L, "committed" });
            }
            try (XDBExternal outer = XDBExternal.requiresNew("scope.rollback")) {
                outer.execute(insert, new Object[] { 12L, "rolled back" });
                try (XDBExternal inner = XDBExternal.notSupported("scope.autocommit")) {
                    inner.execute(insert, new Object[] { 13L, "auto-commit" });
                }
                outer.markRollback();
            }
            ret.add(XDBExternal.isNotSupportedAlways());
            try (XDBExternal a = XDBExternal.notSupportedAlways("scope.always.outer")) {
                ret.add(XDBExternal.isNotSupportedAlways());
                try (XDBExternal b = XDBExternal.notSupportedAlways("scope.always.inner")) {
                    b.execute(insert, new Object[] { 14L, "always" });
                    ret.add(XDBExternal.isNotSupportedAlways());
                }
                ret.add(XDBExternal.isNotSupportedAlways());
            }
            ret.add(XDBExternal.isNotSupportedAlways());
            List<List<Object>> data = plainRows(ExampleSetup.MAIN_ROUTE);
            ret.add(data);
            System.out.println("notSupportedAlways before/outer/inner/outer/after: " + ret.subList(0, 5));
            System.out.println("rows after the scopes: " + data);
            return ret;
        });
    }

    /** The rows of t_scope_note on route, read with plain JDBC. */
    public static List<List<Object>> plainRows(String route) throws SQLException {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection con = JdbcRoutes.open(route); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select fid, fnote from " + PLAIN + " order by fid")) {
            while (rs.next()) {
                rows.add(Arrays.asList(rs.getLong(1), rs.getString(2)));
            }
        }
        return rows;
    }
}

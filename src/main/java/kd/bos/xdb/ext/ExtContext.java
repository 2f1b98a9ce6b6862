/*
 * Holds the per-thread database context for extension code: the route, connection holder, database
 * type, open statements and an optional parallel execution context. A ThreadLocal keeps the
 * current ExtContext. setupThread installs an instance and returns a closer that restores the
 * previous context and closes any executor cache it created, so nested setups must be closed in
 * reverse order. When a parallel context or a PK temp table hint exists, the constructor wraps it.
 * Each worker thread then also installs this context and its own hint during setup, and removes
 * them in clear.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public class ExtContext {
    private static final ThreadLocal<ExtContext> th = ThreadLocals.create();

    static {
        // Runs ExtInit.init once when the class is loaded, before any context can be created.
        ExtInit.init();
    }

    public static ExtContext get() {
        // Returns null on a thread where no setupThread is active.
        return th.get();
    }

    public static ParallelExecuteContext getParallelExecuteContext() {
        ExtContext ctx = get();
        return ctx == null ? null : ctx.pec;
    }

    public static boolean useArchiveRoute() {
        ExtContext ctx = get();
        if (ctx == null || ctx.pec == null) {
            return false;
        }
        return ctx.pec.useArchiveRoute(ctx.dbRoute);
    }

    public static boolean writtenInTX(String querySQL) {
        ExtContext ctx = get();
        if (ctx == null || ctx.pec == null) {
            // Without a parallel context the answer defaults to true.
            return true;
        }
        return ctx.pec.writtenInTX(ctx.dbRoute, querySQL);
    }

    private final String dbRoute;
    private final ParallelConnectionHolder connectionHolder;
    private final DBType dbType;
    private List<Statement> statements = new CopyOnWriteArrayList<>();
    private ParallelExecuteContext pec;

    public ExtContext(String dbRoute, ParallelConnectionHolder connectionHolder, ParallelExecuteContext pec) {
        this.dbRoute = dbRoute;
        this.connectionHolder = connectionHolder;
        this.dbType = connectionHolder.getDBType();
        PKTempTableHint hint = PKTempTableHint.get();
        // The wrapper exists only when a parallel context or a hint is present. Otherwise pec
        // stays null and the static helpers fall back to their defaults.
        if (pec != null || hint != null) {
            this.pec = new ParallelExecuteContext() {
                // Kept per thread: each parallel worker runs setup and clear on this one wrapper.
                private final ThreadLocal<ExtContextThreadCloser> closer = new ThreadLocal<>();
                private final ThreadLocal<PKTempTableHint> newHint = new ThreadLocal<>();

                @Override
                public void init() {
                    if (pec != null) {
                        pec.init();
                    }
                }

                @Override
                public void setup() {
                    if (pec != null) {
                        pec.setup();
                    }
                    closer.set(ExtContext.this.setupThread());
                    if (hint != null) {
                        // Each worker gets its own hint, carrying the threshold of the hint
                        // captured on the constructing thread.
                        newHint.set(PKTempTableHint.threshold(hint.getThreshold()));
                    }
                }

                @Override
                public void clear() {
                    // Undoes setup in reverse order: the hint first, then the thread context and
                    // executor cache, then the wrapped context.
                    if (newHint.get() != null) {
                        newHint.get().close();
                        newHint.remove();
                    }
                    // closer is set only in setup, so clear must follow setup on the same thread.
                    closer.get().close();
                    closer.remove();
                    if (pec != null) {
                        pec.clear();
                    }
                }

                @Override
                public boolean useArchiveRoute(String dbRoute) {
                    return pec == null ? false : pec.useArchiveRoute(dbRoute);
                }

                @Override
                public boolean writtenInTX(String dbRoute, String querySQL) {
                    return pec == null ? true : pec.writtenInTX(dbRoute, querySQL);
                }

            };
            // init runs once here, on the constructing thread, while setup and clear run on each
            // worker.
            this.pec.init();
        }
    }

    public ExtContextThreadCloser setupThread() {
        return setupThread(false);
    }

    public ExtContextThreadCloser setupThread(boolean reuse) {
        ExtContext parent = th.get();
        th.set(this);
        Cache executorCache = null;
        // With reuse true and a current cache already present, nothing is created, so the closer
        // has no cache to close.
        if (!reuse || CacheContext.get().getCurrentCache() == null) {
            executorCache = CacheContext.get().createExecutorCache();
        }
        Cache cache = executorCache;
        return new ExtContextThreadCloser() {
            @Override
            public void close() {
                if (cache != null) {
                    cache.close();
                }
                // Restores the context that was current before setup, which may be null.
                th.set(parent);
            }
        };
    }

    public void closeStatements() {
        if (!statements.isEmpty()) {
            // Closes a snapshot and then removes exactly those entries, so statements added in the
            // meantime stay registered. An SQLException from close is ignored, so one failure does
            // not stop the rest.
            List<Statement> closing = new ArrayList<>(statements);
            for (Statement stmt : closing) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
            statements.removeAll(closing);
        }
    }

    void addStatement(Statement statement) {
        statements.add(statement);
    }

    public String getDBRoute() {
        return dbRoute;
    }

    public DBType getDBType() {
        return dbType;
    }

    ParallelConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }
}

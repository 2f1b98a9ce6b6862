package kd.bos.xdb.ext;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.jdbc.statement.XDBStatement;

/**
 * Joins ExtContext to the rest of XDB, once, when ExtContext loads: statements XDB creates are
 * recorded in the current ExtContext (so closeStatements can stop them), and, unless the caller
 * set up its own, the connection provider hands out the current ExtContext's connection holder.
 */
final class ExtInit {

    private static boolean inited;

    private ExtInit() {
    }

    static synchronized void init() {
        if (inited) {
            return;
        }
        inited = true;
        XDBStatement.setCreatedListener(stmt -> {
            ExtContext ctx = ExtContext.get();
            if (ctx != null) {
                ctx.addStatement(stmt);
            }
        });
        ConnectionProvider.setIfAbsent(new ConnectionProvider() {
            @Override
            public ParallelConnectionHolder getConnectionHolder() {
                ExtContext ctx = ExtContext.get();
                if (ctx == null) {
                    throw new IllegalStateException("No ExtContext is set up on this thread.");
                }
                return ctx.getConnectionHolder();
            }
        });
    }
}

package kd.bos.xdb.datasource;

import kd.bos.xdb.ParallelConnectionHolder;

/**
 * Supplies the connection holder of the current unit of work. The caller hands in the
 * implementation through XDBConfig.setup.
 */
public abstract class ConnectionProvider {

    private static volatile ConnectionProvider provider;

    public static ConnectionProvider get() {
        ConnectionProvider p = provider;
        if (p == null) {
            throw new IllegalStateException("No ConnectionProvider is set up, call XDBConfig.setup first.");
        }
        return p;
    }

    public static void set(ConnectionProvider connectionProvider) {
        provider = connectionProvider;
    }

    /**
     * Sets connectionProvider only when none is set yet.
     */
    public static synchronized void setIfAbsent(ConnectionProvider connectionProvider) {
        if (provider == null) {
            provider = connectionProvider;
        }
    }

    /**
     * @return the holder for the current thread's work; never null while work is running
     */
    public abstract ParallelConnectionHolder getConnectionHolder();
}

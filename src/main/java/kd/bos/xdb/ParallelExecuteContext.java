package kd.bos.xdb;

/**
 * Carries caller state into the parallel worker threads of one execution. init runs once where the
 * context is built; setup and clear run on each worker thread around its task.
 */
public interface ParallelExecuteContext {

    void init();

    /**
     * Binds the context on the current worker thread.
     */
    void setup();

    /**
     * Undoes setup on the current worker thread.
     */
    void clear();

    boolean useArchiveRoute(String dbRoute);

    /**
     * @return true when the transaction on dbRoute has already written data, so querySQL must read
     *         through the writing connection
     */
    boolean writtenInTX(String dbRoute, String querySQL);
}

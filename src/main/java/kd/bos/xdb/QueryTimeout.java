package kd.bos.xdb;

/**
 * A query timeout bound to the current thread until closed (see XDB.timeout).
 */
public interface QueryTimeout extends AutoCloseable {

    /**
     * The timeout in seconds.
     */
    int getSeconds();

    /**
     * Puts back the timeout that was active before this one.
     */
    @Override
    void close();
}

package kd.bos.xdb.ext;

/**
 * Undoes ExtContext.setupThread: closes the executor cache it opened and puts the previous context
 * back on the thread.
 */
public interface ExtContextThreadCloser extends AutoCloseable {
    @Override
    void close();
}

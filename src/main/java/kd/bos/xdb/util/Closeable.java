package kd.bos.xdb.util;

/**
 * Something to run when its owner closes; unlike java.io.Closeable it throws no checked exception.
 */
@FunctionalInterface
public interface Closeable {

    void close();
}

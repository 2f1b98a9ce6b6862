package kd.bos.xdb.cache;

import java.util.function.Function;

/**
 * A cache for one unit of work, keyed by region and key. Values that are CacheActions are
 * committed when the cache closes.
 */
public interface Cache extends AutoCloseable {

    Object get(String region, String key);

    /**
     * @return the value under region and key, created by creator (from the key) when absent
     */
    Object setIfAbsent(String region, String key, Function<String, ?> creator);

    Object remove(String region, String key);

    @Override
    void close();
}

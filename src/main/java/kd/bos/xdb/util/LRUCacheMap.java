package kd.bos.xdb.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries; adding past that drops the least recently used one. Not
 * thread-safe: wrap it (e.g. Collections.synchronizedMap) when shared.
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCacheMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}

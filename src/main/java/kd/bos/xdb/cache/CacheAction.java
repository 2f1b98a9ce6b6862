package kd.bos.xdb.cache;

/**
 * Work kept in a cache and done later: at the latest when the cache closes without a rollback.
 */
public interface CacheAction {
    void commitAction();
}

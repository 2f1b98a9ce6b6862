package kd.bos.xdb.cache.global;

/**
 * One parse cache shared by the whole JVM, created on first use.
 */
public class DefaultShardingSQLCacheFactory implements ShardingSQLCacheFactory {

    private volatile ShardingSQLCache cache;

    @Override
    public ShardingSQLCache getShardingSQLCache() {
        ShardingSQLCache ret = cache;
        if (ret == null) {
            synchronized (this) {
                ret = cache;
                if (ret == null) {
                    cache = ret = new ShardingSQLCache();
                }
            }
        }
        return ret;
    }
}

/* Stand-in for the platform's kd.bos.cache.CacheFactory (not served by any registry): only the members this project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPooled;

/**
 * Hands out distributed caches kept in Redis. The server is the first entry of the system
 * property redis.serversForCache ("host:port[,host:port...]", default 127.0.0.1:6379).
 */
public class CacheFactory {

    public static final String REDIS_SERVERS_PROPERTY = "redis.serversForCache";

    private static final CacheFactory commonCacheFactory = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    private volatile JedisPooled jedis;

    public static CacheFactory getCommonCacheFactory() {
        return commonCacheFactory;
    }

    /**
     * The cache of a region; keys of different regions never meet.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache(jedis(), r));
    }

    private JedisPooled jedis() {
        JedisPooled j = jedis;
        if (j == null) {
            synchronized (this) {
                j = jedis;
                if (j == null) {
                    String server = System.getProperty(REDIS_SERVERS_PROPERTY, "127.0.0.1:6379").split(",")[0].trim();
                    if (server.startsWith("redis://")) {
                        server = server.substring("redis://".length());
                    }
                    int p = server.lastIndexOf(':');
                    String host = p > 0 ? server.substring(0, p) : server;
                    int port = p > 0 ? Integer.parseInt(server.substring(p + 1)) : 6379;
                    j = new JedisPooled(host, port);
                    jedis = j;
                }
            }
        }
        return j;
    }
}

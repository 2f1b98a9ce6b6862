/* Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache (not served by any registry): only the members this project calls, kept in Redis through Jedis. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisPooled;

/**
 * A region of the distributed cache: plain values, hashes (a key holding fields) and lists.
 * Every key is stored in Redis as "region:key". Timeouts are in seconds.
 */
public class DistributeSessionlessCache {

    private final JedisPooled jedis;
    private final String region;

    DistributeSessionlessCache(JedisPooled jedis, String region) {
        this.jedis = jedis;
        this.region = region;
    }

    private String k(String key) {
        return region + ':' + key;
    }

    /**
     * The value of key, or null when absent.
     */
    public Object get(String key) {
        return jedis.get(k(key));
    }

    public void put(String key, String value, int timeoutSeconds) {
        jedis.setex(k(key), timeoutSeconds, value);
    }

    /**
     * Adds by to the number held in key (absent counts as 0) and returns the result.
     */
    public long incrBy(String key, int by) {
        return jedis.incrBy(k(key), by);
    }

    public void expireAfter(String key, int timeoutSeconds) {
        jedis.expire(k(key), timeoutSeconds);
    }

    public void expireAfter(String key, int timeout, TimeUnit unit) {
        jedis.expire(k(key), Math.max(1, unit.toSeconds(timeout)));
    }

    public void remove(String key) {
        jedis.del(k(key));
    }

    /**
     * All fields of the hash at key, in a map of the caller's own; empty when absent.
     */
    public Map<String, String> getAll(String key) {
        return new HashMap<>(jedis.hgetAll(k(key)));
    }

    /**
     * Sets the given fields of the hash at key, leaving its other fields as they are.
     */
    public void put(String key, Map<String, String> fields) {
        if (!fields.isEmpty()) {
            jedis.hset(k(key), fields);
        }
    }

    /**
     * One field of the hash at key, or null.
     */
    public String get(String key, String field) {
        return jedis.hget(k(key), field);
    }

    /**
     * The values of the fields of the hash at key, in the order asked (null for a missing one).
     */
    public List<String> get(String key, String[] fields) {
        return jedis.hmget(k(key), fields);
    }

    public void remove(String key, String field) {
        jedis.hdel(k(key), field);
    }

    /**
     * The list at key; empty when absent.
     */
    public String[] getList(String key) {
        List<String> values = jedis.lrange(k(key), 0, -1);
        return values.toArray(new String[0]);
    }

    /**
     * Makes the list at key hold exactly values, in order (an empty array removes it).
     */
    public void addList(String key, String[] values) {
        String rk = k(key);
        jedis.del(rk);
        if (values.length > 0) {
            jedis.rpush(rk, values);
        }
    }

    public int getListLength(String key) {
        return (int) jedis.llen(k(key));
    }
}

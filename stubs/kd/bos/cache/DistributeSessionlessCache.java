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

    private String redisKey(String key) {
        return region + ':' + key;
    }

    /**
     * The value of key, or null when absent.
     */
    public Object get(String key) {
        return jedis.get(redisKey(key));
    }

    public void put(String key, String value, int timeoutSeconds) {
        jedis.setex(redisKey(key), timeoutSeconds, value);
    }

    /**
     * Adds by to the number held in key (absent counts as 0) and returns the result.
     */
    public long incrBy(String key, int by) {
        return jedis.incrBy(redisKey(key), by);
    }

    public void expireAfter(String key, int timeoutSeconds) {
        jedis.expire(redisKey(key), timeoutSeconds);
    }

    public void expireAfter(String key, int timeout, TimeUnit unit) {
        jedis.expire(redisKey(key), Math.max(1, unit.toSeconds(timeout)));
    }

    public void remove(String key) {
        jedis.del(redisKey(key));
    }

    /**
     * All fields of the hash at key, in a map of the caller's own; empty when absent.
     */
    public Map<String, String> getAll(String key) {
        return new HashMap<>(jedis.hgetAll(redisKey(key)));
    }

    /**
     * Sets the given fields of the hash at key, leaving its other fields as they are.
     */
    public void put(String key, Map<String, String> fields) {
        if (!fields.isEmpty()) {
            jedis.hset(redisKey(key), fields);
        }
    }

    /**
     * One field of the hash at key, or null.
     */
    public String get(String key, String field) {
        return jedis.hget(redisKey(key), field);
    }

    /**
     * The values of the fields of the hash at key, in the order asked (null for a missing one).
     */
    public List<String> get(String key, String[] fields) {
        return jedis.hmget(redisKey(key), fields);
    }

    public void remove(String key, String field) {
        jedis.hdel(redisKey(key), field);
    }

    /**
     * The list at key; empty when absent.
     */
    public String[] getList(String key) {
        List<String> values = jedis.lrange(redisKey(key), 0, -1);
        return values.toArray(new String[0]);
    }

    /**
     * Makes the list at key hold exactly values, in order (an empty array removes it).
     */
    public void addList(String key, String[] values) {
        String listKey = redisKey(key);
        jedis.del(listKey);
        if (values.length > 0) {
            jedis.rpush(listKey, values);
        }
    }

    public int getListLength(String key) {
        return (int) jedis.llen(redisKey(key));
    }
}

package kd.bos.xdb.eventbus.redis;

/**
 * The event store of a cluster channel in Redis: a RedisStore whose entries expire after the
 * channel's expiry (seconds) unless they are written again.
 */
public class ClusterRedisStore extends RedisStore {

    public ClusterRedisStore(String keyPrefix, int expireSeconds) {
        super(keyPrefix, expireSeconds);
    }
}

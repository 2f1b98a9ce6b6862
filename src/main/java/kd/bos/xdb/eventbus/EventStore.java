/*
 * Stores published events in a cluster store and tells registered listeners when the highest
 * sequence number moves. The constructor picks a DB store when the Redis component is marked as
 * failed and a Redis store otherwise. It then subscribes to the channel's max-sequence key, either
 * through the endpoint registry or through the configuration framework, depending on excludeZk.
 * publish increments the counter, writes the event into its bucket and broadcasts the new number.
 * Consumers call consumeEvent with the last sequence they handled to read forward.
 */
package kd.bos.xdb.eventbus;

import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.endpoint.EndPointValueChangeService;
import kd.bos.xdb.endpoint.EndPointValueNotifier;
import kd.bos.xdb.eventbus.db.ClusterDBStore;
import kd.bos.xdb.eventbus.redis.ClusterRedisStore;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * 事件仓库类，基于Redis或DB存储
 * 
 */
final class EventStore {

    private static final int eventBucketSize = 10000;
    private static final String ZK_URL = System.getProperty("configUrl");
    private static final String ZK_WATCHER_ROOT_PATH = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + '/';

    /**
     * Set once per JVM in the static block below: it is true when the configuration centre is not
     * ZooKeeper or when the xdb.exclude.zk system property is true.
     */
    protected static boolean excludeZk = false;

    private final String ZK_WATCH_KEY;

    static {
        // 配置中心不是zookeeper或指定了xdb.exclude.zk时，排除zookeeper
        excludeZk = !"zookeeper".equalsIgnoreCase(ConfigUtils.getConfigUrlType()) || Boolean.getBoolean("xdb.exclude.zk");
    }

    private StoreBase store;

    /**
     * Notified with the new max sequence by whichever subscription the constructor set up.
     */
    private final List<MaxEventSeqChangeListener> listeners = new ArrayList<>();

    private final String channel;
    private final int expireSeconds;


    EventStore() {
        this("default");
    }

    EventStore(String channel) {
        this(channel, 600);
    }

    EventStore(String channel, int expireSeconds) {
        this.channel = channel;
        this.expireSeconds = expireSeconds;
        this.ZK_WATCH_KEY = "XDBEventBus#EventMaxSeq#" + channel;

        String redisServer = ConfigurationUtil.getString("redis.serversForCache");
        // Redis组件异常时使用DB存储事件
        if (ComponentStatusManager.isException(redisServer)) {
            store = new ClusterDBStore("XDBEventBus#" + channel + '#', expireSeconds);
        } else {
            // 否则使用集群Redis存储事件
            store = new ClusterRedisStore("XDBEventBus#" + channel + '#', expireSeconds);
        }

        // 排除ZooKeeper的情况下，使用端口访问进行通讯
        if (excludeZk) {
            ConfigurationChangeListener listener = new ConfigurationChangeListener() {
                @Override
                public void onChange(Object key, Object newValue) {
                    // A null or non-numeric value reaches listeners as 0; for example, "42" gives
                    // 42 and "x" gives 0.
                    Long seq = 0L;

                    if (newValue != null) {
                        String s = newValue.toString();
                        if (s.matches("\\d+")) seq = Long.parseLong(s);
                    }

                    for (MaxEventSeqChangeListener l : listeners) {
                        l.onChanged(seq);
                    }
                }
            };

            EndPointValueChangeService.observeChange(ZK_WATCH_KEY, listener);
        } else {
            // 配置框架监听MaxEventSeq
            ConfigurationUtil.observeLong(ZK_WATCH_KEY, 0L, value -> {
                Long seq = value;
                for (MaxEventSeqChangeListener l : listeners) {
                    l.onChanged(seq);
                }
            });
        }
    }

    public void setStoreBase(StoreBase store) {
        this.store = store;
    }

    public StoreBase getStoreBase() {
        return this.store;
    }

    void addMaxEventSeqChangeListener(MaxEventSeqChangeListener l) {
        listeners.add(l);
    }

    String getChannel() {
        return channel;
    }

    public int getExpireSeconds() {
        return expireSeconds;
    }

    /**
     * 按事件序号对10000取模分桶存储，避免一个大map内遍历取值时的效率问题
     */
    private String getEventBucket(long seq) {
        // For example, seq 12345 lands in eventsBucket2345 under the field "12345", sharing that
        // bucket with 2345 and 22345.
        return "eventsBucket" + seq % eventBucketSize;
    }

    /**
     * 发布一个事件
     */
    void publish(Event event) {
        long seq = incMaxEventSeq();
        store.mapSet(getEventBucket(seq), String.valueOf(seq), event);
        // The event is stored before the number is broadcast, so a consumer woken by the new value
        // can already read it.
        setZKWatchValue(ZK_WATCH_KEY, String.valueOf(seq));
    }

    /**
     * 消耗一个事件
     */
    Pair<Long, Event> consumeEvent(long currentConsumedEventSeq) {
        long max = getMaxEventSeq();

        // Scans each sequence after the last consumed one, up to the current max, and skips
        // numbers with no stored event. For example, with 5 consumed, a max of 8, nothing at 6 and
        // an event at 7, it returns (7, event).
        while (++currentConsumedEventSeq <= max) {
            Event ret = store.mapGet(getEventBucket(currentConsumedEventSeq), String.valueOf(currentConsumedEventSeq));
            if (ret != null) {
                return new Pair<>(currentConsumedEventSeq, ret);
            }
        }

        // When nothing is left, it returns the max with a null event, so the caller can move its
        // position past the empty gap.
        return new Pair<>(max, null);
    }

    /**
     * 获取maxEventSeq
     */
    long getMaxEventSeq() {
        return store.getInc("maxEventSeq");
    }

    /**
     * 自增maxEventSeq,并返回自增后的maxEventSeq
     */
    private long incMaxEventSeq() {
        long seq = store.inc("maxEventSeq", 1, Integer.MAX_VALUE);
        // A negative counter is reset to 0 in the store, and 0 is returned.
        if (seq < 0) {
            seq = 0;
            store.setInc("maxEventSeq", 0);
        }
        return seq;
    }

    /**
     * 设置ZooKeeper中的value，触发watcher
     */
    private void setZKWatchValue(String key, String value) {
        try {
            if (excludeZk) {
                // endpoint内部通讯
                EndPointValueChangeService.receiveValueChange(key, value);
                EndPointValueNotifier.endPointFireChange(key, value);
            } else {
                // zk广播
                String fullPath = ZK_WATCHER_ROOT_PATH + key;
                CuratorFramework zkClient = ZKFactory.getZKClient(ZK_URL);

                // Creates the node on the first publish; if a concurrent publisher creates it
                // first, the NodeExistsException branch writes the value instead.
                if (zkClient.checkExists().forPath(fullPath) == null) {
                    try {
                        zkClient.create().forPath(fullPath, value.getBytes());
                    } catch (KeeperException.NodeExistsException e) {
                        // Another node created it in between; overwrite it as below.
                        zkClient.setData().forPath(fullPath, value.getBytes());
                    }
                } else {
                    zkClient.setData().forPath(fullPath, value.getBytes());
                }
            }
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}

package kd.bos.xdb.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A cache whose pending CacheActions are committed on close, unless the work it served was rolled
 * back; then they are dropped.
 */
public class RollbackableCache implements Cache {

    private final CacheContext context;
    private final Map<String, Object> map = new LinkedHashMap<>();
    private volatile boolean rollbacked;
    private boolean closed;

    protected RollbackableCache(CacheContext context) {
        this.context = context;
    }

    private static String fullKey(String region, String key) {
        return region + '\u0000' + key;
    }

    @Override
    public synchronized Object get(String region, String key) {
        return map.get(fullKey(region, key));
    }

    @Override
    public synchronized Object setIfAbsent(String region, String key, Function<String, ?> creator) {
        return map.computeIfAbsent(fullKey(region, key), k -> creator.apply(key));
    }

    @Override
    public synchronized Object remove(String region, String key) {
        return map.remove(fullKey(region, key));
    }

    public void setRollbacked(boolean rollbacked) {
        this.rollbacked = rollbacked;
    }

    /**
     * Commits the pending actions in the order they were added, unless rolled back, and then leaves
     * the cache context. Each action is taken out before it runs, so work it starts never finds it
     * again.
     */
    @Override
    public void close() {
        List<CacheAction> actions = new ArrayList<>();
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            for (Object v : map.values()) {
                if (v instanceof CacheAction) {
                    actions.add((CacheAction) v);
                }
            }
            map.clear();
        }
        try {
            if (!rollbacked) {
                for (CacheAction action : actions) {
                    action.commitAction();
                }
            }
        } finally {
            context.remove(this);
        }
    }
}

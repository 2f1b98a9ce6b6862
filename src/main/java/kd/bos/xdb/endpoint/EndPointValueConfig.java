/*
 * Keeps a registry of change listeners per key and delivers a new value to every listener
 * registered under that key. Registration and delivery may run on different threads, so each key's
 * list is guarded by locking on the list itself.
 */
package kd.bos.xdb.endpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ConfigurationChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndPointValueConfig {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(EndPointValueConfig.class);

    /**
     * 所有关注值变化的监听器
     */
    private static ConcurrentHashMap<String, List<ConfigurationChangeListener>> map = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // computeIfAbsent creates at most one list per key, even when registrations for the same
        // key run concurrently.
        List<ConfigurationChangeListener> list = map.computeIfAbsent(key, k -> new ArrayList<>(2));
        synchronized (list) {
            list.add(listener);
        }
    }

    public static void recieveChanged(String watcherKey, String newValue) {
        List<ConfigurationChangeListener> list = map.get(watcherKey);
        if (list != null) {
            List<ConfigurationChangeListener> copy;
            synchronized (list) {
                // Copy the list under the lock and call the listeners outside it, so a listener
                // that registers another listener does not disturb the loop.
                copy = new ArrayList<>(list);
            }
            for (ConfigurationChangeListener l : copy) {
                try {
                    l.onChange(watcherKey, newValue);
                } catch (Exception t) {
                    log.error(t.getMessage());
                }
            }
        }
    }
}

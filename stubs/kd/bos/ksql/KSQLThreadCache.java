/* Stand-in for the platform's kd.bos.ksql.KSQLThreadCache (not served by any registry): only the members this project calls. */
package kd.bos.ksql;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * Per-thread key/value cache of the KSQL layer, dropped on ThreadLocals.release().
 */
public final class KSQLThreadCache {

    private static final ThreadLocal<Map<String, Object>> cache = ThreadLocals.create();

    private KSQLThreadCache() {
    }

    public static Object get(String key) {
        Map<String, Object> map = cache.get();
        return map == null ? null : map.get(key);
    }

    public static void put(String key, Object value) {
        Map<String, Object> map = cache.get();
        if (map == null) {
            map = new HashMap<>();
            cache.set(map);
        }
        map.put(key, value);
    }
}

/* Stand-in for the platform's kd.bos.util.ConfigurationUtil (not served by any registry): only the members this project calls. */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Configuration read from system properties. An observe call hands the current value (or the
 * default when unset or unparsable) to its consumer at once, and again each time the value is
 * changed through {@link #setProperty(String, String)}.
 */
public final class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    /**
     * After registration a cleared key hands null to the consumer (the typed forms hand their
     * default instead).
     */
    public static void observeString(String key, String defaultValue, Consumer<String> consumer) {
        String cur = System.getProperty(key);
        consumer.accept(cur == null ? defaultValue : cur);
        observeChange(key, (k, v) -> consumer.accept(v == null ? null : v.toString()));
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        observe(key, defaultValue, v -> toBoolean(v, defaultValue), consumer);
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> consumer) {
        observe(key, defaultValue, v -> toInteger(v, defaultValue), consumer);
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> consumer) {
        observe(key, defaultValue, v -> toLong(v, defaultValue), consumer);
    }

    /**
     * Registers a listener told of each later change of key made through setProperty.
     */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Sets (or, with null, clears) a system property and tells the key's observers when the value
     * differs from the previous one.
     */
    public static void setProperty(String key, String value) {
        String old = value == null ? System.clearProperty(key) : System.setProperty(key, value);
        if (old == null ? value == null : old.equals(value)) {
            return;
        }
        List<ConfigurationChangeListener> list = listeners.get(key);
        if (list != null) {
            for (ConfigurationChangeListener l : list) {
                l.onChange(key, value);
            }
        }
    }

    private static <T> void observe(String key, T defaultValue, Function<String, T> parser, Consumer<T> consumer) {
        String cur = System.getProperty(key);
        consumer.accept(cur == null ? defaultValue : parser.apply(cur));
        observeChange(key, (k, v) -> consumer.accept(v == null ? defaultValue : parser.apply(v.toString())));
    }

    private static boolean toBoolean(String v, boolean defaultValue) {
        if (v == null) {
            return defaultValue;
        }
        v = v.trim();
        if ("true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v)) {
            return false;
        }
        return defaultValue;
    }

    private static int toInteger(String v, int defaultValue) {
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static long toLong(String v, long defaultValue) {
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

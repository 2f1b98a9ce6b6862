/* Stand-in for the platform's kd.bos.ha.component.ComponentStatusManager (not served by any registry): only the members this project calls. */
package kd.bos.ha.component;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which components (named by their address, e.g. a Redis server list) are marked failed.
 */
public final class ComponentStatusManager {

    private static final Set<String> failed = ConcurrentHashMap.newKeySet();

    private ComponentStatusManager() {
    }

    public static boolean isException(String component) {
        return component != null && failed.contains(component);
    }

    public static void markException(String component) {
        if (component != null) {
            failed.add(component);
        }
    }

    public static void markNormal(String component) {
        if (component != null) {
            failed.remove(component);
        }
    }
}

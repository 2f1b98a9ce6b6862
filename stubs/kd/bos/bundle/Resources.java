/* Stand-in for the platform's kd.bos.bundle.Resources (not served by any registry): only the members this project calls. */
package kd.bos.bundle;

/**
 * Resource texts, same rule as {@link BosRes}: the default text formatted with the arguments.
 */
public final class Resources {

    private Resources() {
    }

    public static String get(String project, String key, String defaultText, Object... args) {
        return BosRes.get(project, key, defaultText, args);
    }
}

/* Stand-in for the platform's kd.bos.bundle.BosRes (not served by any registry): only the members this project calls. */
package kd.bos.bundle;

import java.text.MessageFormat;

/**
 * Resource texts. No resource bundles are loaded here, so the default text is the text; it is
 * formatted with the arguments through {@link MessageFormat} ({0}, {1}, ...).
 */
public final class BosRes {

    private BosRes() {
    }

    public static String get(String project, String key, String defaultText, Object... args) {
        if (defaultText == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return MessageFormat.format(defaultText, args);
    }
}

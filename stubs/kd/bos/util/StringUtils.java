/* Stand-in for the platform's kd.bos.util.StringUtils (not served by any registry): only the members this project calls. */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
